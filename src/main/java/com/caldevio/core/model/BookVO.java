package com.caldevio.core.model;

/**
 * One entry of a book list as the server sends it: type 1 carries a book, type 2 a book
 * collection.
 */
public class BookVO {
    private int type;
    private Book book;
    private Collection collection;

    public int getType() {
        return type;
    }

    public Book getBook() {
        return book;
    }

    public Collection getCollection() {
        return collection;
    }

    /**
     * A book, in a list entry or as an item of a book collection.
     */
    public static class Book {
        private int bookId;
        private String name;
        private String coverUrl;
        private String author;
        private int minAge;
        private int maxAge;
        private int extFlag;
        private int direction;
        private int type;
        private String uploadUser;
        private int pageCount;

        public int getBookId() {
            return bookId;
        }

        public String getName() {
            return name;
        }

        public String getCoverUrl() {
            return coverUrl;
        }

        public String getAuthor() {
            return author;
        }

        public int getMinAge() {
            return minAge;
        }

        public int getMaxAge() {
            return maxAge;
        }

        public int getExtFlag() {
            return extFlag;
        }

        public int getDirection() {
            return direction;
        }

        public int getType() {
            return type;
        }

        public String getUploadUser() {
            return uploadUser;
        }

        public int getPageCount() {
            return pageCount;
        }
    }

    /**
     * A book collection as a list entry; its books come from book/getCollectItems.json.
     */
    public static class Collection {
        private int collectId;
        private String name;
        private String coverUrl;
        private int minAge;
        private int maxAge;
        private int extFlag;

        public int getCollectId() {
            return collectId;
        }

        public String getName() {
            return name;
        }

        public String getCoverUrl() {
            return coverUrl;
        }

        public int getMinAge() {
            return minAge;
        }

        public int getMaxAge() {
            return maxAge;
        }

        public int getExtFlag() {
            return extFlag;
        }
    }
}
