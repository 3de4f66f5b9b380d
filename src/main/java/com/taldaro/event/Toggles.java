/*
 * Holds one event payload, Flag, which carries a single boolean set at construction.
 */
package com.taldaro.event;

public class Toggles {

    public static class Flag {
        public boolean enabled;

        public Flag(boolean toggle) {
            enabled = toggle;
        }
    }

}
