/*
 * Checks on disk, without downloading, whether a story's cover image and sound file are both
 * present, using the same paths DownloadStoryTask writes. A story with neither URL counts as
 * complete.
 */
package com.caldevio.kada.download;

import com.caldevio.KaDaApplication;
import com.caldevio.core.model.StoryInfo;
import com.caldevio.kada.mediaserver.MediaServer2;
import com.caldevio.utils.FileUtils;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

import java.io.File;

public class DownloadStoryTaskHelper {
	// 查询故事是不是下载完整
	// 只检查故事的封面和音频
	public static boolean checkStoryDownloadDone(StoryInfo storyInfo) {
		boolean downComplete = true;
		if (storyInfo.getCoverUrl() != null && storyInfo.getCoverUrl().length()>0) {
			Md5FileNameGenerator nameGenerator = new Md5FileNameGenerator();
			String targetCachedPath = KaDaApplication
					.getImageCachePath();
			String targetFile = targetCachedPath + File.separator
					+ nameGenerator.generate(storyInfo.getCoverUrl());
			// A missing cover short-circuits the sound check, so the result is false without
			// looking for the sound file.
			if (!FileUtils.fileExist(targetFile)) {
				downComplete = false;
			}
		}
		// 声音文件下载到故事专用目录
		if(downComplete && storyInfo.getSoundUrl() != null && storyInfo.getSoundUrl().length()>0){
			String targetCachedPath = KaDaApplication.getListenCachePath(); 
			// This path must match downloadStory's naming exactly, or a downloaded story would
			// read as incomplete.
			String targetFile = targetCachedPath
					+ File.separator
					+ MediaServer2
							.cachedFileName(storyInfo.getSoundUrl(), (int) storyInfo.getId());
			if (!FileUtils.fileExist(targetFile)) {
				downComplete = false;
			}
		}
		return downComplete;
	}
}
