/*
 * User reply: access key, User, and totals for time, books and words.
 */
package com.belsalin.rest.response;

import com.belsalin.rest.response.dao.User;

public class UserResponse extends AbsResponse {
    public String accessKey;
    public User user;
    public int totaltime;
    public int totalbook;
    public int totalword;
}
