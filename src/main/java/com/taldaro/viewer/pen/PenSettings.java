package com.taldaro.viewer.pen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import com.taldaro.viewer.R;
import com.taldaro.viewer.R;

/**
 * PenSettings Class.
 *
 * <p>
 * 펜 설정 관련된 클래스.
 * 컬러 리스트, 이전 펜 정보, 펜 설정 이벤트 함수들
 */
public class PenSettings {
    /** Default 펜 색상. */
    public static final int defaultPenColor = 0xFFED6140;

    /** 펜 색상 - Orange. */
    public static final int orangeColor = 0xFFFFB254;
    /** 펜 색상 - Yellow. */
    public static final int yellowColor = 0xFFFFF464;
    /** 펜 색상 - Green. */
    public static final int greenColor = 0xFFA7FF69;
    /** 펜 색상 - Blue. */
    public static final int blueColor = 0xFF69A7FF;
    /** 펜 색상 - Navy. */
    public static final int navyColor = 0xFF5C6699;
    /** 펜 색상 - Purple. */
    public static final int purpleColor = 0xFF964FC9;
    /** 펜 색상 - White. */
    public static final int whiteColor = 0x00FFFFFF;

    /**
     * findThicknessButton compares against these exact values.
     */
    public static final float largeThickness = 25;
    public static final float mediumThickness = 13;
    public static final float smallThickness = 5;

    /**
     * This name and these keys identify the stored preferences; changing them loses the saved pen
     * settings.
     */
    private static final String PREFS_NAME = "pallete";
    private static final String THICKNESS_KEY = "thickness";
    private static final String COLOR_KEY = "color";

    /**
     * These are shared by all callers. The getters read the values from prefs again, which the
     * savers write along with them.
     */
    private static SharedPreferences prefs;
    private static int penColor = defaultPenColor;
    private static float penThickness = mediumThickness;

    /**
     * 현재 펜 색상을 반환한다.
     */
    public static int getPenColor(final Context context) {
        // Read on every call: prefs may have been created by the thickness calls.
        if (prefs == null) {
            prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
        penColor = prefs.getInt(COLOR_KEY, defaultPenColor);

        return penColor;
    }

    /**
     * 펜 색상을 저장한다.
     *
     * KEY 로 정보를 설정한다.
     */
    public static void savePenColor(final Context context, final int color) {
        // The in-memory value is set first, so readers see it at once even though apply() writes
        // in the background.
        penColor = color;

        if (prefs == null) {
            prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }

        prefs.edit().putInt(COLOR_KEY, color).apply();
    }

    /**
     * 주어진 컬러에 대한 라벨 리소스를 반환한다.
     **/
    public static int getColorLabelRes(final int color) {
        // The default pen color and any unknown value are labelled red.
        switch (color) {
            case orangeColor:
                return R.drawable.orange;
            case yellowColor:
                return R.drawable.yellow;
            case greenColor:
                return R.drawable.green;
            case blueColor:
                return R.drawable.blue;
            case navyColor:
                return R.drawable.navy;
            case purpleColor:
                return R.drawable.purple;
            case whiteColor:
                return R.drawable.white;
            default:
                return R.drawable.red;
        }
    }

    /**
     * 컬러 버튼 아이디를 가져온다.
     *
     * @param colorLayout 보여질 컬러 레이아웃.
     * @param color       설정된 컬러.
     */
    public static View findColorButton(final ViewGroup colorLayout, final int color) {
        // An unmatched color leaves -1 (View.NO_ID), for which findViewById returns null; callers
        // must handle null.
        int index = -1;

        switch (color) {
            case defaultPenColor:
                index = R.id.pen_color_red;
                break;
            case orangeColor:
                index = R.id.pen_color_orange;
                break;
            case yellowColor:
                index = R.id.pen_color_yellow;
                break;
            case greenColor:
                index = R.id.pen_color_green;
                break;
            case blueColor:
                index = R.id.pen_color_blue;
                break;
            case navyColor:
                index = R.id.pen_color_navy;
                break;
            case purpleColor:
                index = R.id.pen_color_purple;
                break;
            case whiteColor:
                index = R.id.pen_color_eraser;
                break;
            default:
                index = -1;
                break;
        }

        return colorLayout.findViewById(index);
    }

    /**
     * 굵기 버튼 아이디를 가져온다.
     *
     * @param thicknessLayout 보여질 굵기 레이아웃.
     * @param thickness       설정된 굵기.
     */
    public static View findThicknessButton(final ViewGroup thicknessLayout,
                                           final float thickness) {
        int index = R.id.pen_thickness_medium;

        // Floats are compared exactly. Any value other than large or small maps to the medium
        // button.
        if (thickness == largeThickness) {
            index = R.id.pen_thickness_thick;
        } else if (thickness == smallThickness) {
            index = R.id.pen_thickness_thin;
        }

        return thicknessLayout.findViewById(index);
    }

    /**
     * 현재 화면 회전과 크기에 맞춰 Orientation 을 고정한다.
     */
    @SuppressLint("SwitchIntDef")
    public static void setOrientationByRotation(final Context context) {
        // Does nothing for a non-Activity context.
        if (context instanceof Activity) {
            final Activity activity = (Activity) context;
            final Display display = activity.getWindowManager().getDefaultDisplay();
            final Point size = new Point();
            display.getSize(size);
            final int rotation = display.getRotation();

            // Locks the orientation the device is in now. For example, ROTATION_90 with width
            // greater than height locks landscape, otherwise reverse portrait.
            switch (rotation) {
                case Surface.ROTATION_90:
                    if (size.x > size.y) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    }

                    break;
                case Surface.ROTATION_180:
                    if (size.y > size.x) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    } else {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    }

                    break;
                case Surface.ROTATION_270:
                    if (size.x > size.y) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    } else {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }

                    break;
                default:
                    if (size.y > size.x) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    } else {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }

                    break;
            }
        }
    }

    /**
     * Orientation 고정을 해제한다.
     */
    public static void unlockOrientation(final Context context) {
        if (context instanceof Activity) {
            final Activity activity = (Activity) context;
            // Hands orientation back to the user's rotation preference.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
    }

    /**
     * 현재 펜 굵기를 반환한다.
     */
    public static float getSavedThickness(final Context context) {
        // Read on every call: prefs may have been created by the color calls.
        if (prefs == null) {
            prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
        penThickness = prefs.getFloat(THICKNESS_KEY, mediumThickness);

        return penThickness;
    }

    /**
     * 펜 굵기를 저장한다.
     *
     * KEY 로 정보를 설정한다.
     */
    public static void saveThickness(final Context context, final float thickness) {
        penThickness = thickness;

        if (prefs == null) {
            prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }

        prefs.edit().putFloat(THICKNESS_KEY, thickness).apply();
    }
}
