/*
 * Immutable value object for one local notification to schedule. The constructor sets every field
 * once, no setter changes them afterwards, and no value is range-checked or null-checked.
 */
package com.misarel.happyfish.notification;

/**
 * One local notification to schedule: title, text, delay in seconds, seq num and the user id.
 */
public class LocalNotification {
	private String title;
	private String content;
	private int second;
	private int seqNum;
	private String userId;

	public LocalNotification(String title, String content, int second, int seqNum, String userId) {
		this.title = title;
		this.content = content;
		this.second = second;
		this.seqNum = seqNum;
		this.userId = userId;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public int getSecond() {
		return second;
	}

	public int getSeqNum() {
		return seqNum;
	}

	public String getUserId() {
		return userId;
	}
}
