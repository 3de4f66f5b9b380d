/*
 * Wraps a single int page index in its own type.
 */
package com.taldaro.viewer.event;

public class PageIndexes {

	public static class PageIndex {
		public int index;

		public PageIndex(int pageIndex) {
			index = pageIndex;
		}
	}
}
