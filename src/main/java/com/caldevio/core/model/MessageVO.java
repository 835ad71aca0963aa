package com.caldevio.core.model;

/**
 * Comment and message counts of the parent channel (media/getCommentCount.json).
 */
public class MessageVO {
    private int commentCount;
    private int messageCount;

    public int getCommentCount() {
        return commentCount;
    }

    public int getMessageCount() {
        return messageCount;
    }
}
