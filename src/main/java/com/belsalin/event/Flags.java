/*
 * Holds two public booleans, allowed and complete, set together at construction.
 */
package com.belsalin.event;

public class Flags {
  public boolean allowed;
  public boolean complete;

  public Flags(boolean allowed, boolean complete) {
    this.allowed = allowed;
    this.complete = complete;
  }
}
