/*
 * Plain sentence record with its book id, sound URL and timing.
 */
package com.belsalin.rest.response.dao;

public class Sentence {
	public int sidx;
	public String bid;
	public String sentence;
	public String sound_url;
	public long reg_time;
	public long duration;
}
