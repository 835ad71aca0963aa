package com.caldevio.core.model;

import java.util.List;

/**
 * The questions asked after a book: each has a sound, a question image and option images.
 */
public class QuestionDetailInfo {
    private int bookId;
    private List<QuestionInfo> questions;

    public int getBookId() {
        return bookId;
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
    }

    public List<QuestionInfo> getQuestions() {
        return questions;
    }

    /**
     * One question: its id, sound URL, question image URL and option image URLs.
     */
    public static class QuestionInfo {
        private int questionId;
        private String soundUrl;
        private String question;
        private List<String> options;

        public int getQuestionId() {
            return questionId;
        }

        public String getSoundUrl() {
            return soundUrl;
        }

        public String getQuestion() {
            return question;
        }

        public List<String> getOptions() {
            return options;
        }
    }
}
