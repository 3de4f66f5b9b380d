package com.google.android.material.theme.a;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.f;
import androidx.annotation.h0;
import androidx.annotation.i0;
import androidx.annotation.t0;

import b.a.f.d_2;

/**
 * Picks the theme for a themed view: style from attribute b, then an extra overlay from attribute
 * a.
 */
public class a_2 {
    /**
     * Order matters: index 0 (android:theme) is read before index 1 and wins over it.
     */
    private static final int[] a = {android.R.attr.theme, c.e.a.a.a_2.c_2.ta};
    private static final int[] b = {c.e.a.a.a_2.c_2.Y6};

    private a_2() {
    }

    @t0
    private static int a(@h0 Context context, AttributeSet set) {
        TypedArray styledAttributes = context.obtainStyledAttributes(set, a);
        int resourceId = styledAttributes.getResourceId(0, 0);
        int resourceId2 = styledAttributes.getResourceId(1, 0);
        // Values are read before recycle, since the TypedArray must not be used after it.
        styledAttributes.recycle();
        // A non-zero android:theme wins, otherwise the second attribute is used, and 0 means
        // neither is set.
        return resourceId == 0 ? resourceId2 : resourceId;
    }

    @t0
    private static int b(@h0 Context context, @i0 AttributeSet set, @f int i, @t0 int i2) {
        // i and i2 are the default style attribute and resource, so a value from the style also
        // counts; 0 means none found.
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(set, b, i, i2);
        int resourceId = obtainStyledAttributes.getResourceId(0, 0);
        obtainStyledAttributes.recycle();
        return resourceId;
    }

    @h0
    public static Context c(@h0 Context context, @i0 AttributeSet set, @f int i, @t0 int i2) {
        int resolveStyleAttr = b(context, set, i, i2);
        // Skip wrapping when the context already carries this overlay
        boolean alreadyApplied = context instanceof d_2 && ((d_2) context).c() == resolveStyleAttr;
        if (resolveStyleAttr == 0 || alreadyApplied) {
            return context;
        }
        d_2 themedContext = new d_2(context, resolveStyleAttr);
        // Read from the original context so the wrapper's own style does not change what the
        // attributes resolve to.
        int resolveThemeOverlayAttr = a(context, set);
        if (resolveThemeOverlayAttr != 0) {
            themedContext.getTheme().applyStyle(resolveThemeOverlayAttr, true);
        }
        return themedContext;
    }
}
