/*
 * Snapshot of one download's id, status code and progress, built from a DownloadInfo with progress
 * taken from the DownloadManager singleton.
 */
package com.caldevio.kada.download;

import com.caldevio.kada.download.generator.DownloadInfo;

public class DownloadStatusVO {
	long downloadId;
	int downloadStatus;
	long process;
	public long getDownloadId() {
		return downloadId;
	}
	public void setDownloadId(long downloadId) {
		this.downloadId = downloadId;
	}
	public int getDownloadStatus() {
		return downloadStatus;
	}
	public void setDownloadStatus(int downloadStatus) {
		this.downloadStatus = downloadStatus;
	}
	public long getProcess() {
		return process;
	}
	public void setProcess(long process) {
		this.process = process;
	}
	/**
	 * Treats STATUS_ADDED as downloading too, so a queued task reads as active before any bytes
	 * arrive.
	 */
	public boolean isDownloading() {
		return (downloadStatus == DownloadStatus.STATUS_DOWNLOADING) || 
				(downloadStatus == DownloadStatus.STATUS_ADDED);
	}
	public boolean isDownloadedComplete() {
		return (downloadStatus == DownloadStatus.STATUS_COMPLETE);
	}
	public static DownloadStatusVO createWithDownloadInfo(DownloadInfo downloadInfo){
		DownloadStatusVO downloadStatus = new DownloadStatusVO();
		downloadStatus.setDownloadId(downloadInfo.getId());
		downloadStatus.setDownloadStatus(downloadInfo.getStatus());
		// Progress is read from the manager by id when the snapshot is made and is not refreshed
		// afterwards.
		downloadStatus.setProcess(DownloadManager.getInstance().getProcessByDownloadId(downloadInfo.getId()));
		return downloadStatus;
	}
}
