/*
 * Defines a base event holding a label and its creation time, and two subclasses: one adds
 * nothing, the other adds a position and an enabled flag. It also defines an annotation and a
 * content reference that do not extend the base.
 */
package com.taldaro.viewer.event;

import com.taldaro.viewer.answer.ExerciseMarker;

public class ViewerEvent {

	public static final int TYPE_NONE = 0;
	public static final int TYPE_PAGE = 1;
	public static final int TYPE_ZOOM = 3;

	public @interface EventType {
	}

	public String label;
	public long timestamp;

	public ViewerEvent(String label) {
		this.label = label;
		// Wall-clock milliseconds at construction, so each subclass instance also records when it
		// was made.
		timestamp = System.currentTimeMillis();
	}

	public static class TextEvent extends ViewerEvent {

		public TextEvent(String label) {
			super(label);
		}
	}

	public static class Annotation {
		public String text;
		public int page;

		public Annotation(String text, int page) {
			this.text = text;
			this.page = page;
		}
	}

	public static class ToggleEvent extends ViewerEvent {
		public int position;
		public boolean enabled;

		public ToggleEvent(String label, int position, boolean enabled) {
			super(label);
			this.position = position;
			this.enabled = enabled;
		}
	}

	public static class ContentRef {
		/**
		 * Holds the marker passed in, unchanged.
		 */
		public ExerciseMarker content;

		public ContentRef(ExerciseMarker content) {
			this.content = content;
		}
	}
}
