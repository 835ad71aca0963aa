/*
 * Central list of backend endpoint URLs, plus static helpers that append query strings to them.
 * Two base URLs are fixed at class load: BASE_URL for the main service and BASE_MON_URL for the
 * media endpoints. Each is chosen by IS_ONLINE unless the system property backend.url is set, in
 * which case both take its value. Every endpoint constant is concatenated once during static
 * initialization, so reassigning BASE_URL later does not change them. The builders keep no state
 * of their own; two of them switch to test endpoints when KaDaApplication.isTest is set.
 */
package com.caldevio.core.service;

import com.android.volley.toolbox.multipart.UrlEncodingHelper;
import com.caldevio.KaDaApplication;

public class UrlAPI {

    public static final boolean IS_ONLINE = true;
    public static final String URL_PREVIEW = "http://203.0.113.10/";
    public static final String URL_ONLINE = "http://service.storyapp.example/";
    public static final String URL_ONLINE_PRE = "http://daily.service.storyapp.example/";
    public static final String DAILY_MON_URL = "http://daily.mom.storyapp.example/";
    public static final String MON_URL = "http://mom.storyapp.example/";
    /**
     * When backend.url is not set, IS_ONLINE being true selects URL_ONLINE.
     */
    public static String BASE_URL = System.getProperty("backend.url", IS_ONLINE ? URL_ONLINE : URL_PREVIEW);
    /**
     * Reads the same backend.url property as BASE_URL, so setting that property points both bases
     * at one host.
     */
    public static String BASE_MON_URL = System.getProperty("backend.url", IS_ONLINE ? MON_URL : DAILY_MON_URL);
    /**
     * Endpoints from here through GET_MESSAGE_URL are built on BASE_MON_URL; all the rest use
     * BASE_URL.
     */
    public final static String COMMENT = BASE_MON_URL + "media/commentToUser.htm";
    public final static String COLLECTION = BASE_MON_URL + "media/favoriteToUser.htm";
    public final static String KADA = BASE_MON_URL + "media/messageToUser.htm";
    public final static String MAIN_LIST = BASE_MON_URL + "media/mediaList.htm";
    public final static String MOM_ADDRESS = BASE_MON_URL + "media/getParentConfig.json";
    /*获取未读消息*/
    public final static String GET_MESSAGE_URL = BASE_MON_URL + "media/getCommentCount.json";

    // register URLs
    public final static String REGISTER_GET_USER_SEQUENCE = BASE_URL + "register/getAndroidUserSequence.json";

    // auth URLs
    public final static String AUTH_GET_USER_AUTH_PUBLIC_KEY = BASE_URL + "auth/getUserAuthPublicKey.json";
    public final static String AUTH_GET_USER_AUTH_TOKEN = BASE_URL + "auth/getUserAuthToken.json";

    //GeTui token POST
    public final static String GETUI_TOKEN_POST = BASE_URL + "device/addDeviceInfo.json";

    // User URLs
    public final static String SMS_CODE = BASE_URL + "verifyCode/SMSCode.json";
    public final static String USER_EXISTS = BASE_URL + "register/loginNameExists.json";
    public final static String USER_REGISTER = BASE_URL + "register/user.json";
    public final static String USER_LOGIN = BASE_URL + "user/login.json";
    public final static String USER_LOGOUT = BASE_URL + "user/logout.json";
    public final static String USER_CHECK = BASE_URL + "verifyCode/check.json";
    public final static String USER_RESET_PASSWORD = BASE_URL + "user/resetPassword.json";
    /**
     * These four are not final but, like the constants, are computed once from BASE_URL when the
     * class loads.
     */
    public static String user_getUserDetail = BASE_URL + "user/getUserDetail.json";
    public static String user_getUserInfo = BASE_URL + "user/getUserInfo.json";
    public static String user_updateUserInfo = BASE_URL + "user/updateUserInfo.json";
    public static String user_uploadPhoto = BASE_URL + "user/uploadPhoto.json";

    // custom URLs
    public final static String RECOMMEND_GET_RECOMMEND_LIST = BASE_URL + "recommend/getRecommendList.json";
    public final static String RECOMMEND_GET_RECOMMEND_LIST_TEST = BASE_URL + "recommend/getTestRecommendList.json";
    // book URLs
    public final static String BOOK_GET_BOOKLIST_TEST = BASE_URL + "book/getTestBookList.json";
    public final static String BOOK_GET_BOOKLIST = BASE_URL + "book/getList.json";
    public final static String BOOK_GET_BOOK_DETAIL = BASE_URL + "book/getBookDetail.json";
    public final static String BOOK_GET_BOOK_DETAIL_TEST = BASE_URL + "book/getTestBookDetail.json";
    public final static String BOOK_GET_QUESTION_DETAIL = BASE_URL + "book/getQuestionsDetail.json";
    public final static String BOOK_GET_COLLECTION_ITEM = BASE_URL + "book/getCollectItems.json";

    // story URLs
    public final static String STORY_GET_CATEGORYLIST = BASE_URL + "story/getStoryCategoryList.json";
    public final static String STORY_GET_STORYLIST = BASE_URL + "story/getStoryList.json";
    public final static String STORY_GET_LIST = BASE_URL + "story/getList.json";
    public final static String STORY_GET_COLLECTION_ITEM = BASE_URL + "story/getCollectItems.json";
    public final static String STORY_GET_COLLECTION = BASE_URL + "story/getCollectList.json";

    // story search URLs
    public final static String STORY_SEARCH = BASE_URL + "story/search.json";


    /**
     * ****************************************************************************************************************************************************
     * ****************************************************************************************************************************************************
     * ****************************************************************************************************************************************************
     * Book
     */

    public final static String CATEGORY_GET_LIST = BASE_URL + "category/getList.json";


    // book search URLs
    public final static String SEARCH_BOOK = BASE_URL + "book/search.json";

    public final static String POPULAR_BOOK = BASE_URL + "popular/books.json";

    public final static String USER_GET_RECENTLY_READ_LIST = BASE_URL + "user/getRecentlyReadList.json";

    //READING URLs
    public final static String READING_COMMIT = BASE_URL + "reading/commit.json";
    public final static String READING_COMPLETE = BASE_URL + "reading/complete.json";
    public final static String READING_COMMIT_READ_BOOKS = BASE_URL + "reading/commitReadBookList.json";

    //HABIT URLs
    public final static String HABIT_COMMIT_USER_HABIT = BASE_URL + "habit/commitUserHabit.json";


    //FeedBack URLs
    public final static String FEEDBACK_COMMIT = BASE_URL + "feedback/commit.json";


    /**
     * Sits directly under BASE_URL with no path segment, unlike GETUI_TOKEN_POST, which uses
     * device/addDeviceInfo.json.
     */
    public final static String DEVICE_ADD_DEVICE_INFO = BASE_URL + "addDeviceInfo.json";

    // honor
    public final static String HONOR_GET_MEDAL_LIST = BASE_URL + "honor/getMedalList.json";
    public final static String HONOR_POST_HONOR = BASE_URL + "honor/postHonor.json";

    /**
     * 用户首选项
     */
    public final static String SETTING_ADD_USER_SETTING = BASE_URL + "setting/addUserSetting.json";
    public final static String SETTING_UPDATE_USER_SETTING = BASE_URL + "setting/updateUserSetting.json";
    public final static String SETTING_GET_USER_SETTING = BASE_URL + "setting/getUserSetting.json";

    /**
     * Builders append values as given, without URL encoding; only the two keyword search builders
     * encode. For example, clientSecretText "abc" gives AUTH_GET_USER_AUTH_TOKEN +
     * "?clientSecretText=abc".
     */
    public static String buildGetUserAuthTokenUrl(String clientSecretText) {
        return AUTH_GET_USER_AUTH_TOKEN + "?clientSecretText=" + clientSecretText;
    }


    public static String buildGetUserSequenceUrl(String clientSecretText) {
        // The value from KaDaApplication.getIMEI() is sent as androidId, ahead of the client
        // secret.
        return REGISTER_GET_USER_SEQUENCE + "?androidId=" + KaDaApplication.getIMEI() + "&clientSecretText=" + clientSecretText;
    }

    public static String buildGetSmsCode(String phoneNumber, String intent) {
        return SMS_CODE + "?phoneNumber=" + phoneNumber + "&intent=" + intent;
    }

    public static String buildGetUserIsExists(String loginName) {
        return USER_EXISTS + "?loginName=" + loginName;
    }


    /**
     * userSequence is appended only when it is non-null and non-empty; for null or an empty string
     * the URL carries just loginName and password.
     */
    public static String buildGetUserRegister(String loginName, String password, String userSequence) {
        if (userSequence == null || userSequence.length() == 0) {
            return USER_REGISTER + "?loginName=" + loginName + "&password=" + password;
        } else {
            return USER_REGISTER + "?loginName=" + loginName + "&password=" + password + "&userSequence=" + userSequence;
        }
    }

    public static String buildUserLogin(String loginName, String password) {
        return USER_LOGIN + "?loginName=" + loginName + "&password=" + password;
    }

    public static String buildUserLogout(String loginName) {
        return USER_LOGOUT + "?loginName=" + loginName;
    }

    public static String buildCheckSmsCode(String phoneNumber, String intent, String code) {
        return USER_CHECK + "?phoneNumber=" + phoneNumber + "&intent=" + intent + "&code=" + code;
    }

    public static String buildResetPassword(String loginName, String password) {
        return USER_RESET_PASSWORD + "?loginName=" + loginName + "&password=" + password;
    }


    /**
     * int parameters are appended in decimal by string concatenation, so kind 3 gives "?kind=3".
     */
    public static final String buildGetRecommendList(int kind) {
        String url = RECOMMEND_GET_RECOMMEND_LIST;
        url += "?";
        url += "kind=";
        url += kind;
        return url;
    }

    /**
     * KaDaApplication.isTest selects the test detail endpoint, and both branches add the same
     * bookId parameter. For example, outside test mode bookId 42 gives BASE_URL +
     * "book/getBookDetail.json?bookId=42".
     */
    public static String buildGetBookDetailUrl(int bookId) {
        String url = "";
        if (KaDaApplication.isTest) {
            url = BOOK_GET_BOOK_DETAIL_TEST;
            url += "?";
            url += "bookId=";
            url += bookId;
        } else {
            url = BOOK_GET_BOOK_DETAIL;
            url += "?";
            url += "bookId=";
            url += bookId;
        }
        return url;
    }

    public static String buildGetQuestionDetailUrl(int bookId) {
        String url = BOOK_GET_QUESTION_DETAIL;
        url += "?";
        url += "bookId=";
        url += bookId;
        return url;
    }

    /**
     * pagingSize is written before pagingNumber, so (2, 10) gives "?pagingSize=10&pagingNumber=2".
     */
    public static String buildGetBookListUrl(int pagingNumber, int pagingSize) {
        String url = BOOK_GET_BOOKLIST;
        url += "?";
        url += "pagingSize=";
        url += pagingSize;
        url += "&";
        url += "pagingNumber=";
        url += pagingNumber;
        return url;
    }

    public static String buildGetBookListUrl(int pagingNumber, int pagingSize, String ageType) {
        String url = BOOK_GET_BOOKLIST;
        url += "?";
        url += "pagingSize=";
        url += pagingSize;
        url += "&";
        url += "pagingNumber=";
        url += pagingNumber;
        // The 所有年龄 (all ages) label means no age filter. limitAge is added for any other value,
        // including null, which string concatenation appends as the text "null".
        if (!"所有年龄".equals(ageType)) {
            url += "&";
            url += "limitAge=";
            url += ageType;
        }
        return url;
    }

    /**
     * Requests the book list by sourceId alone, with no paging, from the same endpoint as the
     * paged overloads.
     */
    public static String buildGetBookListUrl(int bookId) {
        String url = BOOK_GET_BOOKLIST;
        url += "?";
        url += "sourceId=";
        url += bookId;
        return url;
    }

    /**
     * In test mode the test book-list endpoint is used and ageType is ignored. Otherwise limitAge
     * is added unless ageType is the 所有年龄 label. For example, outside test mode (5, 1, 20, "3-6")
     * gives "?pagingSize=20&pagingNumber=1&categoryId=5&limitAge=3-6".
     */
    public static String buildGetBookListByCategoryUrl(int categoryId, int pagingNumber, int pagingSize, String ageType) {
        String url;
        if (KaDaApplication.isTest) {
            url = BOOK_GET_BOOKLIST_TEST;
            url += "?";
            url += "pagingSize=";
            url += pagingSize;
            url += "&";
            url += "pagingNumber=";
            url += pagingNumber;
            url += "&";
            url += "categoryId=";
            url += categoryId;
        } else {
            url = BOOK_GET_BOOKLIST;

            if ("所有年龄".equals(ageType)) {
                url += "?";
                url += "pagingSize=";
                url += pagingSize;
                url += "&";
                url += "pagingNumber=";
                url += pagingNumber;
                url += "&";
                url += "categoryId=";
                url += categoryId;
            } else {
                url += "?";
                url += "pagingSize=";
                url += pagingSize;
                url += "&";
                url += "pagingNumber=";
                url += pagingNumber;
                url += "&";
                url += "categoryId=";
                url += categoryId;
                url += "&";
                url += "limitAge=";
                url += ageType;
            }
        }
        return url;
    }

    /**
     * Uses the same collectId parameter as buildGetCollectionItemById, but against the book
     * collection endpoint instead of the story one.
     */
    public static String buildGetBookCollectionItemById(int collectionId) {
        String url = BOOK_GET_COLLECTION_ITEM;
        url += "?";
        url += "collectId=";
        url += collectionId;
        return url;
    }

    /**
     * Story list by category. The parameter order differs from the query order, which puts
     * pagingSize first.
     */
    public static String buildGetStoryList(int pagingNumber, int pagingSize, int categoryId) {
        String url = STORY_GET_STORYLIST;
        url += "?";
        url += "pagingSize=";
        url += pagingSize;
        url += "&";
        url += "pagingNumber=";
        url += pagingNumber;
        url += "&";
        url += "categoryId=";
        url += categoryId;
        return url;
    }

    /**
     * Takes a long id, unlike the int ids elsewhere, and sends only storyId.
     */
    public static String buildGetStoryListByStoryId(long storyId) {
        String url = STORY_GET_STORYLIST;
        url += "?";
        url += "storyId=";
        url += storyId;
        return url;
    }

    /**
     * Paged story list by category from the getList endpoint, unlike buildGetStoryList, which uses
     * getStoryList.
     */
    public static String buildGetList(int pagingNumber, int pagingSize, int categoryId) {
        String url = STORY_GET_LIST;
        url += "?";
        url += "pagingSize=";
        url += pagingSize;
        url += "&";
        url += "pagingNumber=";
        url += pagingNumber;
        url += "&";
        url += "categoryId=";
        url += categoryId;
        return url;
    }

    /**
     * Same as the three-argument form, with limitAge appended unless ageType is the 所有年龄 label.
     */
    public static String buildGetList(int pagingNumber, int pagingSize, int categoryId, String ageType) {
        String url = STORY_GET_LIST;
        if ("所有年龄".equals(ageType)) {

            url += "?";
            url += "pagingSize=";
            url += pagingSize;
            url += "&";
            url += "pagingNumber=";
            url += pagingNumber;
            url += "&";
            url += "categoryId=";
            url += categoryId;
        } else {

            url += "?";
            url += "pagingSize=";
            url += pagingSize;
            url += "&";
            url += "pagingNumber=";
            url += pagingNumber;
            url += "&";
            url += "categoryId=";
            url += categoryId;
            url += "&";
            url += "limitAge=";
            url += ageType;
        }
        return url;
    }

    public static String buildGetList(int pagingNumber, int pagingSize) {
        String url = STORY_GET_LIST;
        url += "?";
        url += "pagingSize=";
        url += pagingSize;
        url += "&";
        url += "pagingNumber=";
        url += pagingNumber;
        return url;
    }

    /**
     * Story list without a category; as with the book list, the 所有年龄 label drops the limitAge
     * filter.
     */
    public static String buildGetList(int pagingNumber, int pagingSize, String ageType) {
        String url = STORY_GET_LIST;
        if ("所有年龄".equals(ageType)) {

            url += "?";
            url += "pagingSize=";
            url += pagingSize;
            url += "&";
            url += "pagingNumber=";
            url += pagingNumber;
        } else {
            url += "?";
            url += "pagingSize=";
            url += pagingSize;
            url += "&";
            url += "pagingNumber=";
            url += pagingNumber;
            url += "&";
            url += "limitAge=";
            url += ageType;
        }
        return url;
    }

    /**
     * Looks up stories by sourceId alone, in the same way as buildGetBookListUrl(int).
     */
    public static String buildGetList(int sourceId) {
        String url = STORY_GET_LIST;
        url += "?";
        url += "sourceId=";
        url += sourceId;
        return url;
    }

    public static String buildGetCollectionItemById(int collectionId) {
        String url = STORY_GET_COLLECTION_ITEM;
        url += "?";
        url += "collectId=";
        url += collectionId;
        return url;
    }

    /**
     * collectIds goes into the query as one string, so the caller must format a list of ids
     * itself; nothing here joins or encodes it.
     */
    public static String buildGetCollection(String collectIds) {
        String url = STORY_GET_COLLECTION;
        url += "?";
        url += "collectIds=";
        url += collectIds;
        return url;
    }


    /**
     * Keywords are URL-encoded as UTF-8 before being appended. The page number is sent as start
     * and the page size as rows, so ("cat", 0, 10) gives "?keyWords=cat&start=0&rows=10".
     */
    public static String buildSearchStoryListByKeyWordsUrl(String keywords, int pagingNumber, int pagingSize) {
        String url = STORY_SEARCH;
        url += "?";
        url += "keyWords=";
        url += UrlEncodingHelper.encode(keywords, "UTF-8");
        url += "&";
        url += "start=";
        url += pagingNumber;
        url += "&";
        url += "rows=";
        url += pagingSize;
        return url;
    }

    /**
     * Book search, with the same keyword encoding and the same start/rows mapping as the story
     * search.
     */
    public static String buildGetSearchListByKeyWordsUrl(String keywords, int pagingNumber, int pagingSize) {
        String url = SEARCH_BOOK;
        url += "?";
        url += "keyWords=";
        url += UrlEncodingHelper.encode(keywords, "UTF-8");
        url += "&";
        url += "start=";
        url += pagingNumber;
        url += "&";
        url += "rows=";
        url += pagingSize;
        return url;
    }

    /**
     * Unlike the other paged builders, this one writes pagingNumber before pagingSize.
     */
    public static String bulidGetPopularBookUrl(int pagingNumber, int pagingSize) {
        String url = POPULAR_BOOK;
        url += "?";
        url += "pagingNumber=";
        url += pagingNumber;
        url += "&";
        url += "pagingSize=";
        url += pagingSize;
        return url;
    }

    public static String buildGetRecentlyReadListUrl(int pagingNumber, int pagingSize) {
        String url = USER_GET_RECENTLY_READ_LIST;
        url += "?";
        url += "pagingSize=";
        url += pagingSize;
        url += "&";
        url += "pagingNumber=";
        url += pagingNumber;

        return url;
    }

    /**
     * Reports a finished book to READING_COMPLETE by its bookId.
     */
    public static String buildReadingCompleteUrl(int bookId) {
        String url = READING_COMPLETE;
        url += "?";
        url += "bookId=";
        url += bookId;
        return url;
    }

    /**
     * Takes its arguments as (pagingSize, pagingNumber), the reverse of
     * buildGetRecentlyReadListUrl, yet both produce the same URL for the same values.
     */
    public static String buildGetRecentReadBooksUrl(int pagingSize, int pagingNumber) {
        String url = USER_GET_RECENTLY_READ_LIST;
        url += "?";
        url += "pagingSize=";
        url += pagingSize;
        url += "&";
        url += "pagingNumber=";
        url += pagingNumber;
        return url;
    }
}
