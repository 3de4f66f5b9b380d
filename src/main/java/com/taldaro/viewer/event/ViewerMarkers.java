/*
 * Declares four field-less marker classes whose type is their whole content.
 */
package com.taldaro.viewer.event;

public class ViewerMarkers {

	public static class MarkerFour {
	}

	public static class MarkerThree {
	}

	public static class MarkerTwo {
	}

	public static class MarkerOne {
	}
}
