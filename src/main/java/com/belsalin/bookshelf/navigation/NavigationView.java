/*
 * Puts a vertical list of the drawer entries into this RecyclerView: setup() gives it a
 * LinearLayoutManager and a NavigationAdapter, and the list stays empty until it is called.
 */
package com.belsalin.bookshelf.navigation;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The drawer's menu list (bookshelf, redeem, customer service) under the NavigationHeader.
 */
public class NavigationView extends RecyclerView {

    public NavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Fills the list with the drawer entries.
     */
    public void setup() {
        setLayoutManager(new LinearLayoutManager(getContext()));
        // Each call builds a fresh adapter from the view's context, so calling setup() again
        // rebuilds the entries instead of adding to them.
        setAdapter(new NavigationAdapter(getContext()));
    }
}
