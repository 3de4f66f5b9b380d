/*
 * Pairs a page index with a visibility flag in one entry.
 */
package com.taldaro.viewer.event;

public class ViewerSnapshot {

	public static class SnapshotEntry {
		public int page;
		public boolean visible;

		public SnapshotEntry(int index, boolean isVisible) {
			page = index;
			visible = isVisible;
		}
	}
}
