/*
 * Study progress values: duration, five counters, mdr, latest time and game points.
 */
package com.belsalin.rest.response.dao;

public class Study {
    public int duration;
    public int s1c, s2c, s3c, s4c, s5c;
    public int mdr;
    public long latest_time;
    public int game_point;
}
