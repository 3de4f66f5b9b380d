package com.taldaro.event.touch;

/**
 * Posted when a drag on a quiz dot ends.
 */
public class TouchUp {
}
