package com.pelvinia.model;

/**
 * One forum question as read from the store. The asking time stamp is kept as the stored text
 * (seconds) and the date-time as the text shown for it.
 */
public class QuestionInfo {
    private String questionId;
    private String questionTxt;
    private String qstnAskedUserId;
    private String qstnAskedUserName;
    /**
     * The seconds are kept as text, so convert them to a number before comparing. As text, "999"
     * sorts after "1000".
     */
    private String askingTimeStamp;
    /**
     * This is display text only. askingTimeStamp is the value to compute times from.
     */
    private String qstnAskingDateTime;

    /**
     * Every field starts null and is filled through the setters.
     */
    public QuestionInfo() {
    }

    /**
     * Only the asker is known, as when a user's details are shown from an answer.
     */
    public QuestionInfo(String userId, String userName) {
        // The question id, text and times stay null in this form.
        this.qstnAskedUserId = userId;
        this.qstnAskedUserName = userName;
    }

    public String getQuestionId() {
        return questionId;
    }

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    public String getQuestionTxt() {
        return questionTxt;
    }

    public void setQuestionTxt(String questionTxt) {
        this.questionTxt = questionTxt;
    }

    public String getQstnAskedUserId() {
        return qstnAskedUserId;
    }

    public void setQstnAskedUserId(String qstnAskedUserId) {
        this.qstnAskedUserId = qstnAskedUserId;
    }

    public String getQstnAskedUserName() {
        return qstnAskedUserName;
    }

    public void setQstnAskedUserName(String qstnAskedUserName) {
        this.qstnAskedUserName = qstnAskedUserName;
    }

    public String getAskingTimeStamp() {
        return askingTimeStamp;
    }

    public void setAskingTimeStamp(String askingTimeStamp) {
        this.askingTimeStamp = askingTimeStamp;
    }

    public String getQstnAskingDateTime() {
        return qstnAskingDateTime;
    }

    public void setQstnAskingDateTime(String qstnAskingDateTime) {
        this.qstnAskingDateTime = qstnAskingDateTime;
    }
}
