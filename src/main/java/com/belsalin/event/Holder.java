/*
 * Groups an empty nested class that carries no data and no behavior.
 */
package com.belsalin.event;

public class Holder {
  public static class HolderEmpty {
  }
}
