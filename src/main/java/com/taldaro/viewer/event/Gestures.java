/*
 * Groups gesture payloads: a stroke sample with start and end coordinates plus the path points
 * between them, and three marker classes with no fields.
 */
package com.taldaro.viewer.event;

import com.taldaro.viewer.pen.CanvasStorage;

import java.util.ArrayList;

public class Gestures {

	public static class StrokeSample {
		public int startX;
		public int startY;
		public int endX;
		public int endY;
		public ArrayList<CanvasStorage.PathPoint> points;

		public StrokeSample(int startX, int startY, int endX, int endY, ArrayList<CanvasStorage.PathPoint> points) {
			this.startX = startX;
			this.startY = startY;
			this.endX = endX;
			this.endY = endY;
			// Keeps the caller's list reference itself, so later changes to that list show through
			// here.
			this.points = points;
		}
	}

	public static class PinchGesture {
	}

	public static class PanGesture {
	}

	public static class TapGesture {
	}
}
