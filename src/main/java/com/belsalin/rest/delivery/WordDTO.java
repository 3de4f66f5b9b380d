/*
 * Carries word operation results on the bus, all built on AbsDTO's success rule. Added, Words and
 * Sentences keep their parsed responses, while Deleted, Memorize and Forgot keep only the id of
 * the word the request concerned.
 */
package com.belsalin.rest.delivery;

import com.belsalin.rest.response.BaseResponse;
import com.belsalin.rest.response.WordResponse;
import com.belsalin.rest.response.WordSentenceResponse;
import com.belsalin.rest.response.WordsResponse;

public class WordDTO {

	public static class Added extends AbsDTO {
		public WordResponse response;

		public Added(int status) {
			super(status);
		}

		public Added(int status, WordResponse response) {
			super(status, response);
			this.response = response;
		}
	}

	public static class Words extends AbsDTO {
		public WordsResponse response;

		public Words(int status) {
			super(status);
		}

		public Words(int status, WordsResponse response) {
			super(status, response);
			this.response = response;
		}
	}

	public static class Sentences extends AbsDTO {
		public WordSentenceResponse response;

		public Sentences(int status) {
			super(status);
		}

		public Sentences(int status, WordSentenceResponse response) {
			super(status, response);
			this.response = response;
		}
	}

	public static class Deleted extends AbsDTO {
		public int wordId;

		public Deleted(int status) {
			super(status);
		}

		/**
		 * The word id tells subscribers which word the result is about, since the BaseResponse is
		 * not stored; the status-only constructor leaves it at 0.
		 */
		public Deleted(int status, BaseResponse response, int wordId) {
			super(status, response);
			this.wordId = wordId;
		}
	}

	public static class Memorize extends AbsDTO {
		public int wordId;

		public Memorize(int status) {
			super(status);
		}

		/**
		 * Same shape as Deleted: wordId is set only by this constructor, and the response only
		 * decides success.
		 */
		public Memorize(int status, BaseResponse response, int wordId) {
			super(status, response);
			this.wordId = wordId;
		}
	}

	public static class Forgot extends AbsDTO {
		public int wordId;

		public Forgot(int status) {
			super(status);
		}

		public Forgot(int status, BaseResponse response, int wordId) {
			super(status, response);
			this.wordId = wordId;
		}
	}

}
