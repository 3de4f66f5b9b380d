/*
 * Holds a zoom level, a page count and a field-less marker.
 */
package com.taldaro.viewer.event;

public class ViewerState {

	public static class ZoomLevel {
		public int level;

		public ZoomLevel(int level) {
			this.level = level;
		}
	}

	public static class PageCount {
		public int count;

		public PageCount(int count) {
			this.count = count;
		}
	}

	public static class EmptyMarker {
	}
}
