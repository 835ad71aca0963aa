/*
 * Downloads everything one book, or every book of a collection, needs offline, and reports 0 to
 * 100 progress through the inherited publishProgress. doInBackground parses the BookInfo JSON held
 * by the DownloadInfo and takes a partial wake lock. It then either calls downloadBookFiles once,
 * or first fetches and saves the collection with its banner and cover and then calls
 * downloadBookFiles for each distinct member book. downloadBookFiles works through fixed steps in
 * order (detail, info, cover, questions, sound, page images): each skips a record or file already
 * stored, and each runs only if the step before it succeeded. All network calls go through one
 * Volley queue owned by the task and block on RequestFuture fields, and both cancel and the end of
 * doInBackground stop that queue.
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
import com.caldevio.core.model.BookCollectionVO;
import com.caldevio.core.model.BookDetailInfo;
import com.caldevio.core.model.BookInfo;
import com.caldevio.core.model.BookVO;
import com.caldevio.core.model.QuestionDetailInfo;
import com.caldevio.core.request.GetBookCollectItemRequest;
import com.caldevio.core.request.GetBookDetailRequest;
import com.caldevio.core.request.GetBookListRequest;
import com.caldevio.core.request.GetQuestionDetailRequest;
import com.caldevio.core.service.BookService;
import com.caldevio.kada.download.generator.DownloadInfo;
import com.caldevio.kada.mediaserver.MediaServer2;
import com.caldevio.utils.FileUtils;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public class DownloadBookTask extends DownloadTask {

    /**
     * Each future serves as both the response and the error listener of one request, so get()
     * yields the parsed object or throws ExecutionException wrapping the Volley error.
     */
    RequestFuture<BookDetailInfo> getBookDetailRequestFuture = RequestFuture.newFuture();
    RequestFuture<List<BookInfo>> getBookInfo = RequestFuture.newFuture();
    RequestFuture<QuestionDetailInfo> getQuestionDetailInfo = RequestFuture.newFuture();
    /**
     * Used only for the single collection fetch in doInBackground, so unlike the three futures
     * above it is never replaced.
     */
    RequestFuture<BookCollectionVO> getBookCollectItemRequestFuture = RequestFuture.newFuture();
    /**
     * Volley.newRequestQueue in the constructor creates and starts this queue; once stop is
     * called, by cancel or at the end of doInBackground, its dispatch threads end.
     */
    RequestQueue requestQueue;
    /**
     * Needed for the power service, the Volley queue and every SimpleFileDownloader.
     */
    Context mContext;

    public DownloadBookTask(Context context, DownloadInfo downloadInfo) {
        super(downloadInfo);
        mContext = context;
        requestQueue = Volley.newRequestQueue(mContext);
    }

    @Override
    public void cancel() {
        super.cancel();
        this.requestQueue.cancelAll(0);
        this.requestQueue.stop();
    }

    @Override
    protected Long doInBackground(Void... params) {

        // Returns before the wake lock is taken, so this path only stops the queue.
        if (downloadInfo == null || downloadInfo.getData() == null) {
            requestQueue.stop();
            return Long.valueOf(-100);
        }

        Gson gson = new Gson();
        // The DownloadInfo data is a BookInfo serialized as JSON; its item type picks the
        // single-book or collection path.
        BookInfo bookInfo = gson.fromJson(downloadInfo.getData(), new TypeToken<BookInfo>() {
        }.getType());

        long result = 0;

        // A partial wake lock keeps the CPU running while the screen is off; it is released on
        // both paths before the queue is stopped.
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "kada");
        wakeLock.acquire();
        int itemType = DownloadItemType.itemType(bookInfo);
        if (itemType == DownloadItemType.BOOK) {
            // Single book: its 0 to 100 progress is published unchanged.
            result = downloadBookFiles(bookInfo.getBookId(), new DownloadBookFilesCallback() {
                @Override
                public void updateProcess(int process) {
                    publishProgress(process);
                }
            });
        } else if (itemType == DownloadItemType.BOOK_COLLECTION) {
            BookCollectionVO bookCollectionVOTmp = null;
            boolean canContinue = false;
            try {
                // Blocks until the collection arrives; on success its JSON is written to
                // BookService's collection-item path for that collection id, and canContinue
                // becomes true.
                GetBookCollectItemRequest getBookCollectItemRequest = new GetBookCollectItemRequest(bookInfo.getId(), getBookCollectItemRequestFuture);
                requestQueue.add(getBookCollectItemRequest);
                getBookCollectItemRequestFuture.setRequest(getBookCollectItemRequest);
                // A request error arrives here as ExecutionException and leaves canContinue false,
                // so every later collection step is skipped.
                BookCollectionVO bookCollectionVO = getBookCollectItemRequestFuture.get();
                if (bookCollectionVO != null) {
                    bookCollectionVOTmp = bookCollectionVO;
                    Gson gson1 = new Gson();
                    String json = gson1.toJson(bookCollectionVO, new TypeToken<BookCollectionVO>() {
                    }.getType());
                    FileUtils.saveStringToFile(json, BookService.cateCollectionItemFilePath(bookCollectionVO.getCollectId()));
                    canContinue = true;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
            // Banner, then cover, go into the shared image cache under the MD5-based name of their
            // URL. An existing file is skipped, a missing or empty URL counts as done, and a
            // failed download clears canContinue.
            if (canContinue) {
                if (bookCollectionVOTmp.getBannerUrl() != null && bookCollectionVOTmp.getBannerUrl().length() > 0) {
                    Md5FileNameGenerator md5FileNameGenerator = new Md5FileNameGenerator();
                    String fileName = md5FileNameGenerator.generate(bookCollectionVOTmp.getBannerUrl());
                    String targetFilePath = KaDaApplication.getImageCachePath() + File.separator + fileName;

                    if (!FileUtils.fileExist(targetFilePath)) {
                        canContinue = false;
                        SimpleFileDownloader fileDownloader = new SimpleFileDownloader(mContext, bookCollectionVOTmp.getBannerUrl(), targetFilePath, null);
                        try {
                            fileDownloader.download();
                            canContinue = true;
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (NetworkErrorException e) {
                            e.printStackTrace();
                        } catch (NoMemoryException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            if (canContinue) {
                if (bookCollectionVOTmp.getCoverUrl() != null && bookCollectionVOTmp.getCoverUrl().length() > 0) {
                    Md5FileNameGenerator md5FileNameGenerator = new Md5FileNameGenerator();
                    String fileName = md5FileNameGenerator.generate(bookCollectionVOTmp.getCoverUrl());
                    String targetFilePath = KaDaApplication.getImageCachePath() + File.separator + fileName;

                    if (!FileUtils.fileExist(targetFilePath)) {
                        canContinue = false;
                        SimpleFileDownloader fileDownloader = new SimpleFileDownloader(mContext, bookCollectionVOTmp.getCoverUrl(), targetFilePath, null);
                        try {
                            fileDownloader.download();
                            canContinue = true;
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (NetworkErrorException e) {
                            e.printStackTrace();
                        } catch (NoMemoryException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Stays 0 when the collection was not fetched. itemsCount is the list size, so entries
            // that repeat a book id are counted too.
            int count = 0;
            if (bookCollectionVOTmp != null) {
                count = bookCollectionVOTmp.getItems().size();
            }
            final int itemsCount = count;
            // Latest progress per book id, shared by every member callback, so the published value
            // is the average over the collection.
            final Map<Integer, Integer> itemsProcessMap = new HashMap<Integer, Integer>();

            if (canContinue) {
                if (itemsCount > 0) {
                    // Keyed by book id, so a book listed twice is downloaded once. HashMap order,
                    // not list order, sets the download sequence.
                    Map<Integer, BookVO.Book> bookCollectionMap = new HashMap<Integer, BookVO.Book>();
                    for (BookVO.Book book : bookCollectionVOTmp.getItems()) {
                        bookCollectionMap.put(book.getBookId(), book);
                    }
                    for (BookVO.Book book : bookCollectionMap.values()) {
                        final int bookId = book.getBookId();
                        // Each member runs the full single-book pipeline; the first nonzero result
                        // stops the loop and fails the whole collection.
                        long bookDownloadResult = downloadBookFiles(book.getBookId(), new DownloadBookFilesCallback() {
                            @Override
                            public void updateProcess(int process) {
                                if (itemsProcessMap.get(bookId) != null && itemsProcessMap.get(bookId) > process) {
                                    // do nothing
                                }
                                // Published progress is the sum of each book's latest value over
                                // itemsCount: with 3 items, one book at 100 and the next at 50
                                // gives 150 / 3 = 50, in integer division.
                                itemsProcessMap.put(bookId, process);
                                int total = 0;
                                for (Integer i : itemsProcessMap.values()) {
                                    total = total + i;
                                }
                                publishProgress(total / itemsCount);
                            }
                        });
                        if (bookDownloadResult != 0) {
                            canContinue = false;
                            break;
                        }
                    }
                }
            }
            // An empty collection keeps canContinue true, so it returns 0 and publishes 100.
            if (canContinue) {
                result = 0;
            } else {
                result = -1;
            }
            if (canContinue) {
                publishProgress(100);
            }
        }
        // The queue is stopped after the lock is released, on every path that took the lock.
        if (wakeLock != null) {
            wakeLock.release();
        }
        requestQueue.stop();
        return Long.valueOf(result);
    }

    /**
     * Receives one book's progress from 0 to 100; doInBackground either publishes it directly or
     * folds it into the collection average.
     */
    interface DownloadBookFilesCallback {
        void updateProcess(int process);
    }

    /**
     * Runs one book's steps in order and returns 0 when all succeed, or -1 once one fails. Every
     * later step is guarded by canContinue, so a failure skips the rest and reports no further
     * progress. The budget is 5 for detail, 5 for info, 5 for questions, 40 for sound and 45 for
     * pages, which makes 100, and success ends with a final 100.
     */
    long downloadBookFiles(int bookId, DownloadBookFilesCallback callback) {
        // A finished RequestFuture keeps returning its answer: each book (a collection's members
        // in turn) waits on new ones.
        getBookDetailRequestFuture = RequestFuture.newFuture();
        getBookInfo = RequestFuture.newFuture();
        getQuestionDetailInfo = RequestFuture.newFuture();
        // 下载bookDetail
        BookDetailInfo bookDetailInfo = BookService.loadBookDetailFromLocal(bookId);
        boolean canContinue = true;
        int process = 0;
        if (bookDetailInfo == null) {
            canContinue = false;
            try {
                GetBookDetailRequest getBookDetailRequest = new GetBookDetailRequest(bookId, getBookDetailRequestFuture);
                requestQueue.add(getBookDetailRequest);
                getBookDetailRequestFuture.setRequest(getBookDetailRequest);

                BookDetailInfo bookDetailInfoTmp = getBookDetailRequestFuture.get();
                if (bookDetailInfoTmp != null) {
                    bookDetailInfo = bookDetailInfoTmp;
                    BookService.saveBookDetailToLocal(bookDetailInfoTmp);
                }
                canContinue = true;
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }
        // These first 5 points count even when the detail was already stored locally.
        process += 5;
        if (canContinue && callback != null) {
            callback.updateProcess(process);
        }
        // 下载bookinfo
        BookInfo bookInfo = null;
        if (canContinue) {
            // When the info is not stored, the book list is requested for this id and its first
            // element is saved. A null or empty list fails this step.
            bookInfo = BookService.loadBookInfoFromLocal(bookId);
            if (bookInfo == null) {
                canContinue = false;
                try {
                    GetBookListRequest getBookList = new GetBookListRequest(getBookInfo, bookId);
                    requestQueue.add(getBookList);
                    getBookInfo.setRequest(getBookList);
                    List<BookInfo> bookInfoTmps = getBookInfo.get();
                    if (bookInfoTmps != null && bookInfoTmps.size() > 0) {
                        bookInfo = bookInfoTmps.get(0);
                    }
                    if (bookInfo != null) {
                        BookService.saveBookInfoToLocal(bookInfo);
                        canContinue = true;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            }
            process += 5;
            if (canContinue && callback != null) {
                callback.updateProcess(process);
            }
        }
        // 下载封面

        if (canContinue) {
            // The cover goes into the shared image cache, not the book cache, under the name the
            // MD5 generator gives its URL.
            if (bookDetailInfo != null && bookDetailInfo.getCoverUrl() != null && bookDetailInfo.getCoverUrl().length() > 0) {
                Md5FileNameGenerator md5FileNameGenerator = new Md5FileNameGenerator();
                String fileName = md5FileNameGenerator.generate(bookDetailInfo.getCoverUrl());
                String targetImageFilePath = KaDaApplication.getImageCachePath() + File.separator + fileName;

                if (!FileUtils.fileExist(targetImageFilePath)) {
                    canContinue = false;
                    SimpleFileDownloader imageFileDownloader = new SimpleFileDownloader(mContext, bookDetailInfo.getCoverUrl(), targetImageFilePath, null);
                    try {
                        imageFileDownloader.download();
                        canContinue = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (NetworkErrorException e) {
                        e.printStackTrace();
                    } catch (NoMemoryException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // 下载question资源
        if (canContinue) { // 下载question.json 和question相关图片资源
            if (bookInfo != null) {
                long extFlag = bookInfo.getExtFlag();
                // Questions are handled only when bit 4 (value 16) of extFlag is set; otherwise
                // this step passes at once and still adds 5 points.
                if ((extFlag & (1 << 4)) == 16) {
                    // 需要处理question
                    // 判断question.json是否已经下载，如果没有，则下载
                    QuestionDetailInfo questionDetailInfo = BookService.loadQuestionDetailFromLocal(bookId);
                    // A stored question JSON is reused and only its files are fetched; otherwise
                    // the JSON is requested and saved first, and its files are fetched after that.
                    if (questionDetailInfo != null) {
                        // 下载question对应的图片资源
                        canContinue = downloadQuestionFiles(questionDetailInfo, bookId) == 0;
                    } else {
                        // 下载question.json
                        canContinue = false;
                        try {
                            GetQuestionDetailRequest getQuestionDetailRequest = new GetQuestionDetailRequest(bookId, getQuestionDetailInfo);
                            requestQueue.add(getQuestionDetailRequest);
                            getQuestionDetailInfo.setRequest(getQuestionDetailRequest);
                            QuestionDetailInfo questionDetailInfoTmp = getQuestionDetailInfo.get();
                            if (questionDetailInfoTmp != null) {
                                BookService.saveQuestionDetailToLocal(questionDetailInfoTmp);
                                long ret = downloadQuestionFiles(questionDetailInfoTmp, bookId);
                                if (ret == 0) {
                                    canContinue = true;
                                }
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            process += 5;
            if (canContinue && callback != null) {
                callback.updateProcess(process);
            }
        }
        // The book sound and the page images go under this book cache path.
        String cacheBookFilePath = BookService.getBookCachePath(bookId);
        // 下载book.sound.url
        if (canContinue) {
            if (bookDetailInfo != null && bookDetailInfo.getSoundUrl() != null && bookDetailInfo.getSoundUrl().length() > 0) {
                // The sound file is named by MediaServer2.cachedFileName from the URL and the book
                // id.
                String targetSoundFilePath = cacheBookFilePath + File.separator + MediaServer2.cachedFileName(bookDetailInfo.getSoundUrl(), bookId);
                if (!FileUtils.fileExist(targetSoundFilePath)) {
                    canContinue = false;
                    // Copied to a final value for the listener: with process at 15 and the sound
                    // half done, 15 + 40 * 50 / 100 = 35 is reported.
                    final int soundProcess = process;
                    SimpleFileDownloader soundFileDownloader = new SimpleFileDownloader(mContext, bookDetailInfo.getSoundUrl(), targetSoundFilePath, new SimpleFileDownloader.Listener() {
                        @Override
                        public void updateProcess(long percent) {
                            if (callback != null) {
                                callback.updateProcess((int) (soundProcess + (40 * percent / 100)));
                            }
                        }
                    });
                    try {
                        soundFileDownloader.download();
                        canContinue = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (NetworkErrorException e) {
                        e.printStackTrace();
                    } catch (NoMemoryException e) {
                        e.printStackTrace();
                    }
                }
                // The 40 points are added only when the book has a sound URL. Without one, the
                // pages start from 15 and the steps reach at most 60 before the final 100.
                process += 40;
                if (canContinue && callback != null) {
                    callback.updateProcess(process);
                }
            }
        }

        // 下载页图片资源
        if (canContinue) {
            if (bookDetailInfo != null && bookDetailInfo.getPages() != null && bookDetailInfo.getPages().size() > 0) {
                // tmpprocess marks where the current page's share begins; each page is given 45 /
                // pagesSize points.
                int tmpprocess = process;
                final int pagesSize = bookDetailInfo.getPages().size();
                Md5FileNameGenerator md5FileNameGenerator = new Md5FileNameGenerator();
                for (BookDetailInfo.PageInfo pageInfo : bookDetailInfo.getPages()) {
                    if (pageInfo.getImgUrl() != null && pageInfo.getImgUrl().length() > 0) {
                        // The emptiness check reads the no-argument URL, but the file is named and
                        // fetched from the variant chosen by getUseBigImage().
                        String bigImageOrNor = pageInfo.getImgUrl(KaDaApplication.getInstance().getUseBigImage());
                        String fileName = md5FileNameGenerator.generate(bigImageOrNor);
                        String targetFilePath = cacheBookFilePath + File.separator + fileName;
                        final int pagesProcess = tmpprocess;
                        if (!FileUtils.fileExist(targetFilePath)) {
                            canContinue = false;
                            SimpleFileDownloader fileDownloader = new SimpleFileDownloader(mContext, bigImageOrNor, targetFilePath, new SimpleFileDownloader.Listener() {
                                @Override
                                public void updateProcess(long percent) {
                                    if (callback != null) {
                                        // Partial progress is spread over the page's share: with 4
                                        // pages and a page half done, 45 * 50 / (4 * 100) = 5
                                        // points are added to that page's start, in long division.
                                        callback.updateProcess((int) (pagesProcess + (45 * percent / (pagesSize * 100))));
                                    }
                                }
                            });
                            try {
                                fileDownloader.download();
                                canContinue = true;
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (NetworkErrorException e) {
                                e.printStackTrace();
                            } catch (NoMemoryException e) {
                                e.printStackTrace();
                            }
                        }
                        if (!canContinue) {
                            break;
                        }
                        // Integer division: with 4 pages each page adds 11, reaching 44 after the
                        // last one, and the += 45 below then adds the step's full total. Pages
                        // with an empty URL are skipped without advancing.
                        tmpprocess = tmpprocess + 45 / pagesSize;
                    }
                }
            }
            process += 45;
            if (canContinue && callback != null) {
                callback.updateProcess(process);
            }
        }
        // Success always ends with 100, even when some steps added no points.
        if (canContinue && callback != null) {
            callback.updateProcess(100);
        }

        return canContinue ? 0 : -1;
    }

    /**
     * Fetches each question's sound, question image and option images into the book cache dir,
     * skipping files already present and stopping at the first failure. Returns 0 on success or
     * when there are no questions, -1 otherwise.
     */
    private long downloadQuestionFiles(QuestionDetailInfo questionDetailInfo, int bookId) {
        boolean canContinue = true;

        if (questionDetailInfo != null && questionDetailInfo.getQuestions() != null) {
            Md5FileNameGenerator md5FileNameGenerator = new Md5FileNameGenerator();
            String cacheBookFilePath = FileUtils.getBookCacheDir(bookId);
            for (QuestionDetailInfo.QuestionInfo questionInfo : questionDetailInfo.getQuestions()) {
                if (!canContinue) {
                    break;
                }
                String soundUrl = questionInfo.getSoundUrl();
                if (soundUrl != null && soundUrl.length() > 0) {
                    // Question sound is named by MediaServer2.cachedFileName with the question id,
                    // not the book id.
                    String targetSoundFilePath = cacheBookFilePath + File.separator + MediaServer2.cachedFileName(soundUrl, questionInfo.getQuestionId());
                    if (!FileUtils.fileExist(targetSoundFilePath)) {
                        canContinue = false;
                        SimpleFileDownloader soundFileDownloader = new SimpleFileDownloader(mContext, soundUrl, targetSoundFilePath, null);
                        try {
                            soundFileDownloader.download();
                            canContinue = true;
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (NetworkErrorException e) {
                            e.printStackTrace();
                        } catch (NoMemoryException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (!canContinue) {
                    break;
                }
                String question = questionInfo.getQuestion();
                if (question != null && question.length() > 0) {
                    // The question string is passed to the downloader where other calls pass a
                    // URL, and its file is named by the MD5 generator.
                    String targetQuestionFilePath = cacheBookFilePath + File.separator + md5FileNameGenerator.generate(question);
                    if (!FileUtils.fileExist(targetQuestionFilePath)) {
                        canContinue = false;
                        SimpleFileDownloader imageFileDownloader = new SimpleFileDownloader(mContext, question, targetQuestionFilePath, null);
                        try {
                            imageFileDownloader.download();
                            canContinue = true;
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (NetworkErrorException e) {
                            e.printStackTrace();
                        } catch (NoMemoryException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (!canContinue) {
                    break;
                }
                List<String> options = questionInfo.getOptions();
                if (options != null) {
                    for (String option : options) {
                        // Empty options are skipped. A failed option breaks only the option loop,
                        // and the check at the top of the question loop then ends the outer loop
                        // on its next pass.
                        if (option.length() > 0) {
                            String optionFilePath = cacheBookFilePath + File.separator + md5FileNameGenerator.generate(option);
                            if (!FileUtils.fileExist(optionFilePath)) {
                                canContinue = false;
                                SimpleFileDownloader optionFileDownloader = new SimpleFileDownloader(mContext, option, optionFilePath, null);
                                try {
                                    optionFileDownloader.download();
                                    canContinue = true;
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } catch (NetworkErrorException e) {
                                    e.printStackTrace();
                                } catch (NoMemoryException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (!canContinue) {
                                break;
                            }
                        }
                    }
                }
            }
        }

        return canContinue ? 0 : -1;
    }
}
