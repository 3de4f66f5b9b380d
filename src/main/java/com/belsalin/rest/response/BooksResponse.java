/*
 * Reply listing books, with a separate list and count for expired books.
 */
package com.belsalin.rest.response;

import com.belsalin.rest.response.dao.Book;

import java.util.ArrayList;

public class BooksResponse extends BaseResponse {
    public int totalCount;
    public int expireCount;
    public ArrayList<Book> books;
    public ArrayList<Book> expires;
}
