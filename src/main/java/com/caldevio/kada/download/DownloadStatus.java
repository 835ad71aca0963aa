/*
 * Integer status codes for a download record, matched against DownloadInfo status values by
 * DownloadStatusVO.
 */
package com.caldevio.kada.download;

public class DownloadStatus {
	public final static int STATUS_INITIAL = 0;
	public final static int STATUS_ADDED = 1;
	public final static int STATUS_DOWNLOADING = 2;
	public final static int STATUS_COMPLETE = 3;
	public final static int STATUS_PAUSED = 4;
	public final static int STATUS_ERROR = 5;
}
