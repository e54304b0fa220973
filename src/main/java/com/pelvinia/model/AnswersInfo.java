/*
 * Holds one forum answer as five text fields with getters and setters. There is no constructor
 * besides the default, so every field is null until its setter runs. Readers must allow for null
 * in any field that the loader did not fill.
 */
package com.pelvinia.model;

/**
 * One answer to a forum question; the answer id is its document id.
 */
public class AnswersInfo {
    /**
     * Used as the key when deleting the answer.
     */
    private String answerId;
    private String answerText;
    private String answeredUser;
    private String answeredUserId;
    /**
     * Kept as text, not as a parsed time.
     */
    private String answeredDateTime;

    public String getAnswerId() {
        return answerId;
    }

    public void setAnswerId(String answerId) {
        this.answerId = answerId;
    }

    public String getAnswerText() {
        return answerText;
    }

    public void setAnswerText(String answerText) {
        this.answerText = answerText;
    }

    public String getAnsweredUser() {
        return answeredUser;
    }

    public void setAnsweredUser(String answeredUser) {
        this.answeredUser = answeredUser;
    }

    public String getAnsweredUserId() {
        return answeredUserId;
    }

    public void setAnsweredUserId(String answeredUserId) {
        this.answeredUserId = answeredUserId;
    }

    public String getAnsweredDateTime() {
        return answeredDateTime;
    }

    public void setAnsweredDateTime(String answeredDateTime) {
        this.answeredDateTime = answeredDateTime;
    }
}
