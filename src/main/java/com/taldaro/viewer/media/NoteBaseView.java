package com.taldaro.viewer.media;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.taldaro.database.Note;
import com.taldaro.database.NoteDao;
import com.taldaro.event.EventBus;
import com.taldaro.event.Timings;
import com.taldaro.viewer.BookConfig;
import com.taldaro.viewer.PageLayout;
import com.taldaro.viewer.cache.PageCache;
import com.taldaro.viewer.event.Overlays;
import com.taldaro.viewer.event.ViewerFlags;
import com.taldaro.viewer.res.R;

/**
 * Base for notes placed on a page. collapse() grows the note to its original size and sets
 * collapsed; expand() shrinks it to the base size and clears it.
 */
public abstract class NoteBaseView extends FrameLayout {
    /**
     * Static and overwritten by every constructor, so all notes share the last values read.
     */
    public static int noteWidth = 0;
    public static int noteHeight = 0;
    private Context context;
    private long noteId;
    private int type;
    private int pageNumber;
    private float aspectRatio = 0.0f;
    private boolean collapsed = false;
    private int originalWidth = 0;
    private int originalHeight = 0;
    private int maxY;


    public NoteBaseView(Context context, long noteId, int type, int page) {
        super(context);
        this.context = context;
        this.noteId = noteId;
        this.type = type;
        this.pageNumber = page;

        // Bound for the bottom edge while the size animates.
        maxY = PageCache.getInstance(context).getDisplayHeight();
        noteWidth = (int)context.getResources().getDimension(R.dimen.note_width);
        noteHeight = (int)context.getResources().getDimension(R.dimen.note_height);
        setLayoutParams(new FrameLayout.LayoutParams(noteWidth, noteHeight));
    }

    private void onDeleteConfirmed(DialogInterface dialog, int which){
        deleteNote();
        postNoteEvent();
    }

    private void onCancelDelete(DialogInterface dialog, int which){
        postNoteEvent();
    }

    private void onDialogCancelled(DialogInterface dialog){
        postNoteEvent();
    }

    /**
     * Open the note, animating it from the base size to its original size. While this state is set,
     * {@link #isCollapsed()} returns true.
     */
    public void collapse(){
        collapsed = true;
        animateSize(noteWidth, originalWidth);
        // Posted on every collapse, before the animation runs.
        EventBus.post(new ViewerFlags.FlagNone());
    }

    /**
     * Close the note, animating it from its original size back to the base size.
     */
    public void expand(){
        collapsed = false;
        animateSize(originalWidth, noteWidth);
    }

    /**
     * Remove this note from its parent view.
     */
    protected void removeFromParent(){
        ViewGroup parent = (ViewGroup)getParent();
        if( parent!=null ){
            parent.removeView(this);
        }
    }

    /**
     * Set the size of this note while it is open. If it is a 4x3 rectangle, the height would be 3/4 of the width.
     *
     * @param width             The width of the note.
     * @param height            The height of the note.
     */
    public void setOriginalSize(int width, int height){
        originalWidth = width;
        originalHeight = height;
        // Width must be non-zero. For example, 400 by 300 gives 0.75, which derives height from
        // width while animating.
        aspectRatio = (float)height / (float)width;
    }

    /**
     * Animate the size of the note.
     *
     * @param start             The starting value in pixels.
     * @param finish            The ending value in pixels.
     */
    public void animateSize(int start, int finish){
        ValueAnimator anim = ValueAnimator.ofInt(start, finish);
        // The listener reads collapsed, which collapse() and expand() set before the animation
        // starts.
        anim.setDuration(320);
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animation) { }

            @Override
            public void onAnimationEnd(Animator animation) {
                // onCollapseEnd follows collapse() and onExpandEnd follows expand(). deleteNote
                // clears collapsed, so a delete during the animation leads to onExpandEnd.
                if( collapsed ){
                    onCollapseEnd();
                } else {
                    onExpandEnd();
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) { }

            @Override
            public void onAnimationStart(Animator animation) {
                // Growing runs onExpandStart first, where subclasses inflate their content, and
                // posts Tick with the note id.
                if( collapsed ){
                    onExpandStart();
                    EventBus.post(new Timings.Tick(noteId));
                } else {
                    onCollapseStart();
                }
            }
        });
        anim.addUpdateListener((animation) -> {
            int val = (Integer)animation.getAnimatedValue();
            // Height follows width by aspectRatio: at 0.75, width 200 gives 150, raised to
            // noteHeight if smaller.
            int childValue = (int)((float)val * aspectRatio);
            float maxWidth = PageLayout.pageWidth;

            // Shifts the note left or up so the growing box stays within the page width and
            // display height.
            if( getX() + (float)val > maxWidth ){
                setX(PageLayout.pageWidth - val);
            }
            if( getY() + (float)childValue > (float)maxY ){
                setY(maxY - childValue);
            }

            setLayoutParams(new FrameLayout.LayoutParams(val, (childValue > noteHeight ?
                    childValue : noteHeight)));
        });
        anim.start();
    }

    /**
     * Save the text in the notes editor.
     *
     * @param text              The text body.
     * @param color             The text color.
     */
    public void saveText(String text, int color){
        NoteDao dao = NoteDao.getInstance(context);
        dao.updateTextAsync(BookConfig.bookId, noteId, text, color);
    }

    /**
     * Save the synced value of the recording.
     *
     * @param synced            Whether the recording has been uploaded successfully
     */
    public void saveFlag(boolean synced){
        NoteDao dao = NoteDao.getInstance(context);
        dao.setRecordSynced(BookConfig.bookId, noteId, synced);
    }

    /**
     * Cancelable. All three outcomes call postNoteEvent, and only the positive button deletes.
     */
    protected void showDeleteDialog(){
        new AlertDialog.Builder(context)
                .setCancelable(true)
                .setTitle(R.string.deleteDialogTitle)
                .setMessage(R.string.deleteDialogMessage)
                .setPositiveButton(R.string.confirm, (dialog, which)
                        -> onDeleteConfirmed(dialog, which))
                .setNegativeButton(R.string.cancel, (dialog, which)
                        -> onCancelDelete(dialog, which))
                .setOnCancelListener((dialog) -> onDialogCancelled(dialog))
                .show();
    }

    protected void postNoteEvent(){
        // DimOverlay is posted only when the book resource dim_background is set.
        if( getContext().getResources().getBoolean(R.bool.dim_background) ){
            EventBus.post(new Overlays.DimOverlay());
        }
    }

    public abstract void onCollapseEnd();

    public abstract void onCollapseStart();

    public abstract void onExpandEnd();

    public abstract void onExpandStart();

    public long getNoteId(){
        return noteId;
    }

    public int getPageNumber(){
        return pageNumber;
    }

    public int getType(){
        return type;
    }

    /**
     * Delete the note from the database if it has been saved.
     */
    public void deleteNote(){
        // Only a saved note is removed from the database, but collapsed is cleared either way.
        if( isSaved() ){
            NoteDao dao = NoteDao.getInstance(context);
            dao.deleteNote(BookConfig.bookId, noteId);
        }
        collapsed = false;
    }

    /**
     * Save a new note to the database for a file-based note.
     *
     * @param path          The location of the underlying file.
     * @param x             The horizontal position of the note.
     * @param y             The vertical position of the note.
     */
    public void addNoteFile(String path, float x, float y){
        addNoteItem(path, false, x, y);
    }

    /**
     * Save a new note to the database for a entry-based note.
     *
     * @param text          The text in the note.
     * @param color         The color of the text.
     * @param x             The horizontal position of the note.
     * @param y             The vertical position of the note.
     */
    public void addNoteEntry(String text, int color, float x, float y, int answerNoteId){
        float alignX = 0.0f;
        float alignY = 0.0f;
        Note note = new Note();

        // The position is stored with page padding and offset removed, then scaled. The size
        // stored is the original size, not the current one.
        alignX = PageLayout.subtractPadding(context, pageNumber, x);
        alignY = PageLayout.removeOffsetFloat(y);

        note.bookId = BookConfig.bookId;
        note.noteId = noteId;
        note.page = pageNumber;
        note.noteType = type;
        note.noteText = text;
        note.noteColor = color;
        note.sizeW = originalWidth;
        note.sizeH = originalHeight;
        note.posX = PageLayout.scaleFloatToPixels(alignX);
        note.posY = PageLayout.scaleFloatToPixelsAlt(alignY);
        note.answerNoteId = answerNoteId;

        NoteDao dao = NoteDao.getInstance(context);
        dao.insertNote(note);
    }

    /**
     * Save a new note to the database for an item-based note.
     *
     * @param path          The location of the underlying file.
     * @param synced        The synced flag stored with the note.
     * @param x             The horizontal position of the note.
     * @param y             The vertical position of the note.
     */
    public void addNoteItem(String path, boolean synced, float x, float y){
        float alignX = 0.0f;
        float alignY = 0.0f;
        Note note = new Note();

        // Same conversion as addNoteEntry.
        alignX = PageLayout.subtractPadding(context, pageNumber, x);
        alignY = PageLayout.removeOffsetFloat(y);

        note.bookId = BookConfig.bookId;
        note.noteId = noteId;
        note.page = pageNumber;
        note.noteType = type;
        note.recordPath = path;
        note.recordSynced = synced;
        note.sizeW = originalWidth;
        note.sizeH = originalHeight;
        note.posX = PageLayout.scaleFloatToPixels(alignX);
        note.posY = PageLayout.scaleFloatToPixelsAlt(alignY);

        NoteDao dao = NoteDao.getInstance(context);
        // Nothing here checks for an existing row. saveNote, addNoteAt and TextNoteView.saveText
        // check isSaved before calling.
        dao.insertNote(note);
    }

    /**
     * Whether the note is closed, i.e. not opened by {@link #collapse()}.
     *
     * @return true while the note is closed
     */
    public boolean isExpanded(){
        return !collapsed;
    }

    /**
     * Whether the note has been saved to the database
     *
     * @return a boolean expressing whether the note is saved to the database
     */
    public boolean isSaved() {
        NoteDao dao = NoteDao.getInstance(context);
        // Queries the database on every call.
        return dao.hasNoteById(BookConfig.bookId, noteId);
    }

    public boolean isCollapsed(){
        return collapsed;
    }
}
