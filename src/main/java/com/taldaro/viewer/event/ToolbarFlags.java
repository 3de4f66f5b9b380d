/*
 * Declares two field-less toolbar state classes whose type is their only content.
 */
package com.taldaro.viewer.event;

public class ToolbarFlags {

	public static class SelectionState {
		public SelectionState() {
		}
	}

	public static class ToolbarState {
		public ToolbarState() {
		}
	}
}
