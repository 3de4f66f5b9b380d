/*
 * Reply carrying a single Word.
 */
package com.belsalin.rest.response;

import com.belsalin.rest.response.dao.Word;

public class WordResponse extends BaseResponse {
    public Word word;
}
