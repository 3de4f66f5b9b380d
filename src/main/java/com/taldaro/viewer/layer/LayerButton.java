/*
 * Places a button on a page from a config object and styles it by its kind. bindObject must run
 * first, because it stores the kind, page and item index and the hide flags, and applyItem's
 * switch reads that kind. applyItem then positions the button with ItemRect and chooses its
 * background. Audio buttons can fade in and out repeatedly. Answer-note buttons show an on or off
 * image based on NoteDao, then follow note added and deleted events from EventBus. Both kinds
 * listen to EventBus only while attached to a window.
 */
package com.taldaro.viewer.layer;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.animation.AccelerateInterpolator;

import androidx.appcompat.widget.AppCompatButton;

import com.taldaro.database.NoteDao;
import com.taldaro.event.EventBus;
import com.taldaro.viewer.BookConfig;
import com.taldaro.viewer.event.ViewerData;
import com.taldaro.viewer.res.R;

import lib.xmlparser.LObject;

public class LayerButton extends AppCompatButton {
    public String type;
    public int pageIndex;
    public int itemIndex;
    public boolean dimmable;

    private ObjectAnimator alphaAnimator;

    public LayerButton(Context context) {
        super(context);
    }

    public LayerButton(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.borderlessButtonStyle);
    }

    /**
     * The config must have an "Icon" value, and its first comma part selects the image mode. type
     * must already be set by bindObject, since a switch on a null string throws.
     */
    public void applyItem(LObject page, ItemRect rect) {
        String[] icons = page.getValue("Icon").split(",");
        rect.applyTo(this);
        switch (type) {
            case "audio":
                // Mode 0 takes the theme's buttonBackground attribute. Any other mode builds a
                // press-state drawable from the icon parts, sized to the rect.
                int mode = Integer.parseInt(icons[0]);
                if (mode == 0) {
                    TypedValue outValue = new TypedValue();
                    getContext().getTheme().resolveAttribute(R.attr.buttonBackground, outValue, true);
                    setBackgroundResource(outValue.resourceId);
                } else {
                    setBackgroundDrawable(
                            PressStateDrawable.createDrawable(
                                    getContext(), type, icons, rect.width, rect.height));
                }

                startDimming();
                break;
            case "answernote":
                // The note lookup uses the zero-based page index and the parsed item index set by
                // bindObject.
                boolean hasNote = NoteDao.getInstance(getContext()).hasNote(BookConfig.bookId,
                        pageIndex, itemIndex);
                if (!hasNote) {
                    setBackgroundResource(R.drawable.answer_note_off);
                } else {
                    setBackgroundResource(R.drawable.answer_note_on);
                }
                break;
            default:
                setBackgroundDrawable(
                        PressStateDrawable.createDrawable(
                                getContext(), type, icons, rect.width, rect.height));
                // The placeholder button has no picture: its kind names it.
                setText(type);
                break;
        }
    }

    /**
     * Returns 0 when "Index" is missing, empty or not a number.
     */
    public int parseIndex(LObject button) {
        int index = 0;
        try {
            String indexString = button.getValue("Index");
            if (!TextUtils.isEmpty(indexString)) {
                index = Integer.parseInt(indexString);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return index;
    }

    public boolean isDimmable() {
        return dimmable;
    }

    public void bindObject(LObject button, int page) {
        super.setTag(button);
        this.type = button.name;
        this.itemIndex = parseIndex(button);
        // page arrives 1-based and is stored zero-based, which is the form the note store and note
        // events use.
        this.pageIndex = page - 1;
        dimmable = "on".equals(button.getValue("dimming"));
        // Blind mode hides the button and disables clicks, whatever the "invisible" flag says.
        if (BookConfig.isBlindMode) {
            this.setClickable(false);
            this.setVisibility(GONE);
        }
        if ("on".equals(button.getValue("invisible"))) {
            this.setVisibility(GONE);
        }
    }

    public void bindWithTransform(LObject button, int page, ItemRect.Transform transform) {
        bindObject(button, page);
        applyItem(button, new ItemRect(button, transform));
    }

    public void bindWithOffset(LObject button, int page, ItemRect.Transform transform, int x, int y) {
        bindObject(button, page);
        applyItem(button, new ItemRect(button, transform, x, y));
    }

    public void startDimming() {
        if (dimmable) {
            // Alpha goes from 1 to 0 over 1200 ms with acceleration, then reverses, and repeats
            // until stopDimming.
            alphaAnimator = ObjectAnimator.ofFloat(this, "alpha", 1f, 0f);
            alphaAnimator.setDuration(1200);
            alphaAnimator.setInterpolator(new AccelerateInterpolator());
            alphaAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            alphaAnimator.setRepeatMode(ObjectAnimator.REVERSE);
            alphaAnimator.start();
        }
    }

    public void stopDimming() {
        if (alphaAnimator != null) {
            // end() jumps the animation to an end value, so setAlpha(1) is needed to leave the
            // button fully visible.
            alphaAnimator.end();
            setAlpha(1);
        }
    }

    // region Answer note

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Only answer-note and audio buttons subscribe. type must not change between attach and
        // detach, so that the matching unregister runs.
        if ("answernote".equals(type)) {
            EventBus.register(this);
        } else if ("audio".equals(type)) {
            EventBus.register(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if ("answernote".equals(type)) {
            EventBus.unregister(this);
        } else if ("audio".equals(type)) {
            EventBus.unregister(this);
        }
    }

    @com.squareup.otto.Subscribe
    public void onAnswerNoteAdded(ViewerData.Size size) {
        // The Size event carries the page index in width and the item index in height.
        if (pageIndex == size.width && size.height == itemIndex) {
            setBackgroundResource(R.drawable.answer_note_on);
        }
    }

    @com.squareup.otto.Subscribe
    public void onAnswerNoteDelete(ViewerData.Offset size) {
        // The Offset event carries the page index in dx and the item index in dy.
        if (pageIndex == size.dx && size.dy == itemIndex) {
            setBackgroundResource(R.drawable.answer_note_off);
        }
    }

    // endregion
}
