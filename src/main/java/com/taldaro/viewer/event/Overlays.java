/*
 * Holds two field-less overlay markers and a holder for one integer mode.
 */
package com.taldaro.viewer.event;

public class Overlays {

	public static class HighlightOverlay {
	}

	public static class DimOverlay {
	}

	public static class OverlayMode {
		public int mode;

		public OverlayMode(int mode) {
			this.mode = mode;
		}
	}
}
