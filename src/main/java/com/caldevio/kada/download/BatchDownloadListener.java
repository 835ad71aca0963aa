/*
 * Callback contract through which a batch of downloads reports total progress, each added task,
 * each failed task and completion.
 */
package com.caldevio.kada.download;

public interface BatchDownloadListener {

    public void updateTotalProcess(long totalProcess);

    public void addedDownloadTask(DownloadTask downloadTask);

    public void errorDownload(DownloadTask downloadTask, Throwable e);

    public void allTasksFinished();

}
