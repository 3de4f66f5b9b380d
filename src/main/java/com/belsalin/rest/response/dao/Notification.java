/*
 * Plain notification record: message, cover image, related book id, link and two times.
 */
package com.belsalin.rest.response.dao;

public class Notification {
	public int id;
	public String cover_img;
	public String message;
	public int type;
	public long reg_time;
	public String bid;
	public long reg_time_portal;
	public String link;
}
