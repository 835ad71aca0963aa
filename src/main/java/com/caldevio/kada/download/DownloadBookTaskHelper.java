/*
 * Checks from local storage alone, with no network call, whether a book's download is complete. It
 * needs the saved detail and info records, the cover in the image cache, the question JSON and its
 * files when bit 4 of extFlag is set, the book sound and every page image. Each check runs only
 * while result is still true, so the first missing item decides the answer. File names are built
 * the same way DownloadBookTask builds them, so the two must be changed together.
 */
package com.caldevio.kada.download;

import com.caldevio.KaDaApplication;
import com.caldevio.core.model.BookDetailInfo;
import com.caldevio.core.model.BookInfo;
import com.caldevio.core.model.QuestionDetailInfo;
import com.caldevio.core.service.BookService;
import com.caldevio.kada.mediaserver.MediaServer2;
import com.caldevio.utils.FileUtils;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

import java.io.File;
import java.util.List;

public class DownloadBookTaskHelper {

    /**
     * 检测下载是否完成
     */
    public static boolean checkBookDownloadDone(int bookId) {
        // Starts true and only ever turns false; every later block is skipped once one item is
        // missing.
        boolean result = true;
        BookDetailInfo bookDetailInfo = null;
        BookInfo bookInfo = null;
        int extFlag = 0;
        if (result) {
            bookDetailInfo = BookService.loadBookDetailFromLocal(bookId);
            if (bookDetailInfo == null) {
                result = false;
            }
        }
        if (result) {
            bookInfo = BookService.loadBookInfoFromLocal(bookId);
            if (bookInfo != null) {
                extFlag = bookInfo.getExtFlag();
            } else {
                result = false;
            }
        }
        // 查看book cover是否下载完成
        if (result) {
            // The cover URL is read from the BookInfo here, while DownloadBookTask reads it from
            // the BookDetailInfo; both names are looked up in the shared image cache.
            if (bookInfo.getCoverUrl() != null && bookInfo.getCoverUrl().length() > 0) {
                Md5FileNameGenerator md5FileNameGenerator = new Md5FileNameGenerator();
                String fileName = md5FileNameGenerator.generate(bookInfo.getCoverUrl());
                String targetImageFilePath = KaDaApplication.getImageCachePath() + File.separator + fileName;

                if (!FileUtils.fileExist(targetImageFilePath)) {
                    result = false;
                }
            }
        }

        // 查看question文件，如果存在，则判断question相关的image 和audio
        if (result && (extFlag & (1 << 4)) == 16) {
            QuestionDetailInfo questionDetailInfo = BookService.loadQuestionDetailFromLocal(bookId);
            if (questionDetailInfo == null) {
                result = false;
            } else {
                if (questionDetailInfo.getQuestions() != null) {
                    Md5FileNameGenerator md5FileNameGenerator = new Md5FileNameGenerator();
                    String cacheBookFilePath = FileUtils.getBookCacheDir(bookId);
                    for (QuestionDetailInfo.QuestionInfo questionInfo : questionDetailInfo.getQuestions()) {
                        String soundUrl = questionInfo.getSoundUrl();
                        // Only null values are skipped here. A missing sound or question file
                        // breaks the question loop, while a missing option ends only the option
                        // loop, with result staying false.
                        if (soundUrl != null) {
                            String targetSoundFilePath = cacheBookFilePath + File.separator + MediaServer2.cachedFileName(soundUrl, questionInfo.getQuestionId());
                            if (!FileUtils.fileExist(targetSoundFilePath)) {
                                result = false;
                                break;
                            }
                        }
                        String question = questionInfo.getQuestion();
                        if (question != null) {
                            String targetQuestionFilePath = cacheBookFilePath + File.separator + md5FileNameGenerator.generate(question);
                            if (!FileUtils.fileExist(targetQuestionFilePath)) {
                                result = false;
                                break;
                            }
                        }
                        List<String> options = questionInfo.getOptions();
                        if (options != null) {
                            for (String option : options) {
                                String optionFilePath = cacheBookFilePath + File.separator + md5FileNameGenerator.generate(option);
                                if (!FileUtils.fileExist(optionFilePath)) {
                                    result = false;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        String cacheBookFilePath = FileUtils.getBookCacheDir(bookId);
        // 查看bookdetail.sound.url 是否已下载完成
        if (result) {
            // This book sound path is checked for every book, with no test for a sound URL first.
            String targetSoundFilePath = cacheBookFilePath + File.separator + MediaServer2.cachedFileName(bookDetailInfo.getSoundUrl(), bookId);
            if (!FileUtils.fileExist(targetSoundFilePath)) {
                result = false;
            }
        }
        if (result) {
            if (bookDetailInfo != null) {
                Md5FileNameGenerator md5FileNameGenerator = new Md5FileNameGenerator();
                // Each page is looked up under the variant chosen by getUseBigImage(), so changing
                // that setting after a download can make this check fail until the other variant
                // is fetched.
                for (BookDetailInfo.PageInfo pageInfo : bookDetailInfo.getPages()) {
                    String bigImageOrNor = pageInfo.getImgUrl(KaDaApplication.getInstance().getUseBigImage());
                    String fileName = md5FileNameGenerator.generate(bigImageOrNor);
                    String targetFilePath = cacheBookFilePath + File.separator + fileName;
                    if (!FileUtils.fileExist(targetFilePath)) {
                        result = false;
                        break;
                    }
                }
            }
        }
        return result;
    }

}
