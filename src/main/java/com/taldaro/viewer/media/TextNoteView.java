/*
 * An editable text note. When the open animation ends, onCollapseEnd binds the EditText inside
 * note_content, loads pendingText into it, and registers on the event bus. When the close
 * animation ends, onExpandEnd deletes an empty note or saves it, then drops the views and
 * unregisters. A save updates an existing row or inserts a new one at the drag helper's position,
 * with the color and answer id from the subclass. After each edit, linkify removes its old URL
 * spans and marks the current matches again.
 */
package com.taldaro.viewer.media;

import android.content.Context;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.Scroller;

import com.squareup.otto.Subscribe;

import com.taldaro.device.KeyboardUtils;
import com.taldaro.event.EventBus;
import com.taldaro.viewer.event.ViewerFlags;
import com.taldaro.viewer.res.R;
import com.taldaro.viewer.view.NoteEditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class TextNoteView extends NoteBaseView implements View.OnClickListener {
    /**
     * Shared by all text notes and rewritten by each constructor from resources.
     */
    public static int textWidth = 0;
    public static int textHeight = 0;

    private static final Pattern urlPattern = Pattern.compile(
            "(www\\.|(https?:\\/\\/))(?:[\\w_]+\\.){1,3}[a-zA-Z]{2,4}(\\/(?:[^\\s]+)?|)",
            Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);

    private Context noteContext;
    private EditText editText;
    /**
     * Text waiting to be shown: setText only stores it, and onCollapseEnd puts it into the editor.
     */
    private String pendingText;
    private PositionDragHandler positionHelper;
    /**
     * Receives the view's Y and stored position Y after each measure pass, starting from
     * textHeight.
     */
    private KeyboardAwareScroller heightHelper;

    public TextNoteView(Context context, int type, long noteId, int page, int x, int y) {
        super(context, noteId, type, page);

        textWidth = (int)context.getResources().getDimension(R.dimen.text_note_width);
        textHeight = (int)context.getResources().getDimension(R.dimen.text_note_height);
        noteContext = context;
        positionHelper = new PositionDragHandler(context, this, page, noteId, x, y);
        // The open size set on the next line gives an aspect ratio of textHeight / textWidth for
        // the size animation.
        heightHelper = new KeyboardAwareScroller(context, this, textHeight);
        setOriginalSize(textWidth, textHeight);


        setOnClickListener(this);
    }

    private boolean isEmpty(){
        // A null editor counts as empty, so a note closed before its editor was bound is deleted
        // in onExpandEnd.
        return editText==null || editText.getText().length()==0;
    }

    /**
     * Empty text is never written; otherwise a saved note is updated and an unsaved one is
     * inserted with its current position and answer id.
     */
    private void saveText(int color){
        if( editText!=null ){
            pendingText = editText.getText().toString();
            if( pendingText!=null && !pendingText.equals("") ){
                if( isSaved() ){
                    saveText(pendingText, color);
                } else {
                    addNoteEntry(pendingText, color, positionHelper.getPositionX(),
                            positionHelper.getPositionY(), getAnswerId());
                }
            }
        }
    }

    /**
     * Clear the text out of the EditText
     */
    public void clearText(){
        // Clears both the buffer and the editor, so the next save writes nothing.
        pendingText = null;
        if( editText!=null ){
            editText.setText(null);
        }
    }

    /**
     * Hide the soft keyboard.
     */
    public void hideKeyboard(){
        KeyboardUtils.hideKeyboard(noteContext, editText);
    }

    /**
     * Initialize the text editor.
     */
    public void initEditor(){
        // Does nothing until onCollapseEnd has bound editText.
        if( editText!=null ){
            if( editText instanceof NoteEditText ){
                ((NoteEditText)editText).setLinky(true);
            }
            // LinkMovementMethod lets taps reach the link spans set by linkify.
            editText.setMovementMethod(LinkMovementMethod.getInstance());
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) { }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Spans are rebuilt after every change, so edited or removed URLs lose their
                    // old spans.
                    linkify(editable);
                }
            });
            linkify(editText.getText());
        }
    }

    /**
     * Add a clickable URL style to the text container.
     *
     * @param editable      The input from the EditView field.
     */
    public void linkify(Editable editable){
        // The cast expects the editor's Editable to be a SpannableStringBuilder.
        SpannableStringBuilder ssb = (SpannableStringBuilder)editable;
        LinkOptionsSpan[] optionsSpans = ssb.getSpans(0,ssb.length(), LinkOptionsSpan.class);

        Matcher matcher = urlPattern.matcher(ssb.toString());

        // Only LinkOptionsSpan instances are removed; other spans stay, and the text itself is
        // unchanged, so the matcher built earlier still lines up.
        for (LinkOptionsSpan span_ : optionsSpans) {
            ssb.removeSpan(span_);
        }

        while (matcher.find()) {
            // Each span covers one whole match and stores the matched text.
            ssb.setSpan(
                    new LinkOptionsSpan(matcher.group()),
                    matcher.start(),
                    matcher.end(),
                    0);
        }
    }

    @Override
    public void expand() {
        super.expand();
        // Also hides the keyboard, which stays up otherwise.
        KeyboardUtils.hideKeyboard(noteContext, editText);
    }

    public float getNoteX(){
        return positionHelper.getPositionX();
    }

    public float getNoteY(){
        return positionHelper.getPositionY();
    }

    @Override
    public void deleteNote() {
        // The row is deleted first, then the keyboard is hidden, the note stops listening, and the
        // view leaves its parent.
        super.deleteNote();
        KeyboardUtils.hideKeyboard(noteContext, editText);
        EventBus.unregister(this);
        removeFromParent();
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();

        // The text is saved before the close starts; onExpandEnd saves it again when the animation
        // ends.
        if( viewId==R.id.note_expand ){
            saveText(getColor());
            expand();
        } else if( viewId==R.id.note_delete ){
            showDeleteDialog();
        } else {
            // The tile opens only while the note is closed.
            if( !isCollapsed() ){
                collapse();
            }
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // A note detached while open keeps its typed text.
        if( isCollapsed() ){
            saveText(getColor());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Skipped until both helpers exist.
        if( heightHelper!=null && positionHelper!=null ){
            heightHelper.onVisibleFrameChanged(getY(),
                    positionHelper.getPositionY());
        }
    }

    public void setText(String text){
        // Takes effect on the next onCollapseEnd, not in the current editor.
        pendingText = text;
    }

    @Subscribe
    public abstract void onPageChanged(ViewerFlags.IntPair msg);

    public abstract int getColor();

    public abstract int getAnswerId();

    @Override
    public void onCollapseEnd() {
        // Runs when the open animation ends; buttons are wired only if they are present.
        View contentView = findViewById(R.id.note_content);
        if( contentView!=null ){
            if( contentView.findViewById(R.id.note_expand)!=null ){
                contentView.findViewById(R.id.note_expand).setOnClickListener(this);
            }
            if( contentView.findViewById(R.id.note_delete)!=null ){
                contentView.findViewById(R.id.note_delete).setOnClickListener(this);
            }

            // The editor is looked up fresh each time the note opens.
            editText = (EditText)contentView.findViewById(R.id.note_edit_text);
            editText.setPrivateImeOptions("defaultInputmode=english;");
            editText.setScroller(new Scroller(noteContext));
            editText.setVerticalScrollBarEnabled(true);
            // Restores the buffered text, which may be null for a new note.
            editText.setText(pendingText);
        }

        // Page-change events reach the subclass only while the note is open.
        EventBus.register(this);
    }

    @Override
    public void onExpandEnd() {
        // Closing an empty note deletes it; otherwise the text is saved.
        if( isEmpty() ){
            deleteNote();
        } else {
            saveText(getColor());
        }

        removeAllViews();

        KeyboardUtils.hideKeyboard(noteContext, editText);
        // Stops listening after the content is gone, matching the registration in onCollapseEnd.
        EventBus.unregister(this);
    }
}
