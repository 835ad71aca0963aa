/*
 * Lets the user pick how many picture books and audio stories to keep offline with two range bars,
 * shows an estimated download size, and starts or resumes a batch download through the shared
 * DownloadManager. A tap on the progress bar checks login and network, then either re-queues
 * unfinished tasks or fetches new item lists on a FetchDataThread. That thread drops items that
 * already have a DownloadInfo and posts the lists back through the activity handler to a
 * FetchDataListener, which hands them to DownloadManager. Progress and completion then come back
 * through mProcessListener, which onCreate registers and onDestroy removes. The isDownloading flag
 * is shared by these paths: it is set when a fetch starts or a batch is already running, and
 * cleared only on a fetch error or when all tasks finish.
 */
package com.caldevio.kada.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;
import com.caldevio.KaDaApplication;
import com.caldevio.core.model.BookInfo;
import com.caldevio.core.model.StoryInfo;
import com.caldevio.core.request.GetBookListByCateRequest;
import com.caldevio.core.request.GetStoryBookListRequest;
import com.caldevio.core.service.UserHabitService;
import com.caldevio.core.service.UserService;
import com.caldevio.kada.R;
import com.caldevio.kada.download.BatchDownloadListener;
import com.caldevio.kada.download.DownloadManager;
import com.caldevio.kada.download.DownloadTask;
import com.caldevio.kada.download.generator.DownloadInfo;
import com.caldevio.kada.view.DownloadProgressBar;
import com.caldevio.kada.view.RangeSeekBar;
import com.caldevio.utils.NetworkUtils;
import com.caldevio.utils.PrefsManager;
import com.caldevio.utils.TimeUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public class OfflineDownloadActivity extends BaseActivity {
	/**
	 * At most one fetch thread exists; loadData quits any previous one, and onDestroy quits and
	 * drops it.
	 */
	FetchDataThread mFetchDataThread;
	FetchDataListener mFetchDataListener;
	ImageView back_btn;
	RangeSeekBar mBookSeekBar;
	RangeSeekBar mStorySeekBar;
	TextView needSize;
	/**
	 * Saved on each new fetch so that init can put the bars back on the same counts while that
	 * batch is still running.
	 */
	public static final String PREFERENCE_DOWNLOAD_BOOKS = "com.caldevio.download.books";
	public static final String PREFERENCE_DOWNLOAD_STORIES = "com.caldevio.download.stories";
	
	List<BookInfo> mBookInfoList;
	List<StoryInfo> mStoryInfoList;
	
	DownloadProgressBar progressBar;
	
	public final static  void startActivity(Context context) {
		Intent intent = new Intent(context, OfflineDownloadActivity.class);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_offline_download);
		init();
		
		// The listener is registered before the state is read, so progress reported from here on
		// reaches the bar.
		DownloadManager.getInstance().addBatchDownloadListener(mProcessListener);
		long unCompeteItemsCount = DownloadManager.getInstance().unCompeteItemsCount();
		// Three start states: a batch is running (lock the UI into progress mode), tasks are left
		// unfinished (show their count so a tap resumes them), or nothing is pending (bar stays
		// idle).
		if (DownloadManager.getInstance().hasDownloadingItems() == true) {
			// 正在下载中，显示下载进度
			isDownloading = true;
			progressBar.setStartDownloading();
			progressBar.setProcess(DownloadManager.getInstance().getBatchTotalProcess());
		} else {
			// 没有正在下载中的任务
			if (unCompeteItemsCount > 0) {
				// 有未完成的项
				progressBar.setUncompleteDownloading((int) unCompeteItemsCount);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		DownloadManager.getInstance().removeBatchDownloadListener(mProcessListener);
		
		if (mFetchDataThread != null) {
			mFetchDataThread.quit();
			mFetchDataThread = null;
		}
		if (mHandler != null) {
			mHandler.destroy();
		}	
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	}
	
	void init() {
		back_btn = (ImageView) findViewById(R.id.back);
		mBookSeekBar = (RangeSeekBar) findViewById(R.id.book_seekbar);
		mStorySeekBar = (RangeSeekBar) findViewById(R.id.story_seekbar);
		needSize = (TextView) findViewById(R.id.need_size);
		Toast toast = Toast.makeText(getApplicationContext(), "超过限制本数啦", Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		progressBar = (DownloadProgressBar) findViewById(R.id.download_progress);
		progressBar.setOnClickListener(new KaDaApplication.OnClickWithSound() {
			@Override
			public void onClickWithSound(View v) {
				// String.valueOf then parseInt turns whatever Number the bar returns into an int,
				// as long as its text is a plain integer such as "10".
				int bookNum = Integer.parseInt(String.valueOf(mBookSeekBar.getSelectedMaxValue()));
				int listenNum = Integer.parseInt(String.valueOf(mStorySeekBar.getSelectedMaxValue()));
                UserHabitService.getInstance().track(UserHabitService.newUserHabit("", "clickimmediatelydown",
                        TimeUtil.currentTime()));

				// Each tap locks both bars. They are unlocked again when no download starts or
				// when all tasks finish.
				mStorySeekBar.setEnabled(false);
				mBookSeekBar.setEnabled(false);
				// 立即下载被触发
				if (isLoggedIn() == true) {
					// 已登录
					if (isDownloading == true) {
						// While a batch runs, a second tap only leaves the screen; DownloadManager
						// keeps its own tasks.
						finish();
					} else {
						// Unfinished tasks take priority over the bar values, so the chosen counts
						// are ignored until the earlier batch is done.
						if (DownloadManager.getInstance().unCompeteItemsCount() > 0) {
							// 有未完成的下载任务
							if (NetworkUtils.isNetworkAvailable(OfflineDownloadActivity.this) == true) {
								DownloadManager.getInstance().reAddAllUnCompleteTasks();
								isDownloading = true;
								progressBar.setStartDownloading();
								progressBar.setProcess(DownloadManager.getInstance().getBatchTotalProcess());
							} else {
								mStorySeekBar.setEnabled(true);
								mBookSeekBar.setEnabled(true);
								Toast.makeText(OfflineDownloadActivity.this, "请检查网路连接", Toast.LENGTH_SHORT).show();		
							}
						} else if (bookNum == 0 && listenNum == 0) {
							Toast.makeText(OfflineDownloadActivity.this, "请选择要下载绘本或听书的数量", Toast.LENGTH_SHORT).show();
							mStorySeekBar.setEnabled(true);
							mBookSeekBar.setEnabled(true);
						} else {
							// 没有下载任务
							if (NetworkUtils.isNetworkAvailable(OfflineDownloadActivity.this) == true) {
								int numBooks = Integer.parseInt(String.valueOf(mBookSeekBar.getSelectedMaxValue()));
								int numStories = Integer.parseInt(String.valueOf(mStorySeekBar.getSelectedMaxValue()));
								// loadData does nothing if isDownloading is already true;
								// otherwise it sets the flag and starts the fetch thread.
								loadData(numBooks, numStories);
								PrefsManager.getInstance().putInt(PREFERENCE_DOWNLOAD_BOOKS, numBooks);
								PrefsManager.getInstance().putInt(PREFERENCE_DOWNLOAD_STORIES, numStories);
							} else {
								mStorySeekBar.setEnabled(true);
								mBookSeekBar.setEnabled(true);
								Toast.makeText(OfflineDownloadActivity.this, "请检查网路连接", Toast.LENGTH_SHORT).show();	
							}					
						}
					}
				} else {
					// 未登录
					mStorySeekBar.setEnabled(true);
					mBookSeekBar.setEnabled(true);
					// The button labelled 确定 is wired as the negative button and opens login; the
					// one labelled 取消 only dismisses.
					AlertDialog alertDialog = new AlertDialog.Builder(OfflineDownloadActivity.this)
					.setMessage("\n你还没有登录，请先登录")
					.setNegativeButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							LoginOrRegisterActivity.startActivity(OfflineDownloadActivity.this);
							overridePendingTransition(R.anim.login_activity_enter,
									R.anim.login_activity_exit);
						}
					})
					.setPositiveButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					})
					.create();
					// Showing a dialog on an activity that is already finishing would fail, so it
					// is skipped then.
					if (isFinishing() == false) {
						alertDialog.show();
					}
				}
			}
		});
		
		
		progressBar.setProgressFinishedListener(new DownloadProgressBar.ProgressFinishedListener() {
			
			@Override
			public void onFinished() {
			}
		});
		
		back_btn.setOnClickListener(new KaDaApplication.OnClickWithSound() {
			@Override
			public void onClickWithSound(View v) {
				finish();
			}
		});
		
		//绘本滚动条监听事件
		mBookSeekBar.setNotifyWhileDragging(true);
		// Both bars use the same estimate of 5 MB per book and 3 MB per story. For 10 and 10 that
		// is 80, shown as "80M". For 200 books and 10 stories it is 1030; 1030/1024*100 = 100.58,
		// cut to 100, then /100 gives "1.0G", so gigabytes keep two decimals, truncated rather
		// than rounded.
		mBookSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener() {
			@Override
			public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Object minValue, Object maxValue) {
				int bookNum  = Integer.parseInt(String.valueOf(mBookSeekBar.getSelectedMaxValue()));
				int storyNum = Integer.parseInt(String.valueOf(mStorySeekBar.getSelectedMaxValue()));
				int num = bookNum*5 + storyNum*3; //每本绘本按5M算，每本听书按3M计算
				if (needSize != null) {
					if (num >= 1024) {
						needSize.setText("大约需要" + ((int)((float)num / 1024f * 100))/100f + "G");
					} else {
						needSize.setText("大约需要" + (num)  + "M");
					}
				}
			}
		});
		
		//听书滚动条监听事件
		mStorySeekBar.setNotifyWhileDragging(true);
		mStorySeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener() {
			@Override
			public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Object minValue, Object maxValue) {
				int bookNum  = Integer.parseInt(String.valueOf(mBookSeekBar.getSelectedMaxValue()));
				int storyNum = Integer.parseInt(String.valueOf(mStorySeekBar.getSelectedMaxValue()));
				int num = bookNum*5 + storyNum*3;
				if (needSize != null) {					
					if (num >= 1024) {
						needSize.setText("大约需要" + ((int)((float)num / 1024f * 100))/100f + "G");
					} else {
						needSize.setText("大约需要" + (num)  + "M");
					}
				}
			}
		});
		
		// 若正在下载中，不能改变数量
    	if (DownloadManager.getInstance().hasDownloadingItems() == true) {
    		// Default 10 matches the start value used when no batch is running.
    		int nBooksNum = PrefsManager.getInstance().getInt(PREFERENCE_DOWNLOAD_BOOKS, 10);
    		int nStoriesNum = PrefsManager.getInstance().getInt(PREFERENCE_DOWNLOAD_STORIES, 10);
    		
    		mBookSeekBar.setSelectedMaxValue(nBooksNum);
    		mStorySeekBar.setSelectedMaxValue(nStoriesNum);
    		
    		mBookSeekBar.setEnabled(false);
    		mStorySeekBar.setEnabled(false);
    	} else {
    		//初始化滺动条值设置为10
    		mBookSeekBar.setSelectedMaxValue(10);
    		mStorySeekBar.setSelectedMaxValue(10);
    	}
		
        // getCurrentFocus can return null during onCreate, which hideSoftKeyboard checks for.
        hideSoftKeyboard(getCurrentFocus());
	}
	
	void hideSoftKeyboard(View view) {
		InputMethodManager im = (InputMethodManager)KaDaApplication
				.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (view != null && view.getWindowToken() != null) {
			im.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
	
	/**
	 * Also read by the click handler, so after a successful fetch a tap finishes the activity
	 * until allTasksFinished clears the flag.
	 */
	boolean isDownloading = false;
	
	void loadData(int booksNum, int storiesNum) {
		if (isDownloading == false) {
			isDownloading = true;
			progressBar.setStartLoadingData();
			// A listener left from an earlier call is reused; both callbacks null it out so the
			// next fetch builds a fresh one.
			if (mFetchDataListener == null) {
				mFetchDataListener = new FetchDataListener() {
					@Override
					public void handleFetchDone(List<BookInfo> bookInfoList, List<StoryInfo> storyInfoList) {
						mFetchDataThread = null;
						mFetchDataListener = null;
						progressBar.setStartDownloading();
						KaDaApplication.hideProgressDialog();
						DownloadManager.getInstance().downloadBookList(bookInfoList);
						DownloadManager.getInstance().downloadStoryList(storyInfoList);
					}
					
					@Override
					public void handleErrorOccured(Throwable error) {
						isDownloading = false;
						mFetchDataThread = null;
						mFetchDataListener = null;
						progressBar.setNoDownloading();
						mStorySeekBar.setEnabled(true);
						mBookSeekBar.setEnabled(true);
						KaDaApplication.showToast(OfflineDownloadActivity.this, "获取数据发生错误", Toast.LENGTH_SHORT);
					}
				};
			}
			
			// A Thread can be started only once, so any old instance is stopped and a new one is
			// built for each fetch.
			if (mFetchDataThread != null) {
				mFetchDataThread.quit();
				mFetchDataThread = null;
			}
			if (mFetchDataThread == null) {
				// Because the thread holds the handler and listener only weakly,
				// mFetchDataListener is what keeps the listener reachable while the fetch runs.
				mFetchDataThread = new FetchDataThread(getHandler(), mFetchDataListener, booksNum, storiesNum);
			}
			mFetchDataThread.start();
		}
	}
	
	boolean isLoggedIn() {
		return UserService.getInstance().isLogining();
	}
	
	boolean getIscached() {
		return false;
	}
	
	static interface FetchDataListener {
		RequestFuture<List<StoryInfo>> futureGetStoryBookListRequest = RequestFuture.newFuture();
		void handleFetchDone(List<BookInfo> bookInfoList, List<StoryInfo> storyInfoList);
		void handleErrorOccured(Throwable error);
	}
	
	/**
	 * Runs the book fetch, then the story fetch, on one background thread, blocking on Volley
	 * futures; results are handed back only through the handler.
	 */
	class FetchDataThread extends Thread {
		final WeakReference<Handler> handler;
		WeakReference<FetchDataListener> listener;
		/**
		 * Each fetch method replaces its future per page and sets it to null when it ends; quit
		 * reads these fields to cancel whatever request is pending.
		 */
		RequestFuture<List<BookInfo>> futureGetBookListByCateRequest = RequestFuture.newFuture();
		RequestFuture<List<StoryInfo>> futureGetStoryBookListRequest = RequestFuture.newFuture();
		/**
		 * Volley.newRequestQueue starts its worker threads at once, so every FetchDataThread owns
		 * two running queues until the fetch ends or quit().
		 */
		RequestQueue requestQueue = Volley.newRequestQueue(getApplicationContext());
		RequestQueue requestQueueForStory = Volley.newRequestQueue(getApplicationContext());
		int booksNum;
		int storiesNum;
		/**
		 * Written by quit on the calling thread and read by the fetch loops on this thread, hence
		 * volatile.
		 */
		volatile boolean mQuit = false;

		FetchDataThread(Handler handler, FetchDataListener listener, int booksNum, int storiesNum){
			this.handler = new WeakReference<Handler>(handler);
			this.listener = new WeakReference<FetchDataListener>(listener);
			this.booksNum = booksNum;
			this.storiesNum = storiesNum;
		}
		
	    @Override
	    public void run() {
	        super.run();
	        // Stories are fetched only after books finish, so the total wait is the sum of both.
	        final List<BookInfo> bookInfoList = fetchBooks(requestQueue);
	        final List<StoryInfo> storyInfoList = fetchStories(requestQueueForStory);
	        requestQueue.stop();
	        requestQueueForStory.stop();
	        // If the handler or listener has been collected, the results are dropped and no
	        // callback runs.
	        final Handler mainHandler = handler.get();
	        final FetchDataListener fetchListener = listener != null ? listener.get() : null;
	        if (mainHandler != null && fetchListener != null) {
	        	// Either list being null reports an error with a null Throwable. The listener is
	        	// called on the handler's thread.
	        	mainHandler.post(new Runnable() {
	        		@Override
	        		public void run() {
	        			if (bookInfoList == null || storyInfoList == null) {
	        				fetchListener.handleErrorOccured(null);
	        			} else {
	        				fetchListener.handleFetchDone(bookInfoList, storyInfoList);
	        			}
	        		}
	        	});
	        }
	    }
	    public void quit() {
            mQuit = true;
            // The fields are copied to locals first because the fetch methods null them in their
            // finally blocks, and this runs on a different thread.
            RequestFuture<List<BookInfo>> bookFuture = futureGetBookListByCateRequest;
            if (bookFuture != null) {
            	bookFuture.cancel(true);
            }
            RequestFuture<List<StoryInfo>> storyFuture = futureGetStoryBookListRequest;
            if (storyFuture != null) {
            	storyFuture.cancel(true);
            }
            requestQueueForStory.stop();
            requestQueue.stop();
            // interrupt makes a blocked future get throw InterruptedException, so that fetch
            // returns null; mQuit also stops the loop that has not started yet.
            interrupt();
        }
	    
	    /**
	     * Pages through the book list until booksNum new items are collected or a page comes back
	     * empty, and may return fewer than asked for. With booksNum 10, a first page of 30 where
	     * 25 are already in DownloadManager adds 5 and then requests page 2. A count of 0 or less
	     * skips the loop and returns an empty list, not null. InterruptedException or
	     * ExecutionException returns null, which run reports as an error.
	     */
	    List<BookInfo> fetchBooks(RequestQueue requestQueue) {
	    	boolean fetchedDone = false;
	    	List<BookInfo> bookInfoList = new ArrayList<BookInfo>();
	    	boolean errorOccured = false;
	    	int pageNumber = 1;
	    	try {
		    	while (fetchedDone == false && booksNum > 0 && isInterrupted() == false && mQuit == false) {
		    		// The second argument is three times the wanted count, so one page usually
		    		// covers the target even after known items are removed.
		    		GetBookListByCateRequest request = new GetBookListByCateRequest(futureGetBookListByCateRequest, pageNumber, booksNum * 3);
					requestQueue.add(request);
					List<BookInfo> tmpBookList = futureGetBookListByCateRequest.get();
					if (tmpBookList == null || tmpBookList.size() == 0) {
						break;
					}
		    		// 查询返回结果，剔除已经下载过的Book
			    	List<Long> bookIds = new ArrayList<Long>();
			    	// Keyed by id, so duplicate ids within a page collapse to one entry before
			    	// filtering.
			    	Map<Long, BookInfo> bookInfoMap = new HashMap<Long, BookInfo>();
			    	for (BookInfo bookInfo : tmpBookList) {
			    		bookInfoMap.put((long)bookInfo.getId(), bookInfo);
			    		bookIds.add((long)bookInfo.getId());
			    	}
			    	
			    	List<DownloadInfo> downloadInfos = DownloadManager.getInstance().listBooks(bookIds);
			    	for (DownloadInfo downloadInfo : downloadInfos) {
			    		bookInfoMap.remove((long)downloadInfo.getItemId());
			    	}
			    	
			    	// HashMap iteration order is unspecified, so which of the remaining items fill
			    	// the quota does not follow server order.
			    	for (BookInfo bookInfo : bookInfoMap.values()) {
			    		bookInfoList.add(bookInfo);
			    		if (bookInfoList.size() >= booksNum) {
			    			break;
			    		}
			    	}
			    	if (bookInfoList.size() >= booksNum) {
			    		break;
			    	}
			    	pageNumber++;
			    	// 已完成的 RequestFuture 会一直返回旧结果，下一页需要新的
			    	futureGetBookListByCateRequest = RequestFuture.newFuture();
		    	}
				
			} catch (InterruptedException e) {
				errorOccured = true;
				e.printStackTrace();
			} catch (ExecutionException e) {
				errorOccured = true;
				e.printStackTrace();
			} finally {
				futureGetBookListByCateRequest = null;
			}
	    	if (errorOccured == true) {
	    		bookInfoList = null;
	    	}
	    	
	    	return bookInfoList;
	    }
	    
	    /**
	     * Same paging and filtering as fetchBooks, applied to stories with storiesNum and the
	     * story future.
	     */
	    List<StoryInfo> fetchStories(RequestQueue requestQueue) {
	    	boolean fetchedDone = false;
	    	boolean errorOccured = false;
	    	int pageNumber = 1;
	    	List<StoryInfo> storyInfoList = new ArrayList<StoryInfo>();
	    	try {
		    	while (fetchedDone == false && storiesNum > 0 && isInterrupted() == false && mQuit == false) {
		    		GetStoryBookListRequest request = new GetStoryBookListRequest(futureGetStoryBookListRequest, pageNumber, storiesNum * 3);
					requestQueue.add(request);
					List<StoryInfo> tmpStoryList = futureGetStoryBookListRequest.get();
					if (tmpStoryList == null || tmpStoryList.size() == 0) {
						break;
					}
		    		
		    		// 查询返回结果，剔除已经下载过的Story
			    	List<Long> storyIds = new ArrayList<Long>();
			    	Map<Long, StoryInfo> storyInfoMap = new HashMap<Long, StoryInfo>();
			    	for (StoryInfo storyInfo : tmpStoryList) {
			    		storyInfoMap.put(storyInfo.getId(), storyInfo);
			    		storyIds.add(storyInfo.getId());
			    	}
			    	
			    	List<DownloadInfo> downloadInfos = DownloadManager.getInstance().listStories(storyIds);
			    	for (DownloadInfo downloadInfo : downloadInfos) {
			    		// getItemId is cast to long so the boxed key matches the Long keys; a key
			    		// of another boxed type would not be found and nothing would be removed.
			    		storyInfoMap.remove((long)downloadInfo.getItemId());
			    	}
			    	
			    	for (StoryInfo storyInfo : storyInfoMap.values()) {
			    		storyInfoList.add(storyInfo);
			    		if (storyInfoList.size() >= storiesNum) {
			    			break;
			    		}
			    	}
			    	if (storyInfoList.size() >= storiesNum) {
			    		break;
			    	}
			    	pageNumber++;
			    	// 已完成的 RequestFuture 会一直返回旧结果，下一页需要新的
			    	futureGetStoryBookListRequest = RequestFuture.newFuture();
		    	}
			} catch (InterruptedException e) {
				errorOccured = true;
				e.printStackTrace();
			} catch (ExecutionException e) {
				errorOccured = true;
				e.printStackTrace();
			} finally {
				futureGetStoryBookListRequest = null;
			}
	    	if (errorOccured) {
	    		storyInfoList = null;
	    	}
	    	
	    	return storyInfoList;
	    }
	}
	
	/**
	 * Receives batch progress from DownloadManager for as long as this activity is between
	 * onCreate and onDestroy.
	 */
	BatchDownloadListener mProcessListener = new BatchDownloadListener() {
		
		@Override
		public void addedDownloadTask(DownloadTask task) {
		}
		
		@Override
		public void updateTotalProcess(long totalProcess) {
			// Clamps the value to 0..100 before it reaches the bar, so 130 is shown as 100 and -5
			// as 0.
			if (totalProcess < 0) {
				totalProcess = 0;
			}
			if (totalProcess > 100) {
				totalProcess = 100;
			}
			if (progressBar != null) {
				progressBar.setProcess(totalProcess);
			}
		}
		
		@Override
		public void errorDownload(DownloadTask task, Throwable error) {
			// Item errors are shown only while the screen is visible and the network is reachable,
			// and only for items with a non-empty name.
			if (isVisible() == true && KaDaApplication.isReachable() == true) {
				if (task.getDownloadInfo() != null && task.getDownloadInfo().getItemName() != null && task.getDownloadInfo().getItemName().length() > 0) {
					Toast.makeText(OfflineDownloadActivity.this, task.getDownloadInfo().getItemName() + "下载失败", Toast.LENGTH_SHORT).show();;
				}
			}
		}
		
		@Override
		public void allTasksFinished() {
			// Unlocks the bars that were locked by the tap or by init while a batch was running.
			if (mStorySeekBar != null && mBookSeekBar != null) {
				mStorySeekBar.setEnabled(true);
				mBookSeekBar.setEnabled(true);
			}
			
			// 所有任务下载完成
			if (isVisible() == true) {
				Toast.makeText(OfflineDownloadActivity.this, "批量下载完成", Toast.LENGTH_SHORT).show();
				// When visible, the finished state waits 1200 ms so the completion toast is seen
				// first; when hidden, the state is reset at once.
				getHandler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						isDownloading = false;
						if (progressBar != null) {
							progressBar.setFinishDownloading();
						}
						
					}
				}, 1200);
			} else {
				isDownloading = false;
				if (progressBar != null) {
					progressBar.setFinishDownloading();
				}
			}
			
		}
	};
	
	/**
	 * Returns the free space of the data partition in whole megabytes. With a block size of 4096
	 * and 262144 available blocks this gives 1073741824 bytes, that is 1024.
	 */
	long getSystemAvailabel() {
		File root = Environment.getDataDirectory();
		StatFs stat = new StatFs(root.getPath());
		long blockSize = stat.getBlockSize();  
        long blockCount  = stat.getBlockCount();  
        long availCount = stat.getAvailableBlocks();

     	Log.d("", "block大小:"+ blockSize+",block数目:"+ blockCount+",总大小:"+blockSize*blockCount/1024/1024+"MB");  
        Log.d("", "可用的block数目：:"+ availCount+",可用大小:"+ availCount*blockSize/1024/1024+"MB");  
        return availCount*blockSize/1024/1024;
	}
	
    /**
     * Converts bytes to whole megabytes, dropping the fraction: 3670016 bytes gives 3584 after the
     * first integer division, 3.5 after the second, and 3 as the result.
     */
    long formatM(long size) {
    	double megaByte = size / 1024 / 1024.0;
    	
    	return new BigDecimal(Double.toString(megaByte)).longValue();
    }
    
	/* 判断外部存储是否已挂载 */
	public static boolean externalMemoryAvailable() {
		return android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
	}
	
	/* 获取剩余存储空间，外部存储可用时优先取外部存储 */
	public static long getAvailableMemorySize() {
	    // Returns bytes, not megabytes. External storage is measured whenever it is mounted, even
	    // if the internal partition has more room.
	    if (externalMemoryAvailable()) {
	        return getAvailableExternalMemorySize();
	    }else{
	        return getAvailableInternalMemorySize();
	    }
	}
	   
	/* 获取手机内部可用空间大小 */  
	public static long getAvailableInternalMemorySize() {  
	    File path = Environment.getDataDirectory();  
	    StatFs stat = new StatFs(path.getPath());  
	    long blockSize = stat.getBlockSize();  
	    long availableBlocks = stat.getAvailableBlocks();  
	    // Available blocks times block size gives the free bytes that apps can use, not the total
	    // free space.
	    return availableBlocks * blockSize;  
	}
	
	/* 获取外部存储可用空间大小 */  
	public static long getAvailableExternalMemorySize() {  
	    // Measures the primary external storage root reported by Environment; callers should check
	    // externalMemoryAvailable first, as getAvailableMemorySize does.
	    File path = Environment.getExternalStorageDirectory();  
	    StatFs stat = new StatFs(path.getPath());  
	    long blockSize = stat.getBlockSize();  
	    long availableBlocks = stat.getAvailableBlocks();  
	    return availableBlocks * blockSize;  
	}
}
