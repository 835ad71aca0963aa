/*
 * Groups a user's profile, reading statistics and listening statistics in three nested holders.
 * `clone` deep-copies each part through that part's own `clone`, and `createUserDetail` builds a
 * detail with all three parts empty.
 */
package com.caldevio.core.model;

public class UserDetail {
    private UserInfo userInfo;
    private ReadInfo readInfo;
    private ListenInfo listenInfo;


    public UserInfo getUserInfo() {
        return userInfo;
    }
    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }
    public ReadInfo getReadInfo() {
        return readInfo;
    }
    public void setReadInfo(ReadInfo readInfo) {
        this.readInfo = readInfo;
    }
    public ListenInfo getListenInfo() {
        return listenInfo;
    }
    public void setListenInfo(ListenInfo listenInfo) {
        this.listenInfo = listenInfo;
    }

    /**
     * Overrides `Object.clone` publicly without calling `super.clone`, so it neither needs
     * `Cloneable` nor throws `CloneNotSupportedException`. `userInfo` and `readInfo` must be
     * non-null, or it throws `NullPointerException`. A null `listenInfo` is allowed and stays null
     * in the copy.
     */
    @Override
    public UserDetail clone() {
        UserDetail userDetail = new UserDetail();
        userDetail.setUserInfo(userInfo.clone());
        userDetail.setReadInfo(readInfo.clone());
        if (listenInfo != null) {
            userDetail.setListenInfo(listenInfo.clone());
        }
        return userDetail;
    }

    /**
     * Instance method that ignores this object's state and returns a new detail with empty,
     * non-null parts, so that detail can be cloned without the null checks `clone` needs.
     */
    public UserDetail createUserDetail() {
        UserDetail userDetail = new UserDetail();
        userDetail.setUserInfo(new UserInfo());
        userDetail.setReadInfo(new ReadInfo());
        userDetail.setListenInfo(new ListenInfo());
        return userDetail;
    }
    /**
     * Profile fields are plain strings copied as is; `clone` copies every field.
     */
    public static class UserInfo {
        private String userId;
        private String nick;
        private String gender;
        private String headUrl;
        private String birthday;
        private int correctQuestionNum;
        public String getUserId() {
            return userId;
        }
        public void setUserId(String userId) {
            this.userId = userId;
        }
        public String getNick() {
            return nick;
        }
        public void setNick(String nick) {
            this.nick = nick;
        }
        public String getGender() {
            return gender;
        }
        public void setGender(String gender) {
            this.gender = gender;
        }
        public String getHeadUrl() {
            return headUrl;
        }
        public void setHeadUrl(String headUrl) {
            this.headUrl = headUrl;
        }
        public String getBirthday() {
            return birthday;
        }
        public void setBirthday(String birthday) {
            this.birthday = birthday;
        }
        public int getCorrectQuestionNum() {
            return correctQuestionNum;
        }
        public void setCorrectQuestionNum(int correctQuestionNum) {
            this.correctQuestionNum = correctQuestionNum;
        }
        /**
         * Copies field by field. The strings are immutable, so sharing the references still yields
         * an independent copy.
         */
        public UserInfo clone() {
            UserInfo userInfo = new UserInfo();
            userInfo.setUserId(getUserId());
            userInfo.setNick(getNick());
            userInfo.setGender(getGender());
            userInfo.setHeadUrl(getHeadUrl());
            userInfo.setBirthday(getBirthday());
            userInfo.setCorrectQuestionNum(getCorrectQuestionNum());
            return userInfo;
        }
    }
    /**
     * Reading counters; `readTimes` is a `long`, unlike the other counters.
     */
    public static class ReadInfo {
        private int readNumber;
        private long readTimes;
        private int honorNumber;
        private int ranking;
        private int allRanking;
        public int getReadNumber() {
            return readNumber;
        }
        public void setReadNumber(int readNumber) {
            this.readNumber = readNumber;
        }
        public long getReadTimes() {
            return readTimes;
        }
        public void setReadTimes(long readTimes) {
            this.readTimes = readTimes;
        }
        public int getHonorNumber() {
            return honorNumber;
        }
        public void setHonorNumber(int honorNumber) {
            this.honorNumber = honorNumber;
        }
        public int getRanking() {
            return ranking;
        }
        public void setRanking(int ranking) {
            this.ranking = ranking;
        }
        public int getAllRanking() {
            return allRanking;
        }
        public void setAllRanking(int allRanking) {
            this.allRanking = allRanking;
        }
        /**
         * Copies all five counters into a new instance.
         */
        public ReadInfo clone() {
            ReadInfo readInfo = new ReadInfo();
            readInfo.setReadNumber(getReadNumber());
            readInfo.setReadTimes(getReadTimes());
            readInfo.setHonorNumber(getHonorNumber());
            readInfo.setRanking(getRanking());
            readInfo.setAllRanking(getAllRanking());
            return readInfo;
        }
    }
    /**
     * Listening counters; this is the only part `UserDetail.clone` allows to be null.
     */
    public static class ListenInfo {
        private int listenNumber;
        private long listenTimes;
        public int getListenNumber() {
            return listenNumber;
        }
        public void setListenNumber(int listenNumber) {
            this.listenNumber = listenNumber;
        }
        public long getListenTimes() {
            return listenTimes;
        }
        public void setListenTimes(long listenTimes) {
            this.listenTimes = listenTimes;
        }
        public ListenInfo clone() {
            ListenInfo listenInfo = new ListenInfo();
            listenInfo.setListenNumber(getListenNumber());
            listenInfo.setListenTimes(getListenTimes());
            return listenInfo;
        }
    }
}
