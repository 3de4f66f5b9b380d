/*
 * One test inflates every layout the app defines in its own resource folder, inside a themed host
 * activity, and reports each failing layout together with its deepest cause. It first signs in a
 * fake user, because the bookshelf drawer header reads the signed-in user while it inflates.
 */
package com.taldaro.brc;

import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.belsalin.rest.response.dao.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Inflates every layout of src/main/res/layout with the app theme, as the screens do, so a view class that is missing,
 * lacks its (Context, AttributeSet) constructor or fails in onFinishInflate shows up by layout name.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsInflateTest {

    @Test
    public void everyLayoutInflates() throws Exception {
        // An activity host with the app theme: activity_bookshelf holds a <fragment>, which only a FragmentActivity's
        // inflater creates, and the focus screens' audio panel takes its activity from its context.
        AppCompatActivity ctx = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Applying AppTheme after setup gives the inflated views the theme attributes their styles
        // depend on.
        ctx.setTheme(R.style.AppTheme);
        // The bookshelf's drawer header reads the signed-in user, as it only shows after login.
        User user = new User();
        user.name = "reader";
        user.email = "reader@example.com";
        // Stores the user in the context, where the drawer header reads it during inflation.
        user.set(ctx);

        LayoutInflater inflater = LayoutInflater.from(ctx);
        List<String> failures = new ArrayList<>();
        int count = 0;
        // R.layout also lists layouts merged in from libraries. Only names with a source file
        // under src/main/res/layout are checked, and that path is resolved against the working
        // directory.
        for (Field field : R.layout.class.getFields()) {
            if (!new File("src/main/res/layout/" + field.getName() + ".xml").exists()) {
                continue;
            }
            count++;
            try {
                // A FrameLayout parent lets the root's layout parameters be resolved, and
                // attachToRoot false keeps each view from being added to it.
                inflater.inflate(field.getInt(null), new FrameLayout(ctx), false);
            } catch (Throwable t) {
                Throwable cause = t;
                // Walks to the innermost cause, because inflation errors wrap the real failure in
                // several layers.
                while (cause.getCause() != null) {
                    cause = cause.getCause();
                }
                // Failures are collected rather than thrown, so one run names every broken layout.
                failures.add(field.getName() + ": " + cause);
            }
        }
        // If the working directory is wrong, every file check fails and the loop would pass with
        // nothing tested; this catches that.
        assertTrue("no layout found", count > 0);
        assertTrue(failures.size() + " layouts fail:\n" + String.join("\n", failures), failures.isEmpty());
    }
}
