/*
 * Carries book detail and book list results on the bus, with success computed as in AbsDTO; both
 * list classes replace missing lists with empty ones.
 */
package com.belsalin.rest.delivery;

import com.belsalin.rest.response.BookResponse;
import com.belsalin.rest.response.BooksResponse;

import java.util.ArrayList;

public class BookDTO {
	public static class Detail extends AbsDTO {
		public BookResponse response;

		public Detail(int status) {
			super(status);
		}

		public Detail(int status, BookResponse response) {
			super(status, response);
			this.response = response;
		}
	}

	public static class List extends AbsDTO {
		public BooksResponse response;

		public List(int status) {
			super(status);
		}

		public List(int status, BooksResponse response) {
			super(status, response);
			this.response = response;
			// Null lists become empty so subscribers can iterate books and expires without null
			// checks; a null response itself stays null.
			if( this.response != null && this.response.books == null ) {
				this.response.books = new ArrayList<>();
			}

			if( this.response != null && this.response.expires == null ) {
				this.response.expires = new ArrayList<>();
			}
		}
	}

	public static class SampleList extends AbsDTO {
		public BooksResponse response;

		public SampleList(int status) {
			super(status);
		}

		public SampleList(int status, BooksResponse response) {
			super(status, response);
			this.response = response;
			// Only books is filled in here, and expires is left as received.
			if( this.response != null && this.response.books == null ) {
				this.response.books = new ArrayList<>();
			}
		}
	}
}
