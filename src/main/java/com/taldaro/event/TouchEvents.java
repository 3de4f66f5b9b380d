/*
 * Both classes carry no data; receivers tell them apart by type alone, TouchDown pausing the swipe
 * and TouchUp resuming it.
 */
package com.taldaro.event;

/**
 * Posted while a quiz item is dragged, so the pager stops swiping until it is dropped.
 */
public class TouchEvents {

    public static class TouchDown {

    }

    public static class TouchUp {

    }
}
