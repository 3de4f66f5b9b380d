/*
 * Builds and tunes the small views that quiz answer widgets use, and converts answers between
 * their in-memory and stored string forms. Text size comes from scaledTextSize as a dp value for
 * some package names, and from computeTextSize as a pixel size stepped up from dimension resources
 * for all others. loadConfig fills the static sizing fields from resources. Until it runs they
 * keep their initial values (step cap 3, ellipsize width 120, icon bound -1), so it should run
 * before views are created. The remaining helpers check or clear choice boxes and let a view be
 * dragged vertically.
 */
package com.taldaro.viewer.quiz.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldaro.device.ScreenUtils;
import com.taldaro.util.MathUtils;
import com.taldaro.viewer.BookConfig;
import com.taldaro.viewer.PageLayout;
import com.taldaro.viewer.answer.ChoiceBox;
import com.taldaro.viewer.answer.McqView;
import com.taldaro.viewer.answer.McqView2;
import com.taldaro.viewer.answer.MultipleChoiceView;
import com.taldaro.viewer.answer.ShortAnswerView;
import com.taldaro.viewer.answer.TextAnswerView;
import com.taldaro.viewer.cache.PageCache;
import com.taldaro.viewer.res.R;

/** Shared helpers for measuring, sizing, and laying out quiz answer views. */
public class QuizViewUtils {

    public static final int PADDING_SMALL = 8;
    public static final int PADDING_TINY = 5;

    public static final int TEXT_SIZE_TAPAS = 25;
    public static final int TEXT_SIZE_OXFORD_FALLBACK = 14;
    public static final int TEXT_SIZE_OXFORD_COMPACT = 11;
    public static final int TEXT_SIZE_DEFAULT = 25;

    private static final int TEXT_THRESHOLD_COMPACT = 13;
    private static final int TEXT_THRESHOLD_DEFAULT = 20;
    private static final int TEXT_THRESHOLD_LARGE = 30;

    private static final int STEP_DIVISOR = 3;
    private static final int STEP_DIVISOR_ALT = 3;
    private static final int STEP_LARGE_DIVISOR = 7;

    private static final int MAX_STEP = 6;
    private static final int MIN_STEP_DEFAULT = 3;

    /**
     * loadConfig replaces this with 3 dp in pixels. It caps the size steps added in the
     * orientation 0 and 1 branches of computeTextSize, while orientation 2 uses MAX_STEP instead.
     */
    private static int maxStep = MIN_STEP_DEFAULT;
    /**
     * Pixel width above which createTextView ellipsizes; loadConfig replaces the initial 120 with
     * a dimension resource.
     */
    private static float textSizeBase = 120f;
    public static int iconMaxSize = -1;
    public static boolean isTablet;

    private static final int SINGLE_LINE_WIDTH_LIMIT = 78;
    private static final String LINE_BREAK_TOKEN = "&&";

    /** Creates a text view for a quiz item, sized by the given quiz code type and length. */
    public static View createTextView(Context context, String quizType, int length, int quizSize) {
        TextView textView = new TextView(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
        textView.setLayoutParams(params);
        textView.setTextColor(context.getResources().getColor(R.color.quiz_answer_text));
        textView.setIncludeFontPadding(false);
        textView.setSaveEnabled(false);
        // Ellipsizes when the scaled content length exceeds textSizeBase; for example, length 100
        // at scale 1.5 gives 150, which is above the initial 120.
        if (length * PageLayout.scale > textSizeBase) {
            textView.setEllipsize(TextUtils.TruncateAt.END);
        }
        if ("woq".equals(quizType)) {
            float width = quizSize * PageLayout.scale;
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) textView.getLayoutParams();
            layoutParams.setMargins(ScreenUtils.dpToPxByDensityDpi(context, 2), 0, 0, 0);
            textView.setLayoutParams(layoutParams);
            // Wraps only when the scaled width reaches 78 px; quiz size 50 at scale 1.5 gives 75,
            // so the text stays on one line.
            textView.setSingleLine(width < SINGLE_LINE_WIDTH_LIMIT);
            textView.setGravity(Gravity.TOP | Gravity.LEFT);
        } else if ("saq".equals(quizType)) {
            textView.setSingleLine(true);
            textView.setGravity(Gravity.CENTER);
        } else if ("mcq".equals(quizType)) {
            textView.setSingleLine(true);
            textView.setGravity(Gravity.CENTER);
        }
        // This package branch overrides the per-type settings above: gravity goes back to top-left
        // and single-line is turned off. Padding is 2 px on each side, plus 1 px top and bottom
        // only for quiz sizes above 22.
        if (context.getPackageName().contains("oxford")) {
            int padding = quizSize > 22 ? 1 : 0;
            // Compact mode lowers the cap passed to scaledTextSize from 14 to 11.
            int minSize = PageCache.getInstance(context).isCompactMode() ? TEXT_SIZE_OXFORD_COMPACT : TEXT_SIZE_OXFORD_FALLBACK;
            textView.setPadding(2, padding, 2, padding);
            textView.setGravity(Gravity.TOP | Gravity.LEFT);
            textView.setSingleLine(false);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, scaledTextSize(context, quizSize, minSize));
        } else {
            String packageName = context.getPackageName();
            if (packageName.contains("tapas")
                    || packageName.contains("spindlebooks")
                    || packageName.contains("orc")) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, scaledTextSize(context, quizSize, TEXT_SIZE_TAPAS));
            } else {
                // All other packages get a pixel size from dimension resources instead of a scaled
                // sp size.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, computeTextSize(context, quizSize));
            }
        }
        return textView;
    }

    /** Returns the drawable id for the quiz icon, depending on single-page mode. */
    public static int getQuizIconId() {
        if (BookConfig.isSinglePageMode()) {
            return R.drawable.quiz_icon_single_page;
        }
        return R.drawable.quiz_icon;
    }

    /** Creates a result icon image view sized and gravity-tuned for the given quiz view class. */
    public static View createPositionedImage(Context context, View target) {
        ImageView imageView = new ImageView(context);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-2, -2);
        // Only under this package name is the icon bounded by iconMaxSize and placed by view
        // class; every other package gets a wrap-content icon at bottom center.
        if (context.getPackageName().contains("oxford.learners.bookshelf")) {
            imageView.setAdjustViewBounds(true);
            imageView.setMaxWidth(iconMaxSize);
            imageView.setMaxHeight(iconMaxSize);

            // The instanceof checks run in order and the first match wins, so a view matching
            // several classes takes the earliest placement.
            if (target instanceof TextAnswerView) {
                layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            } else if (target instanceof ShortAnswerView || target instanceof McqView) {
                layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                layoutParams.topMargin = 2;
                layoutParams.bottomMargin = 1;
                layoutParams.leftMargin = 3;
                layoutParams.rightMargin = 3;
            } else if (target instanceof McqView2) {
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
                layoutParams.topMargin = 2;
                layoutParams.bottomMargin = 1;
                layoutParams.leftMargin = 3;
                layoutParams.rightMargin = 3;
            } else if (target instanceof MultipleChoiceView) {
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
            } else {
                layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            }
        } else {
            layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        }
        imageView.setLayoutParams(layoutParams);
        return imageView;
    }

    /**
     * Picks a base pixel size from a dimension resource by orientation and page mode, then adds
     * one pixel for each step by which the quiz size exceeds a threshold, up to a cap. For
     * example, on a double page not in step-one mode, quiz size 25 gives (25 - 13) / 3 = 4 steps,
     * so the result is base + min(maxStep, 4).
     */
    private static int computeTextSize(Context context, int quizSize) {
        int base;
        switch (BookConfig.orientation) {
            case 0:
            case 1:
                if (PageCache.getInstance(context).isDoublePage()) {
                    if (PageCache.getInstance(context).isStepOne()) {
                        base = context.getResources().getDimensionPixelSize(R.dimen.quiz_text_size_double_step);
                        // Step-one double pages grow more slowly: quiz size 44 gives (44 - 30) / 7
                        // = 2, so base + min(maxStep, 2), and sizes of 30 or less keep the base.
                        return quizSize > TEXT_THRESHOLD_LARGE
                                ? base + Math.min(maxStep, (quizSize - TEXT_THRESHOLD_LARGE) / STEP_LARGE_DIVISOR)
                                : base;
                    }
                    base = context.getResources().getDimensionPixelSize(R.dimen.quiz_text_size_double);
                    return quizSize > TEXT_THRESHOLD_COMPACT
                            ? base + Math.min(maxStep, (quizSize - TEXT_THRESHOLD_COMPACT) / STEP_DIVISOR)
                            : base;
                }
                base = context.getResources().getDimensionPixelSize(R.dimen.quiz_text_size);
                return quizSize > TEXT_THRESHOLD_DEFAULT
                        ? base + Math.min(maxStep, (quizSize - TEXT_THRESHOLD_DEFAULT) / STEP_DIVISOR)
                        : base;
            case 2:
                base = context.getResources().getDimensionPixelSize(R.dimen.quiz_text_size_alt);
                return quizSize > TEXT_THRESHOLD_DEFAULT
                        ? base + Math.min(MAX_STEP, (quizSize - TEXT_THRESHOLD_DEFAULT) / STEP_DIVISOR_ALT)
                        : base;
            // Any other orientation value yields 0.
            default:
                return 0;
        }
    }

    /** Creates a result image view positioned for the given quiz view. */
    public static ImageView createResultImage(Context context, View target) {
        ImageView imageView = new ImageView(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, -2);
        if (target instanceof MultipleChoiceView) {
            params.gravity = Gravity.CENTER;
        } else {
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        }
        imageView.setImageResource(R.drawable.quiz_result);
        imageView.setAdjustViewBounds(true);
        imageView.setLayoutParams(params);
        return imageView;
    }

    /** Returns {@code size} in dp scaled by 3/4, clamped between a screen-dependent minimum and {@code max}. */
    public static int scaledTextSize(Context context, int size, int max) {
        // Integer arithmetic truncates: if pxToDp returns 41, the value is 41 * 3 / 4 = 30 before
        // the clamp.
        int value = ScreenUtils.pxToDp(context, size) * 3 / 4;
        return MathUtils.clampInt(getGridColumns(context), value, max);
    }

    private static int getGridColumns(Context context) {
        return ScreenUtils.isNormalScreenSize(context) ? 5 : 8;
    }

    /**
     * ChoiceBox elements are read as CheckBox here; null entries are skipped, and an empty array
     * returns false.
     */
    public static boolean anyChecked(ChoiceBox[] choices) {
        for (CheckBox checkBox : choices) {
            if (checkBox != null && checkBox.isChecked()) {
                return true;
            }
        }
        return false;
    }

    /** Returns true if any element of {@code bits} is true. */
    public static boolean anyTrue(boolean[] bits) {
        for (boolean bit : bits) {
            if (bit) {
                return true;
            }
        }
        return false;
    }

    /** Loads text-size, max-step, icon, and tablet values from the given context's resources. */
    public static void loadConfig(Context context) {
        // Converts fixed dp values into pixels for this device: the step cap becomes 3 dp and the
        // icon bound becomes 21 dp.
        maxStep = ScreenUtils.dpToPx(context, 3);
        textSizeBase = context.getResources().getDimension(R.dimen.quiz_text_ellipsize_width);
        iconMaxSize = ScreenUtils.dpToPxByDensityDpi(context, 21);
        isTablet = context.getResources().getBoolean(R.bool.is_tablet);
    }

    /**
     * Normalizes an answer for storage by quiz type, compared case-insensitively, and passes other
     * types through unchanged. "saq" line breaks become "&&", "mcq" loses one trailing comma, and
     * "cbq" keeps only the indexes marked true.
     */
    public static String toStoredAnswer(String quizType, String answer) {
        try {
            if ("saq".equalsIgnoreCase(quizType)) {
                answer = answer.replaceAll("\n", LINE_BREAK_TOKEN);
            } else if ("mcq".equalsIgnoreCase(quizType)) {
                if (answer.endsWith(",")) {
                    answer = answer.substring(0, answer.length() - 1);
                }
            } else if ("cbq".equalsIgnoreCase(quizType)) {
                // A "cbq" answer is a list of index:flag pairs. "0:true,1:false,2:true" builds
                // ",0,2", and the leading comma is then dropped to give "0,2". Pairs with an empty
                // index or no flag are skipped.
                String[] split = answer.split(",");
                StringBuilder stringBuilder = new StringBuilder();
                if (split != null && split.length > 0) {
                    for (String entry : split) {
                        String[] pair = entry.split(":");
                        if (pair != null && pair.length >= 2
                                && Boolean.parseBoolean(pair[1])
                                && !"".equals(pair[0])) {
                            stringBuilder.append(",");
                            // parseInt normalizes the index text, so "01" is stored as 1. A
                            // non-numeric index throws, the catch below runs, and the answer is
                            // returned as it came in.
                            stringBuilder.append(Integer.parseInt(pair[0]));
                        }
                    }
                    answer = stringBuilder.toString().replaceFirst(",", "");
                }
            }
        } catch (NumberFormatException | NullPointerException e) {
            // A null answer lands here as a NullPointerException, and null is returned.
            e.printStackTrace();
        }
        return answer;
    }

    /** Converts a stored answer string back into the in-memory representation for {@code quizType}. */
    public static String fromStoredAnswer(String quizType, String answer) {
        try {
            if ("saq".equalsIgnoreCase(quizType)) {
                answer = answer.replaceAll(LINE_BREAK_TOKEN, "\n");
            } else if ("cbq".equalsIgnoreCase(quizType)) {
                StringBuilder stringBuilder = new StringBuilder();
                String[] split = answer.split(",");
                if (split != null && split.length > 0) {
                    for (String str : split) {
                        stringBuilder.append(str).append(":true").append(",");
                    }
                    answer = stringBuilder.toString()
                            .substring(0, stringBuilder.length() - 1);
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return answer;
    }

    /**
     * Makes {@code target} draggable along the Y axis with a translucent alpha while dragging.
     */
    public static void makeDraggable(View target) {
        // On down, the touch offset and the view's current Y are recorded and the view turns half
        // transparent. Each move adds the finger's offset from that recorded point to the view's
        // Y, and up restores full opacity. Because getY is measured relative to the view, which
        // has already moved, startY never needs updating.
        target.setOnTouchListener(new View.OnTouchListener() {
            private float startY;
            private float newY;

            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_POINTER_DOWN:
                        startY = motionEvent.getY();
                        newY = target.getY();
                        target.setAlpha(0.5f);
                        target.setY(newY);
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        newY += (motionEvent.getY() - startY);
                        target.setY(newY);
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP:
                        target.setAlpha(1f);
                        return true;
                    default:
                        // Every action returns true, so the view consumes all touches and its
                        // onTouchEvent, including click handling, never sees them.
                        return true;
                }
            }
        });
    }

    /**
     * Unchecks every checked {@link ChoiceBox} whose index differs from {@code index}.
     *
     * @param index   the index of checked ChoiceBox to keep as checked
     * @param choices array of ChoiceBoxes
     */
    public static void uncheckOthers(int index, ChoiceBox[] choices) {
        for (ChoiceBox checkBox : choices) {
            // Null slots are skipped, and matching uses each box's own getIndex rather than its
            // position in the array.
            if (checkBox != null && checkBox.isChecked() && checkBox.getIndex() != index) {
                checkBox.setChecked(false);
            }
        }
    }
}
