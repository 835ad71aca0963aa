/*
 * Extends BookInfo with a book's sound URL, its page width and height as strings, and a list of
 * PageInfo entries. Each PageInfo describes one page's image, text, audio and stop values.
 * PageInfo can also derive a size-specific image URL by inserting a suffix before the file
 * extension.
 */
package com.caldevio.core.model;

import java.util.List;

public class BookDetailInfo extends BookInfo {

    private String soundUrl;
    /**
     * Width and height are stored as strings, and nothing in this class converts them to numbers.
     */
    private String width;
    private String height;
    private List<PageInfo> pages;

    public String getSoundUrl() {
        return soundUrl;
    }

    public void setSoundUrl(String soundUrl) {
        this.soundUrl = soundUrl;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public List<PageInfo> getPages() {
        return pages;
    }

    public void setPages(List<PageInfo> pages) {
        this.pages = pages;
    }

    public static class PageInfo {
        private int pageIndex;
        private String imgUrl;
        private String pageSoundUrl;
        private String text;
        /**
         * soundBegin and soundEnd are kept as unparsed strings, unlike the int stop fields below.
         */
        private String soundBegin;
        private String soundEnd;
        private int beforeStop;
        private int endStop;

        public String getPageSoundUrl() {
            return pageSoundUrl;
        }

        public void setPageSoundUrl(String pageSoundUrl) {
            this.pageSoundUrl = pageSoundUrl;
        }

        public String getImgUrl() {
            return imgUrl;
        }

        public void setImgUrl(String imgUrl) {
            this.imgUrl = imgUrl;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getSoundBegin() {
            return soundBegin;
        }

        public void setSoundBegin(String soundBegin) {
            this.soundBegin = soundBegin;
        }

        public String getSoundEnd() {
            return soundEnd;
        }

        public void setSoundEnd(String soundEnd) {
            this.soundEnd = soundEnd;
        }

        public int getBeforeStop() {
            return beforeStop;
        }

        public void setBeforeStop(int beforeStop) {
            this.beforeStop = beforeStop;
        }

        public int getEndStop() {
            return endStop;
        }

        public void setEndStop(int endStop) {
            this.endStop = endStop;
        }

        public int getPageIndex() {
            return pageIndex;
        }

        public void setPageIndex(int pageIndex) {
            this.pageIndex = pageIndex;
        }

        /**
         * Splits imgUrl at its last dot and inserts a size suffix before it. For example,
         * 'a/p1.jpg' becomes 'a/p1_px_1024x768.jpg' when the flag is true and
         * 'a/p1_px_640x480.jpg' otherwise. A URL without a dot, or an empty one, is returned
         * unchanged.
         */
        public String getImgUrl(boolean is1024_768) {
            String strImgUrl = imgUrl;

            if (imgUrl.length() > 0) {
                int nLastDotPos = imgUrl.lastIndexOf(".");
                // The split uses the last dot anywhere in the string. So 'cdn.x/p1', which has no
                // extension, still splits there and gives 'cdn_px_640x480.x/p1'.
                if (nLastDotPos > -1 && nLastDotPos < imgUrl.length()) {
                    String tmpUrl = "";
                    if (is1024_768) {
                        String strUrlHead = imgUrl.substring(0, nLastDotPos);
                        strUrlHead += "_px_1024x768";
                        tmpUrl = imgUrl.substring(nLastDotPos + 1);
                        strImgUrl = strUrlHead + "." + tmpUrl;
                    } else {
                        String strUrlHead = imgUrl.substring(0, nLastDotPos);
                        strUrlHead += "_px_640x480";
                        tmpUrl = imgUrl.substring(nLastDotPos + 1);
                        strImgUrl = strUrlHead + "." + tmpUrl;
                    }
                }
            }
            return strImgUrl;
        }

        /**
         * Returns imgUrl as stored with no suffix added, unlike getImgUrl(false).
         */
        public String getImgUrl640x480() {
            return imgUrl;
        }
    }
}
