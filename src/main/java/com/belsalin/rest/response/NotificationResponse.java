/*
 * Reply carrying a list of notifications and a total count.
 */
package com.belsalin.rest.response;

import com.belsalin.rest.response.dao.Notification;

import java.util.ArrayList;

public class NotificationResponse extends AbsResponse {
	public int totalCount;
	public ArrayList<Notification> notifications;
}
