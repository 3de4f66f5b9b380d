/*
 * Holds tap event types; SingleTap carries no data, only the fact of the tap.
 */
package com.taldaro.viewer.event;

public class TapEvents {

	/** Posted when the page is tapped once. */
	public static class SingleTap {
	}
}
