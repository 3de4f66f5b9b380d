/*
 * Groups small geometry holders: a position with scale factors, a size, a point, an offset, and
 * bounds whose position is whole pixels while width and height are floats.
 */
package com.taldaro.viewer.event;

public class ViewerData {

	/**
	 * x and y are ints, while scaleX and scaleY are floats.
	 */
	public static class Region2 {
		public int x;
		public int y;
		public float scaleX;
		public float scaleY;

		public Region2(int x, int y, float scaleX, float scaleY) {
			this.x = x;
			this.y = y;
			this.scaleX = scaleX;
			this.scaleY = scaleY;
		}
	}

	public static class Size {
		public int width;
		public int height;

		public Size(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}

	public static class Point2 {
		public int x;
		public int y;

		public Point2(int x, int y, float y1, float y2) {
			this.x = x;
			this.y = y;
		}
	}

	public static class Offset {
		public int dx;
		public int dy;

		public Offset(int dx, int dy) {
			this.dx = dx;
			this.dy = dy;
		}
	}

	public static class Bounds {
		public int x;
		public int y;
		public float width;
		public float height;

		public Bounds(int x, int y, float width, float height) {
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;

		}
	}
}
