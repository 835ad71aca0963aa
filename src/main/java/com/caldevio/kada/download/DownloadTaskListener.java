/*
 * Callbacks a DownloadTask posts through its Handler at start, on progress and on finish or error,
 * plus pause and add notifications; DownloadService sends pausedDownload.
 */
package com.caldevio.kada.download;

import java.util.List;

public interface DownloadTaskListener {
	public void preDownload(final DownloadTask downloadTask);
	public void updateProcess(final DownloadTask downloadTask);
	public void finishDownload(final DownloadTask downloadTask);
	public void errorDownload(final DownloadTask downloadTask, Throwable e);
	public void pausedDownload(long id);
	public void addedDownload(DownloadTask task);
	public void addedDownloads(List<DownloadTask> tasks);
}
