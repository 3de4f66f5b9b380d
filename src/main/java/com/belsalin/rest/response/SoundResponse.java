/*
 * Reply carrying a single sound URL string.
 */
package com.belsalin.rest.response;

public class SoundResponse extends BaseResponse {
    public String sound_url;
}
