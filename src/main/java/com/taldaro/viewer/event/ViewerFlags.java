/*
 * Holds an integer pair, a boolean flag and a field-less marker.
 */
package com.taldaro.viewer.event;

public class ViewerFlags {

	public static class IntPair {
		public int first;
		public int second;

		/**
		 * PageReadAnalyzer reads second as the page number and first == 2 as two-page mode,
		 * whatever the parameter names say.
		 */
		public IntPair(int page, int way) {
			first = page;
			second = way;
		}
	}

	public static class BoolFlag {
		public boolean enabled;

		public BoolFlag(boolean enable) {
			enabled = enable;
		}
	}

	public static class FlagNone {
	}
}
