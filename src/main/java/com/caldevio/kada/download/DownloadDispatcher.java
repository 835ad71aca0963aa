/*
 * Runs one background loop that takes queued download tasks and starts them, keeping no more than
 * four running at once. Each task lives in exactly one of three places (queued, downloading or
 * paused), and every change to those collections is made while holding a shared lock. Callers add,
 * pause, continue, delete or cancel tasks by id. Each task reports back through a listener built
 * in newDownloadTask, which frees its running slot on finish or error and forwards the event to
 * the download manager's listener. Added tasks are announced to that same listener.
 */
package com.caldevio.kada.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.caldevio.kada.download.generator.DownloadInfo;
import com.caldevio.utils.SafeHandler;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * 下载调度中心
 */
public class DownloadDispatcher extends Thread {

	private static final int MAX_TASK_COUNT = 100;
	private static final int MAX_DOWNLOAD_THREAD_COUNT = 4;

	/**
	 * Zero-length array used only as the monitor guarding the queue and both lists, so a task is
	 * never seen in two places or lost mid-move.
	 */
	private byte[] lock = new byte[0];
	private Boolean isRunning = false;
	/**
	 * Starts as this thread; replaced by a new Thread wrapping this object once the original has
	 * terminated, because a Thread cannot be started twice.
	 */
	private Thread mLoopThread = this;

	private Context mContext;
	private TaskQueue mTaskQueue;
	private List<DownloadTask> mDownloadingTasks;
	private List<DownloadTask> mPausingTasks;

	Handler handler = new SafeHandler();

	public DownloadDispatcher(Context context) {
		mContext = context;
		mTaskQueue = new TaskQueue();
		mDownloadingTasks = new ArrayList<DownloadTask>();
		mPausingTasks = new ArrayList<DownloadTask>();
	}

	public void startDispatcher() {
		isRunning = true;
		// A never-started dispatcher starts itself; a finished one gets a fresh thread that runs
		// this same run() loop; an already running one is left alone.
		if (mLoopThread.getState() == Thread.State.NEW) {
			mLoopThread.start();
		} else if (!mLoopThread.isAlive()) {
			mLoopThread = new Thread(this);
			mLoopThread.start();
		}
	}

	/**
	 * Clearing the flag lets the loop exit after its current poll or sleep; every queued and
	 * downloading task is then moved to the paused list.
	 */
	public void close() {
		isRunning = false;
		pauseAllTask();
	}

	public boolean isRunning() {
		return isRunning;
	}

	@Override
	public void run() {
		super.run();
		// Polls again at once after starting a task, so a burst of queued tasks fills free slots
		// without waiting; sleeps one second only when nothing was started.
		while (isRunning) {
			boolean sleep = pollTask();
			if (sleep) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 从队列获取一个任务开始下载<br>
	 * 若获取到了任务,返回false; <br>
	 * 若没有获取到任务,返回true(没有任务可以下载,休眠一段时间再下载)<br>
	 * 
	 * @return 没有获取到任务，休息一段时间
	 */
	boolean pollTask() {
		synchronized (lock) {
			// With four tasks downloading no task is taken, and the loop sleeps until completeTask
			// frees a slot.
			if (mDownloadingTasks.size() < MAX_DOWNLOAD_THREAD_COUNT) {
				DownloadTask task = mTaskQueue.poll();
				if (task != null) {
					// Added to the running list before start() so a fast finish or error callback
					// can find and remove it.
					mDownloadingTasks.add(task);
					task.start();
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * 添加多个任务到任务队列中
	 */
	public void addTasks(final List<DownloadInfo> downloadInfoList) {
		Log.d("downloadDispatcher", "downloadInfoList.size()="+downloadInfoList.size());
		if (!this.isAlive()) {
			startDispatcher();
		}
		new Thread() {
			public void run() {
				final List<DownloadTask> tasks = new ArrayList<DownloadTask>();
				for (DownloadInfo downloadInfo : downloadInfoList) {
					// Entries need a positive item id and type, and under the lock a positive
					// download id not already present anywhere, so a duplicate id is silently
					// skipped. Holding the lock per entry keeps the check and the offer atomic
					// against other adders.
					if (downloadInfo.getItemId() > 0 && downloadInfo.getItemType() > 0) {
						long downloadId = downloadInfo.getId();
						synchronized (lock) {
							if (downloadId > 0 && !hasTask(downloadId)) {
								DownloadTask task = newDownloadTask(downloadInfo);
								if (task != null) {
									mTaskQueue.offer(task);
									Log.d("downloadDispatcher", "task.downloadId()="+task.downloadId());
									tasks.add(task);
								}
							}
						}
					}
				}
				// Only the tasks actually queued are announced; the list may be empty.
				broadcastAddTask(tasks);
			}
		}.start();
	}

	/**
	 * 添加一个任务到队列
	 */
	public void addTask(DownloadInfo downloadInfo) {
		if (!this.isAlive()) {
			startDispatcher();
		}
		// An existing unfinished task with the same id is re-announced instead of creating a
		// second one.
		DownloadTask task = getTask(downloadInfo.getId());
		if (task != null) {
			List<DownloadTask> tasks = new ArrayList<DownloadTask>();
			tasks.add(task);
			broadcastAddTask(tasks);
		} else {
			task = newDownloadTask(downloadInfo);
			if (task != null) {
				synchronized (lock) {
					mTaskQueue.offer(task);
				}
				List<DownloadTask> tasks = new ArrayList<DownloadTask>();
				tasks.add(task);
				broadcastAddTask(tasks);
			}
		}
	}

	private void broadcastAddTask(final List<DownloadTask> downloadTasks) {
		// Listener calls must happen on the main thread, so callers on any other thread post the
		// notification through the handler.
		if (Thread.currentThread().getId() != Looper.getMainLooper().getThread().getId()) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					DownloadTaskListener taskListener = DownloadManager.getInstance().taskListener();
					if (taskListener != null) {
						taskListener.addedDownloads(downloadTasks);
					}
				}
			});
		} else {
			DownloadTaskListener taskListener = DownloadManager.getInstance().taskListener();
			if (taskListener != null) {
				taskListener.addedDownloads(downloadTasks);
			}
		}
	}

	/**
	 * 取消所有任务
	 */
	public void cancelAllTasks() {
		synchronized (lock) {
			// Only running tasks are cancelled; queued and paused tasks are simply dropped by the
			// clears below.
			for (int i = 0; i < mDownloadingTasks.size(); i++) {
				DownloadTask task = mDownloadingTasks.get(i);
				if (task != null) {
					task.cancel();
				}
			}
			mDownloadingTasks.clear();
			mPausingTasks.clear();
			mTaskQueue.clear();
		}
	}

	/**
	 * 按照id获取没下载完成的任务
	 */
	public DownloadTask getTask(long downloadId) {
		// Searches running, then paused, then queued tasks and returns the first match, or null if
		// the id is not present.
		synchronized (lock) {
			for (int i = 0; i < mDownloadingTasks.size(); i++) {
				DownloadTask task = mDownloadingTasks.get(i);
				if (task != null && task.downloadId() == downloadId) {
					return task;
				}
			}
			for (int i = 0; i < mPausingTasks.size(); i++) {
				DownloadTask task = mPausingTasks.get(i);
				if (task != null && task.downloadId() == downloadId) {
					return task;
				}
			}
			for (int i = 0; i < mTaskQueue.size(); i++) {
				DownloadTask task = mTaskQueue.get(i);
				if (task != null && task.downloadId() == downloadId) {
					return task;
				}
			}
		}

		return null;
	}

	/**
	 * 是不是已经存在该任务
	 */
	public boolean hasTask(long downloadId) {
		synchronized (lock) {
			for (int i = 0; i < mDownloadingTasks.size(); i++) {
				DownloadTask task = mDownloadingTasks.get(i);
				if (task != null && task.downloadId() == downloadId) {
					return true;
				}
			}
			for (int i = 0; i < mPausingTasks.size(); i++) {
				DownloadTask task = mPausingTasks.get(i);
				if (task != null && task.downloadId() == downloadId) {
					return true;
				}
			}
			for (int i = 0; i < mTaskQueue.size(); i++) {
				DownloadTask task = mTaskQueue.get(i);
				if (task != null && task.downloadId() == downloadId) {
					return true;
				}
			}
		}
		return false;
	}

	public int getQueueTaskCount() {
		return mTaskQueue.size();
	}

	public int getDownloadingTaskCount() {
		return mDownloadingTasks.size();
	}

	public int getPausingTaskCount() {
		return mPausingTasks.size();
	}

	public int getTotalTaskCount() {
		return getQueueTaskCount() + getDownloadingTaskCount() + getPausingTaskCount();
	}

	/**
	 * 按照id暂停任务
	 */
	public void pauseTask(long downloadId) {
		synchronized (lock) {
			for (int i = 0; i < mDownloadingTasks.size(); i++) {
				DownloadTask task = mDownloadingTasks.get(i);
				if (task != null && task.downloadId() == downloadId) {
					pauseTask(task);
				}
			}
		}
	}

	/**
	 * 暂停所有任务，由用户手动点击暂停的不能用该方法
	 */
	public void pauseAllTask() {
		synchronized (lock) {
			// Queued tasks move unchanged to the paused list; after each removal the next task
			// shifts down to the current index, hence the decrement below.
			for (int i = 0; i < mTaskQueue.size(); i++) {
				DownloadTask task = mTaskQueue.get(i);
				mTaskQueue.remove(task);
				mPausingTasks.add(task);
				// the element was removed, so the next one now sits at the same index
				i--;
			}
			for (int i = 0; i < mDownloadingTasks.size(); i++) {
				DownloadTask task = mDownloadingTasks.get(i);
				if (task != null) {
					pauseTask(task);
					// pauseTask removed it from the downloading list
					i--;
				}
			}
		}
	}

	/**
	 * 按照downloadId删除一个任务
	 */
	public void deleteTask(long downloadId) {
		synchronized (lock) {
			// A running task is cancelled and released from its slot, and the method returns;
			// otherwise matching queued and paused entries are removed.
			for (int i = 0; i < mDownloadingTasks.size(); i++) {
				DownloadTask task = mDownloadingTasks.get(i);
				if (task != null && task.downloadId() == downloadId) {
					task.cancel();
					completeTask(task);
					return;
				}
			}

			for (int i = 0; i < mTaskQueue.size(); i++) {
				DownloadTask task = mTaskQueue.get(i);
				if (task != null && task.downloadId() == downloadId) {
					mTaskQueue.remove(task);
				}
			}

			for (int i = 0; i < mPausingTasks.size(); i++) {
				DownloadTask task = mPausingTasks.get(i);
				if (task != null && task.downloadId() == downloadId) {
					mPausingTasks.remove(task);
				}
			}
		}
	}

	/**
	 * 按照downloadId，继续下载已经停止的任务
	 */
	public void continueTask(long downloadId) {
		synchronized (lock) {
			for (int i = 0; i < mPausingTasks.size(); i++) {
				DownloadTask task = mPausingTasks.get(i);
				if (task != null && task.downloadId() == downloadId) {
					continueTask(task);
				}
			}
		}
	}

	/**
	 * 暂停一个任务
	 */
	public void pauseTask(DownloadTask task) {
		synchronized (lock) {
			if (task != null) {
				// The cancelled task is not reused: a new task is built from the same download
				// info and stored as the paused one, so continuing later queues that fresh task.
				// If the item type is unknown the rebuilt task is null and nothing is added to the
				// paused list.
				task.cancel();
				DownloadInfo downloadInfo = task.getDownloadInfo();
				mDownloadingTasks.remove(task);
				DownloadTask pausingTask = newDownloadTask(downloadInfo);
				if (pausingTask != null) {
					mPausingTasks.add(pausingTask);
				}
			}
		}
	}

	/**
	 * 继续下载一个任务
	 */
	public void continueTask(DownloadTask task) {
		synchronized (lock) {
			if (task != null) {
				// Continuing puts the task at the back of the queue; it starts only when pollTask
				// reaches it and a slot is free.
				mPausingTasks.remove(task);
				mTaskQueue.offer(task);
			}
		}
	}

	/**
	 * 完成一个下载
	 */
	public void completeTask(DownloadTask task) {
		synchronized (lock) {
			// Called from the listener on finish or error; removing the task frees one of the four
			// download slots.
			if (mDownloadingTasks.contains(task)) {
				mDownloadingTasks.remove(task);
			}
		}
	}

	private DownloadTask newDownloadTask(DownloadInfo downloadInfo) {
		DownloadTask downloadTask = null;
		if (downloadInfo != null) {
			// Stories and story collections get a story task, books and book collections a book
			// task; any other type yields null.
			if (downloadInfo.getItemType() == DownloadItemType.STORY || downloadInfo.getItemType() == DownloadItemType.STORY_COLLECTION) {
				downloadTask = new DownloadStoryTask(mContext, downloadInfo);
			} else if (downloadInfo.getItemType() == DownloadItemType.BOOK || downloadInfo.getItemType() == DownloadItemType.BOOK_COLLECTION) {
				downloadTask = new DownloadBookTask(mContext, downloadInfo);
			}
		}

		if (downloadTask != null) {
			downloadTask.setHandler(handler);
			downloadTask.setListener(new DownloadTaskListener() {

				@Override
				public void addedDownloads(List<DownloadTask> taskList) {
				}

				@Override
				public void addedDownload(DownloadTask task) {
				}

				@Override
				public void preDownload(DownloadTask task) {
					DownloadManager.getInstance().taskListener().preDownload(task);
				}

				@Override
				public void pausedDownload(long downloadId) {
					DownloadManager.getInstance().taskListener().pausedDownload(downloadId);
				}

				@Override
				public void finishDownload(DownloadTask task) {
					// Finish and error both release the slot before telling the manager's
					// listener.
					completeTask(task);
					DownloadManager.getInstance().taskListener().finishDownload(task);
				}

				@Override
				public void updateProcess(DownloadTask task) {
					DownloadManager.getInstance().taskListener().updateProcess(task);
				}

				@Override
				public void errorDownload(DownloadTask task, Throwable error) {
					completeTask(task);
					DownloadManager.getInstance().taskListener().errorDownload(task, error);
				}
			});
		}
		return downloadTask;
	}

	private class TaskQueue {

		private Queue<DownloadTask> taskQueue;

		public TaskQueue() {
			taskQueue = new LinkedList<DownloadTask>();
		}

		public void offer(DownloadTask task) {
			taskQueue.offer(task);
		}

		public void clear() {
			taskQueue.clear();
		}

		public DownloadTask poll() {
			return taskQueue.poll();
		}

		public DownloadTask get(int position) {
			if (position >= size()) {
				return null;
			} else {
				// The backing queue is always a LinkedList, which allows indexed access; positions
				// at or past the end return null.
				return ((LinkedList<DownloadTask>) taskQueue).get(position);
			}
		}

		public int size() {
			return taskQueue.size();
		}

		public boolean remove(int position) {
			return taskQueue.remove(get(position));
		}

		public boolean remove(DownloadTask task) {
			return taskQueue.remove(task);
		}
	}
}
