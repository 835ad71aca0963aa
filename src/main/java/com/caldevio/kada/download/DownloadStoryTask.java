/*
 * Downloads the files for one story or one story collection on the task's own thread, with the
 * item described by JSON in DownloadInfo's data. A single story gets its cover image and sound
 * file. A collection is first fetched synchronously through a Volley queue and saved as JSON, then
 * its banner and cover images are fetched, then each distinct story in it is downloaded like a
 * single story. Sound progress flows through DownloadStoryFilesCallback into publishProgress, and
 * the result (0 success, -1 failure, -100 no data) decides in DownloadTask whether the listener
 * sees finish or error.
 */
package com.caldevio.kada.download;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.PowerManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.caldevio.KaDaApplication;
import com.caldevio.core.model.StoryCollectionVO;
import com.caldevio.core.model.StoryInfo;
import com.caldevio.core.model.StoryVO;
import com.caldevio.core.request.GetCollectionItemRequest;
import com.caldevio.core.service.StoryService;
import com.caldevio.kada.download.generator.DownloadInfo;
import com.caldevio.kada.mediaserver.MediaServer2;
import com.caldevio.utils.FileUtils;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public class DownloadStoryTask extends DownloadTask {
	Context mContext;
	/**
	 * Future the task thread blocks on for the collection request; it is set to null once the
	 * fetch returns.
	 */
	RequestFuture<StoryCollectionVO> getCollectionRequestFuture = RequestFuture.newFuture();
	RequestQueue requestQueue;

	public DownloadStoryTask(Context context, DownloadInfo downloadInfo) {
		super(downloadInfo);
		mContext = context;
		requestQueue = Volley.newRequestQueue(context);
	}

	@Override
	public void cancel() {
		super.cancel();
		// super.cancel interrupts the thread first, which can end a blocked future get with
		// InterruptedException; requests tagged 0 are then cancelled and the queue stopped.
		requestQueue.cancelAll(0);
		requestQueue.stop();
	}

	@Override
	protected Long doInBackground(Void... params) {
		long result = 0;
		// Without data there is nothing to parse, and the -100 result below makes DownloadTask
		// report an error.
		if (downloadInfo != null && downloadInfo.getData() != null) {

			Gson gson = new Gson();
			StoryInfo mStoryInfo = gson.fromJson(downloadInfo.getData(), 
					new TypeToken<StoryInfo>() {}.getType());

	        // 防止下载时CPU休眠
			PowerManager pm = (PowerManager) mContext
					.getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wakeLock = pm.newWakeLock(
					PowerManager.PARTIAL_WAKE_LOCK, "kada");
			wakeLock.acquire();
			// Any item type other than STORY or STORY_COLLECTION skips both branches and leaves
			// result at 0, which is reported as finished.
			int itemType = DownloadItemType.itemType(mStoryInfo);
			if (itemType == DownloadItemType.STORY) {
				result = downloadStory(mStoryInfo, new DownloadStoryFilesCallback() {
					@Override
					public void updateProcess(int process) {
						DownloadStoryTask.this.publishProgress(process);
					}
				});
			} else if(itemType == DownloadItemType.STORY_COLLECTION) {
				boolean downComplete = false;
				int collectionId = (int)mStoryInfo.getId();
				StoryCollectionVO collectionVO = null;
				try {
					GetCollectionItemRequest getCollectionItemReq = 
							new GetCollectionItemRequest(collectionId, getCollectionRequestFuture);
					requestQueue.add(getCollectionItemReq);
					getCollectionRequestFuture.setRequest(getCollectionItemReq);
					// get blocks this worker thread until the Volley response or error arrives; a
					// request error surfaces as ExecutionException and is recorded with setError,
					// which makes onPostExecute report an error.
					collectionVO = getCollectionRequestFuture.get();
					if (collectionVO != null) {
						gson = new Gson ();
						String repContent = gson.toJson(collectionVO, 
								new TypeToken<StoryCollectionVO>(){}.getType());
						// The response is cached as JSON at the path StoryService derives from the
						// collection id, before any image is fetched.
						FileUtils.saveStringToFile(repContent, 
								StoryService.cateCollectionItemFilePath(collectionVO.getCollectId()));
					}
					getCollectionRequestFuture = null;
					downComplete = true;
				} catch (InterruptedException e) {
					e.printStackTrace();
					setError(e);
				} catch (ExecutionException e) {
					e.printStackTrace();
					setError(e);
				}
				// Banner then cover go into the image cache under the MD5-based name of their URL;
				// an image already cached is skipped, and a failed download clears downComplete,
				// which stops every later step.
				if(collectionVO != null && downComplete){
					if(collectionVO.getBannerUrl() != null && collectionVO.getBannerUrl().length()>0){
						Md5FileNameGenerator nameGenerator = new Md5FileNameGenerator();
						String targetCachedPath = KaDaApplication
								.getImageCachePath();
						String targetFile = targetCachedPath + File.separator
								+ nameGenerator.generate(collectionVO.getBannerUrl());
						if (!FileUtils.fileExist(targetFile)) {
							downComplete = false; // 图片下载的标志位
							SimpleFileDownloader fileDownloader = new SimpleFileDownloader(
									mContext, collectionVO.getBannerUrl(), targetFile, null);
							try {
								fileDownloader.download();
								downComplete = true;
							} catch (IOException e) {
								e.printStackTrace();
							} catch (NetworkErrorException e) {
								e.printStackTrace();
							} catch (NoMemoryException e){
								e.printStackTrace();
							}
						}
					}
				}

				if(collectionVO != null && downComplete ){
					if(collectionVO.getCoverUrl() != null && collectionVO.getCoverUrl().length()>0){
						Md5FileNameGenerator nameGenerator = new Md5FileNameGenerator();
						String targetCachedPath = KaDaApplication
								.getImageCachePath();
						String targetFile = targetCachedPath + File.separator
								+ nameGenerator.generate(collectionVO.getCoverUrl());
						if (!FileUtils.fileExist(targetFile)) {
							downComplete = false; // 图片下载的标志位
							SimpleFileDownloader fileDownloader = new SimpleFileDownloader(
									mContext, collectionVO.getCoverUrl(), targetFile, null);
							try {
								fileDownloader.download();
								downComplete = true;
							} catch (IOException e) {
								e.printStackTrace();
							} catch (NetworkErrorException e) {
								e.printStackTrace();
							} catch (NoMemoryException e){
								e.printStackTrace();
							}
						}
					}
				}
				// Stories are keyed by story id so a story listed twice is downloaded once; later
				// duplicates replace earlier ones in the map.
				if(collectionVO != null && downComplete &&
						collectionVO != null && collectionVO.getItems()!=null && collectionVO.getItems().size()>0){
					final int itemsCount = collectionVO.getItems().size();
					final Map<Long, Integer> itemsProcessMap = new HashMap<>();
					//按故事ID去重
					Map<Integer, StoryVO.Story> storyCollectionMap = new HashMap<>();
					for (StoryVO.Story story : collectionVO.getItems()) {
						storyCollectionMap.put(story.getStoryId(), story);
					}
					for(StoryVO.Story story : storyCollectionMap.values()){
						final StoryInfo storyInfo = StoryInfo.createInfoByStory(story, collectionId);
						long resultId = downloadStory(storyInfo, new DownloadStoryFilesCallback() {
							
							@Override
							public void updateProcess(int process) {
								// Progress is averaged over itemsCount, the list size before
								// de-duplication. Example: 4 stories with two at 100 and one at 50
								// give (100+100+50)/4 = 62.
								itemsProcessMap.put(storyInfo.getId(), process);
								int totalProcess = 0;
								for(Integer value : itemsProcessMap.values()){
									totalProcess+=value;
								}
								DownloadStoryTask.this.publishProgress(totalProcess/itemsCount);	
							}
						});

						// The first story that fails ends the loop; stories not yet reached stay
						// undownloaded and the result becomes -1.
						if (resultId != 0) {
							downComplete = false;
							break;
						}
					}
				}
				// Success publishes 100 explicitly, since the averaged progress need not reach it.
				if (downComplete) {
					result = 0;
					publishProgress(100);
				} else {
					result = -1;
				}
			}
			
			if(wakeLock != null){
				wakeLock.release();
			}
		} else {
			result = -100;
		}

		requestQueue.stop();
		return result;
	}

	/**
	 * Downloads a story's cover into the image cache and then its sound file into the listen
	 * cache, returning 0 when both are present and -1 otherwise. Files already on disk are not
	 * fetched again, and the sound is tried only if the cover is in place. Download exceptions are
	 * only printed, so a failure shows up solely as the -1 result.
	 */
	private long downloadStory(StoryInfo storyInfo,
			DownloadStoryFilesCallback callback) {
		boolean downComplete = true;
		if (storyInfo.getCoverUrl() != null && storyInfo.getCoverUrl().length()>0) {
			Md5FileNameGenerator nameGenerator = new Md5FileNameGenerator();
			String targetCachedPath = KaDaApplication
					.getImageCachePath();
			String targetFile = targetCachedPath + File.separator
					+ nameGenerator.generate(storyInfo.getCoverUrl());
			if (!FileUtils.fileExist(targetFile)) {
				downComplete = false;
				SimpleFileDownloader fileDownloader = new SimpleFileDownloader(
						mContext, storyInfo.getCoverUrl(), targetFile, null);
				try {
					fileDownloader.download();
					downComplete = true;
				} catch (IOException e) {
					e.printStackTrace();
				} catch (NetworkErrorException e) {
					e.printStackTrace();
				} catch (NoMemoryException e){
					e.printStackTrace();
				}
			}
		}
		// 声音文件下载到故事专用目录
		String targetCachedPath = KaDaApplication.getListenCachePath();
		if(downComplete && storyInfo.getSoundUrl() != null && storyInfo.getSoundUrl().length() > 0){
			String targetFile = targetCachedPath
					+ File.separator
					+ MediaServer2.cachedFileName(storyInfo.getSoundUrl(), (int) storyInfo.getId());
			if (!FileUtils.fileExist(targetFile)) {
				downComplete = false;
				SimpleFileDownloader fileDownloader;
				try {
					fileDownloader = new SimpleFileDownloader(mContext,
							storyInfo.getSoundUrl(),
							targetFile, new SimpleFileDownloader.Listener() {

								@Override
								public void updateProcess(final long downloadPercent) {
									if (callback != null) {
										callback.updateProcess((int) downloadPercent);
									}
								}
							});
					fileDownloader.download();
					downComplete = true;
				} catch (IOException e) {
					e.printStackTrace();
				} catch (NetworkErrorException e) {
					e.printStackTrace();
				} catch (NoMemoryException e){
					e.printStackTrace();
				}
				
			}
		}
		if(downComplete){
			if (callback != null) {
				callback.updateProcess(100);
			}
			return 0;
		}else{
			return -1;
		}
	}

	interface DownloadStoryFilesCallback {
		public void updateProcess(int process);
	}

}
