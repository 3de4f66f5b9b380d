/*
 * Adds nothing to AppCompatImageView beyond its own type; the two constructors let it be created
 * in code or inflated from XML.
 */
package com.belsalin.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The user's profile picture (bookshelf footer, navigation header, profile screens).
 */
public class ProfileView extends AppCompatImageView {

    public ProfileView(Context context) {
        super(context);
    }

    public ProfileView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
