package com.taldaro.viewer.event.layout;

/**
 * Posted when the viewer's layout changes.
 */
public class LayoutChangeEvent {
}
