package com.taldaro.viewer.event;

public class ViewerHints {

	public static class HintB {
	}

	public static class HintD {
	}

	public static class HintE {
	}

	public static class HintC {
	}

	public static class HintG {
	}

	public static class HintA {
	}

	/**
	 * A hint message with an integer priority taken from level.
	 */
	public static class HintEntry {
		public String text;
		public int priority;

		public HintEntry(String message, int level) {
			text = message;
			priority = level;
		}
	}
}
