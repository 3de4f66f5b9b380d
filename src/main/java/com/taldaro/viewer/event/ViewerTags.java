/*
 * Declares one field-less tag class and nothing else.
 */
package com.taldaro.viewer.event;

public class ViewerTags {

	public static class TagEmpty {
	}
}
