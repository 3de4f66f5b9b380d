/*
 * Defines two consecutive action codes and small holders for a title, a name, a scale, an index,
 * an order or a layout state, plus field-less marker classes whose type carries their meaning.
 */
package com.taldaro.viewer.event;

public class ViewerConstants {

	public static final int ACTION_OPEN = 700;
	public static final int ACTION_CLOSE = 701;

	public static class TitleHolder {

		public String title;

		public TitleHolder(String text) {
			title = text;
		}
	}

	public static class NameHolder {

		public String name;

		public NameHolder(String text) {
			name = text;
		}
	}

	public static class ScaleHolder {
		public float scale;

		public ScaleHolder(float scaleValue) {
			scale = scaleValue;
		}
	}

	public static class IndexedName {

		public int index;
		public String name;

		public IndexedName(int indexValue, String nameText) {
			index = indexValue;
			name = nameText;
		}
	}

	public static class IndexHolder {
		public int index;

		public IndexHolder(int value) {
			index = value;
		}
	}

	public static class OrderHolder {
		public int order;

		public OrderHolder(int value) {
			order = value;
		}
	}

	public static class LayoutState {
		public boolean visible;
		public int index;
		public boolean locked;
		public int order;

		/**
		 * This form leaves locked false and order 0.
		 */
		public LayoutState(boolean isVisible, int layoutIndex) {
			visible = isVisible;
			index = layoutIndex;
		}

		/**
		 * Fills all four fields, with sequence stored as order.
		 */
		public LayoutState(boolean isVisible, int layoutIndex, boolean isLocked, int sequence) {
			visible = isVisible;
			index = layoutIndex;
			locked = isLocked;
			order = sequence;
		}
	}

	/**
	 * These markers and those below carry no fields, so any receiver can only tell them apart by
	 * type.
	 */
	public static class MarkerH {
	}

	public static class MarkerL {
	}

	public static class MarkerK {
	}

	public static class MarkerB {
	}

	public static class MarkerA {
	}

	/** Posted when the full-screen video player closes. */
	public static class VideoClosed {
	}
}
