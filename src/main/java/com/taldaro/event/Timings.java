/*
 * Timing event payloads: most carry a millisecond value, Progress adds a float fraction, and Done,
 * Paused, Reset and Started carry nothing, so subscribers can tell those four apart only by class.
 */
package com.taldaro.event;

public class Timings {

    public static class Delay {
        public long millis;
        public Delay(long millis) {
            this.millis = millis;
        }
    }

    public static class Deadline {
        public long millis;
        public Deadline(long millis) {
            this.millis = millis;
        }
    }

    /**
     * Marker event with no fields, so any instance is interchangeable with any other of its class.
     */
    public static class Done { }

    public static class Elapsed {
        public long millis;
        public Elapsed(long millis) {
            this.millis = millis;
        }
    }

    public static class Mark {
        public long millis;
        public Mark(long millis) {
            this.millis = millis;
        }
    }

    public static class Paused {}

    public static class Progress {
        /**
         * The constructor parameter is named elapsed, but its value is stored here as elapsedMs.
         */
        public long elapsedMs;
        public float fraction;
        public Progress(long elapsed, float fraction) {
            this.elapsedMs = elapsed;
            this.fraction = fraction;
        }
    }

    public static class Resumed {
        public long millis;
        public Resumed(long millis) {
            this.millis = millis;
        }
    }

    public static class Reset {}

    public static class Started {}

    public static class Timeout {
        public long millis;
        public Timeout(long millis) {
            this.millis = millis;
        }
    }

    public static class Tick {
        public long millis;
        public Tick(long millis) {
            this.millis = millis;
        }
    }

}
