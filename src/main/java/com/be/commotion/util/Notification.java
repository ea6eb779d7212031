package com.be.commotion.util;

import java.text.DateFormat;
import java.util.Date;

/**
 * A push message stored for a station (see Settings.getNotifications), shown as one row of the
 * notification list: the message, then the date it arrived.
 */
public class Notification {

	private long mId;
	private Date mDate;
	private String mMessage;

	public void setId(long id) {
		mId = id;
	}

	public void setDate(Date date) {
		mDate = date;
	}

	public void setMessage(String message) {
		mMessage = message;
	}

	public String getMessage() {
		return mMessage;
	}

	/**
	 * @return The arrival date and time in the device's locale, e.g. "Mar 4, 2016 7:30 PM"
	 */
	public String getSubText() {
		return mDate == null ? "" : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(mDate);
	}
}
