/*
 * View lifecycle event payloads; the attached and shown events carry the View, kept by reference.
 */
package com.taldaro.event;

import android.view.View;

public class ViewEvents {

    public static class ViewAttached {
        public View view;

        public ViewAttached(View view) {
            this.view = view;
        }
    }

    /**
     * Carries no view, so subscribers cannot tell from the event alone which view was detached.
     */
    public static class ViewDetached {

    }

    public static class ViewShown {
        public View view;

        public ViewShown(View view) {
            this.view = view;
        }
    }

}
