/*
 * Reads screen size class, orientation and display measures from the Resources configuration,
 * DisplayMetrics and the default Display, and sets immersive system UI flags on a window's decor
 * view. The height helpers fall back on one another: getActivityHeight falls back to
 * getVisibleFrameHeight, which falls back to getVisibleHeight for contexts that are not an
 * Activity.
 */
package com.taldaro.device;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

/**
 * Screen size, orientation and system bar measures.
 */
public class ScreenUtils {

    /**
     * True for phone-size screens (screen layout size NORMAL or smaller).
     */
    public static boolean isNormalScreenSize(Context context) {
        // SCREENLAYOUT_SIZE_UNDEFINED is 0, so an undefined size also counts as normal here.
        return getScreenLayoutSize(context) <= Configuration.SCREENLAYOUT_SIZE_NORMAL;
    }

    /**
     * True for small screens (screen layout size SMALL or undefined).
     */
    public static boolean isCompactScreen(Context context) {
        return getScreenLayoutSize(context) <= Configuration.SCREENLAYOUT_SIZE_SMALL;
    }

    public static boolean isPortrait(Context context) {
        return getOrientation(context) == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * One of Configuration.ORIENTATION_*.
     */
    public static int getOrientation(Context context) {
        return context.getResources().getConfiguration().orientation;
    }

    /**
     * One of Configuration.SCREENLAYOUT_SIZE_*.
     */
    public static int getScreenLayoutSize(Context context) {
        // The mask keeps only the size bits of screenLayout, dropping the long and
        // layout-direction bits.
        return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    /**
     * dp × densityDpi / 160.
     */
    public static int dpToPxByDensityDpi(Context context, int dp) {
        // Integer arithmetic truncates: 3 dp at densityDpi 420 gives 1260 / 160 = 7, while dpToPx
        // rounds 7.875 to 8.
        return dp * context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT;
    }

    public static int dpToPx(Context context, int dp) {
        // Uses the float density and rounds: 10 dp at density 2.625 gives 26.25, so 26.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    public static int pxToDp(Context context, int px) {
        // Divides by the float density before rounding: 100 px at density 2.625 is 38.1, so 38.
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    private static Display getDisplay(Context context) {
        // Each call asks the WindowManager for the default display again; nothing is cached.
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    /**
     * Usable display height, without the system bars.
     */
    public static int getVisibleHeight(Context context) {
        Point size = new Point();
        // getSize reports the area left for apps, so bars drawn by the system are excluded.
        getDisplay(context).getSize(size);
        return size.y;
    }

    /**
     * Usable display width, without the system bars.
     */
    public static int getVisibleWidth(Context context) {
        Point size = new Point();
        getDisplay(context).getSize(size);
        return size.x;
    }

    /**
     * Full display height, system bars included.
     */
    public static int getScreenHeight(Context context) {
        Point size = new Point();
        // getRealSize includes the area taken by system decorations.
        getDisplay(context).getRealSize(size);
        return size.y;
    }

    /**
     * Height of the window's visible frame (shrinks while the soft keyboard is shown). Needs an
     * Activity context; other contexts get the visible display height.
     */
    public static int getVisibleFrameHeight(Context context) {
        if (!(context instanceof Activity)) {
            return getVisibleHeight(context);
        }
        Rect rect = new Rect();
        ((Activity) context).getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        return rect.height();
    }

    /**
     * Height of the activity's content view, or the visible frame height before it is laid out.
     */
    public static int getActivityHeight(Context context) {
        if (context instanceof Activity) {
            View content = ((Activity) context).findViewById(android.R.id.content);
            // Before the first layout the content view's height is 0, which is why 0 falls back to
            // the frame height instead of being returned.
            if (content != null && content.getHeight() > 0) {
                return content.getHeight();
            }
        }
        return getVisibleFrameHeight(context);
    }

    public static int getNavigationBarHeight(Context context) {
        // Looks up the platform "navigation_bar_height" dimen by name. An id of 0 means the
        // resource was not found, so the result is 0. The lookup does not check whether a bar is
        // actually showing.
        int id = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * True when the navigation bar sits at the bottom of the screen (portrait, or a tablet),
     * false when a phone in landscape shows it at the side.
     */
    public static boolean hasNavigationBar(Context context) {
        Configuration config = context.getResources().getConfiguration();
        // 600 dp smallest width is the tablet threshold: a phone in landscape with a smallest
        // width of 411 dp gives false.
        return config.orientation != Configuration.ORIENTATION_LANDSCAPE || config.smallestScreenWidthDp >= 600;
    }

    /**
     * The theme's ?attr/actionBarSize in pixels, 0 when the theme has none.
     */
    public static int getActionBarHeight(Context context) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            // The attribute holds a complex dimension, so it is converted to whole pixels with the
            // current display metrics.
            return TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
        }
        return 0;
    }

    /**
     * Width a view not laid out yet asks for.
     */
    public static int measureViewWidth(Context context, View view) {
        // The width is capped at the visible display width and the height is unconstrained. The
        // call overwrites the view's measured size until its next layout pass.
        view.measure(View.MeasureSpec.makeMeasureSpec(getVisibleWidth(context), View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return view.getMeasuredWidth();
    }

    public static void enableImmersiveMode(Activity activity) {
        setImmersive(activity.getWindow().getDecorView());
    }

    public static void enableImmersiveMode(Dialog dialog) {
        // A dialog has its own window, so its flags are set apart from the activity's, and a
        // dialog with no window is left alone.
        if (dialog.getWindow() != null) {
            setImmersive(dialog.getWindow().getDecorView());
        }
    }

    private static void setImmersive(View decorView) {
        // The LAYOUT_ flags lay content out behind the bars, HIDE_NAVIGATION and FULLSCREEN hide
        // them, and IMMERSIVE_STICKY lets a swipe show the bars for a while before they hide
        // again.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
