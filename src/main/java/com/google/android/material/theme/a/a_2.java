/*
 * Wraps a context in a theme overlay for a view being built from attributes. c asks b for
 * materialThemeOverlay, resolved from the attribute set, the default style attribute and the
 * default style resource, and wraps the context in a ContextThemeWrapper with that style. It then
 * asks a for any android:theme or library theme on the view and applies it on top. When no overlay
 * resolves, the original context is returned unchanged.
 */
package com.google.android.material.theme.a;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;

import androidx.appcompat.view.ContextThemeWrapper;

public class a_2 {
    /**
     * Index 0 is android:theme and index 1 is the library theme attribute; a reads them back by
     * these positions.
     */
    private static final int[] a = {android.R.attr.theme, com.google.android.material.R.attr.theme};
    private static final int[] b = {com.google.android.material.R.attr.materialThemeOverlay};

    private a_2() {
    }

    @StyleRes
    private static int a(@NonNull Context context, AttributeSet set) {
        TypedArray styledAttributes = context.obtainStyledAttributes(set, a);
        int resourceId = styledAttributes.getResourceId(0, 0);
        int resourceId2 = styledAttributes.getResourceId(1, 0);
        styledAttributes.recycle();
        // A nonzero android:theme wins. Otherwise the library theme is used, or 0 when neither is
        // set.
        return resourceId == 0 ? resourceId2 : resourceId;
    }

    @StyleRes
    private static int b(@NonNull Context context, @Nullable AttributeSet set, @AttrRes int i, @StyleRes int i2) {
        // Values resolve in the usual obtainStyledAttributes order: the attribute set, then the
        // style from default attribute i, then default style i2. The result is 0 when none names
        // an overlay.
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(set, b, i, i2);
        int resourceId = obtainStyledAttributes.getResourceId(0, 0);
        obtainStyledAttributes.recycle();
        return resourceId;
    }

    @NonNull
    public static Context c(@NonNull Context context, @Nullable AttributeSet set, @AttrRes int i, @StyleRes int i2) {
        int resolveStyleAttr = b(context, set, i, i2);
        // Skip wrapping when the context already carries this overlay
        boolean alreadyApplied = context instanceof ContextThemeWrapper && ((ContextThemeWrapper) context).getThemeResId() == resolveStyleAttr;
        if (resolveStyleAttr == 0 || alreadyApplied) {
            return context;
        }
        ContextThemeWrapper themedContext = new ContextThemeWrapper(context, resolveStyleAttr);
        int resolveThemeOverlayAttr = a(context, set);
        if (resolveThemeOverlayAttr != 0) {
            // Applied with force true after the overlay, so values from the view's own theme
            // replace the overlay's values for the same attributes.
            themedContext.getTheme().applyStyle(resolveThemeOverlayAttr, true);
        }
        return themedContext;
    }
}
