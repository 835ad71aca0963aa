/*
 * Base worker thread for one download: run calls onPreExecute, doInBackground and onPostExecute in
 * order on the task's own thread. onPreExecute, publishProgress and onPostExecute post listener
 * callbacks through the Handler, so listeners run on the Handler's thread. Subclasses override
 * doInBackground, call publishProgress and setError, and the returned code selects finishDownload
 * or errorDownload. Without a Handler no callback is delivered.
 */
package com.caldevio.kada.download;

import android.os.Handler;

import com.caldevio.kada.download.generator.DownloadInfo;

public class DownloadTask extends Thread {


	DownloadTaskListener listener;
	Handler handler;
	long downloadProcess;
	Throwable error = null;
	
	DownloadInfo downloadInfo;
	
	public DownloadTask(DownloadInfo downloadInfo) {
		this.downloadInfo = downloadInfo;
	}
	
	public void setListener(DownloadTaskListener listener) {
		this.listener = listener;
	}
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	public DownloadTaskListener getListener() {
		return listener;
	}
	public DownloadInfo getDownloadInfo() {
		return downloadInfo;
	}
	
	public long downloadId() {
		// -1 stands for a task created without a DownloadInfo.
		return downloadInfo != null ? downloadInfo.getId() : -1;
	}
	@Override
	public void run() {
		super.run();

		onPreExecute();
		long result = doInBackground();
		onPostExecute(result);
	}
	
	protected void onPreExecute() {
		if (handler != null) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					if (listener != null) {
						listener.preDownload(DownloadTask.this);
					}
				}
			});
		}
	}



	protected  Long doInBackground(Void... params) {
		// The base implementation does no work and returns -1, so an unsubclassed task would
		// report an error.
		long result = -1;


		return result;
	}
	
	protected void publishProgress(Integer progress) {
		// The value is stored before posting, so the listener reads whatever getDownloadProcess
		// holds when the Runnable runs, possibly a later value.
		downloadProcess = progress;
		if (handler != null) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					if (listener != null) {
						listener.updateProcess(DownloadTask.this);
					}
				}
			});
		}
	}
	
	protected void onPostExecute(final Long result) {
		if (handler != null) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					// Only -1 and -100 count as failing results. It also fails when interrupted or
					// when an error was recorded. errorDownload can receive a null error when the
					// result is -1 or -100 with no setError.
					if (result != -1 && result != -100 && !isInterrupted() && error == null) {
						if (listener != null) {
							listener.finishDownload(DownloadTask.this);
						}
					} else {
						if (listener != null) {
							listener.errorDownload(DownloadTask.this, error);
						}
						
					}
				}
			});
		}
	}

	public void cancel() {
		interrupt();
	}
	public long getDownloadProcess() {
		return downloadProcess;
	}

	protected void setError(Throwable error) {
		this.error = error;
	}
}
