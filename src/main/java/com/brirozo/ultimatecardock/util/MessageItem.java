package com.brirozo.ultimatecardock.util;

/**
 * One queued message. The source and the sender's name are read under two names each:
 * packageName and type, contactName and label.
 */
public class MessageItem {
    public String packageName;
    public String type;
    public String contactName;
    public String label;
    public String message;
    public String number;
    public long time;
    public int replyId;

    /**
     * type starts as a copy of packageName and label as a copy of contactName; later assigning one
     * field leaves its twin unchanged.
     */
    public MessageItem(String packageName, String contactName, String message, String number, long time, int replyId) {
        this.packageName = packageName;
        this.type = packageName;
        this.contactName = contactName;
        this.label = contactName;
        this.message = message;
        this.number = number;
        this.time = time;
        this.replyId = replyId;
    }
}
