/*
 * Groups an empty nested marker class with no fields or methods.
 */
package com.belsalin.event;

public class Marker {
  public static class MarkerPlaceholder {
  }
}
