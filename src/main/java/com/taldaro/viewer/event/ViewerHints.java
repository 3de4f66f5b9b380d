/*
 * Declares field-less hint events for configuration change, minimize-button visibility, pause and
 * back clicks. It also has one entry pairing a message with an integer priority.
 */
package com.taldaro.viewer.event;

public class ViewerHints {

	public static class ConfigurationChanged {
	}

	public static class ReadMinimizeButtonVisible {
	}

	public static class ReadMinimizeButtonGone {
	}

	public static class PauseHint {
	}

	public static class HintG {
	}

	public static class BackClicked {
	}

	public static class HintEntry {
		public String text;
		public int priority;

		public HintEntry(String message, int level) {
			text = message;
			priority = level;
		}
	}
}
