/*
 * Base fields shared by server replies: a numeric status code and a message.
 */
package com.belsalin.rest.response;

public abstract class AbsResponse {
    public int code;
    public String message;
}
