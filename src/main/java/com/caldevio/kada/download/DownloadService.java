/*
 * Runs download commands sent as started-service Intents: an Intent with INTENT_ACTION names a
 * Types value in the "type" extra and usually carries a "downloadId". onStartCommand routes each
 * command to a DownloadDispatcher created in onCreate. Some commands first look records up through
 * the DownloadManager singleton and pass the result to the dispatcher from a callback. A static
 * reference to the running instance lets other code stop the service, and binding throws, so
 * commands arrive only through onStartCommand.
 */
package com.caldevio.kada.download;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.caldevio.kada.download.generator.DownloadInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DownloadService extends Service {
	public final static String INTENT_ACTION = "com.caldevio.download.services";
	public final static String INTENT_PARAM_TYPE = "type";
	public final static String INTENT_PARAM_DOWNLOAD_ID = "downloadId";

	public static class IDsArray extends ArrayList<Long> implements Serializable {

	}

	/**
	 * Command codes read from the "type" extra; onStartCommand acts only on CONTINUE, PAUSE,
	 * DELETE, ADD, ADD_UNCOMPLETE_ALL and CANCEL_ALL_TASKS.
	 */
	public class Types {
		public final static int PROCESS = 0;
		public final static int COMPLETE = 1;
		public final static int START = 2;
		public final static int PAUSE = 3;
		public final static int DELETE = 4;
		public final static int CONTINUE = 5;// 继续下载
		public final static int ADD = 6; // 通知下载线程有新的任务要下载
		public final static int STOP = 7;
		public final static int ADD_UNCOMPLETE_ALL = 8; //检查下载管理器中未完成的下载
		public final static int CANCEL_ALL_TASKS = 9;     //取消下载管理器中所有的下载
		public final static int ERROR = 10; // 错误
	}
	DownloadDispatcher downloadDispatcher;
	/**
	 * Set in onCreate and cleared only by stopService, so stopService does nothing before the
	 * service has been created.
	 */
	private static DownloadService sInstance;
	public static void stopService() {
		if (sInstance != null) {
			sInstance.stopSelf();
			sInstance = null;
		}
	}
	@Override
	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException("Cannot bind to Download Manager Service");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
		downloadDispatcher = new DownloadDispatcher(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The base result picks the restart mode; after a restart the system may pass a null
		// Intent, which the check below skips.
		int ret = super.onStartCommand(intent, flags, startId);

		if (intent != null && intent.getAction() != null
				&& intent.getAction().equals(INTENT_ACTION)) {
			// A missing type reads as -1 and matches no case, so the Intent is ignored.
			int type = intent.getIntExtra(INTENT_PARAM_TYPE, -1);
			switch (type) {

			case Types.CONTINUE: {
				long downloadId = intent.getLongExtra(INTENT_PARAM_DOWNLOAD_ID, -1L);
				downloadDispatcher.continueTask(downloadId);
			}
				break;
			case Types.PAUSE:{
				long downloadId = intent.getLongExtra(INTENT_PARAM_DOWNLOAD_ID, -1L);
				downloadDispatcher.pauseTask(downloadId);
				DownloadManager.getInstance().taskListener()
						.pausedDownload(downloadId);
			}
				break;
			case Types.DELETE:{
				long downloadId = intent.getLongExtra(INTENT_PARAM_DOWNLOAD_ID, -1L);
				downloadDispatcher.deleteTask(downloadId);
			}
				break;
			case Types.ADD:	{
				long downloadId = intent.getLongExtra(INTENT_PARAM_DOWNLOAD_ID, -1L);
				// Ids of zero or less, including the -1 default for a missing extra, are not
				// looked up.
				if(downloadId>0){
					DownloadManager.getInstance().getDownloadInfo(downloadId, 
							new DownloadDB.ListOneCallBack() {
								
								@Override
								public void handleFetchedItem(DownloadInfo _item) {
									if (_item != null) {
										downloadDispatcher.addTask(_item);
									}
								}
					});
				}
			}
				break;
			case Types.ADD_UNCOMPLETE_ALL:{
				DownloadManager.getInstance().listAllUnCompleteItems(new DownloadDB.ListCallBack() {

					@Override
					public void handleFetchedItems(List<DownloadInfo> _items) {
						downloadDispatcher.addTasks(_items);
					}

				});
			}	
				break;
			case Types.CANCEL_ALL_TASKS: {
				downloadDispatcher.cancelAllTasks();
			}
			default: {

			}

			}
		}
		return ret;

	}

}
