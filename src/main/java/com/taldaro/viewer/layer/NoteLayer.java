/*
 * Hosts the note views of one page: answer-region buttons from the page index, stored sticky and
 * recording notes from the note database, and answer notes opened by tapping a region, with a
 * PathLayer painting segments for open answer notes. While attached it listens on the event bus;
 * events create new notes at the visible center, update recording-sync visuals, or add, move and
 * remove path segments when they carry this layer's page number. Opening a note makes the layer
 * its own touch listener, so the next touch down on it runs collapseNotes once and removes the
 * listener again.
 */
package com.taldaro.viewer.layer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.taldaro.database.Note;
import com.taldaro.database.NoteDao;
import com.taldaro.event.EventBus;
import com.taldaro.event.Timings;
import com.taldaro.view.LockableScrollView;
import com.taldaro.viewer.BookConfig;
import com.taldaro.viewer.PageLayout;
import com.taldaro.viewer.cache.BookPageIndex;
import com.taldaro.viewer.cache.PageCache;
import com.taldaro.viewer.event.ViewerData;
import com.taldaro.viewer.media.AnswerView;
import com.taldaro.viewer.media.AudioNoteView;
import com.taldaro.viewer.media.ColorPickerPage;
import com.taldaro.viewer.media.NoteBaseView;
import com.taldaro.viewer.media.RecordingItemView;
import com.taldaro.viewer.media.RecordingNoteView;
import com.taldaro.viewer.media.TextNoteView;
import com.taldaro.viewer.res.R;

import java.util.ArrayList;

import lib.xmlparser.LObject;

@SuppressLint("ClickableViewAccessibility")
public class NoteLayer extends PageLayer implements View.OnClickListener, View.OnTouchListener {

    public static final int TYPE_STICKY = 1;

    public static final int TYPE_RECORDING = 2;

    /**
     * Static and overwritten by every constructor from the dimension resources; getCenter reads
     * them to center a new note.
     */
    public static int noteWidth;

    public static int noteHeight;

    private Context context;

    private PathLayer answerNotes;

    private PageCache pageState;

    private boolean recordMode;

    public NoteLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources res = context.getResources();
        this.context = context;
        pageState = PageCache.getInstance(context);
        // Segments are added, moved and removed by the answer-note events and painted in onDraw.
        answerNotes = new PathLayer(this);
        recordMode = res.getBoolean(R.bool.use_record_note_sync);
        noteWidth = (int) res.getDimension(R.dimen.note_width);
        noteHeight = (int) res.getDimension(R.dimen.note_height);
    }

    /**
     * Called from setPageNumber with pageNumber + 1 for the index lookup, while the database query
     * there uses pageNumber unchanged; offset comes from getNoteOffset and PageLayout.offsetX is
     * passed as a second offset.
     */
    private void addNotes(int page, int offset) {
        ArrayList<LObject> items = BookPageIndex.getAnswerNotes(page);
        if (items != null) {
            for (int i = 0, size = items.size(); i < size; ++i) {
                LObject answerRegion = items.get(i);
                try {
                    LayerButton noteButton = new LayerButton(getContext());
                    ItemRect.Transform transform = new ItemRect.Transform(PageLayout.scale);
                    noteButton.bindWithOffset(answerRegion, page, transform, offset,
                            PageLayout.offsetX);
                    // The layer handles every region click itself and reads the region from the
                    // button's tag in onClick.
                    noteButton.setOnClickListener(this);
                    addView(noteButton);
                } catch (NumberFormatException ignored) {
                    ignored.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the first RecordingNoteView with the id, or null, so sync events for notes on other
     * pages leave this layer unchanged.
     */
    private RecordingNoteView getNoteView(long noteId) {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; ++i) {
            if (getChildAt(i) instanceof RecordingNoteView) {
                RecordingNoteView note = ((RecordingNoteView) getChildAt(i));
                if (note != null && note.getNoteId() == noteId) {
                    return note;
                }
            }
        }
        return null;
    }

    /**
     * Only collapsed AnswerViews count, so a region whose answer view is not collapsed can be
     * opened again.
     */
    private boolean hasAnswerNote(int answerNoteId) {
        for (int i = 0; i < getChildCount(); ++i) {
            if (getChildAt(i) instanceof AnswerView) {
                AnswerView note = ((AnswerView) getChildAt(i));
                if (note.isCollapsed() && note.getAnswerId() == answerNoteId) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void setPageNumber(int pageNumber) {
        if (getPageNumber() != pageNumber || isPageReady()) {
            super.setPageNumber(pageNumber);
            // Stored positions are in unscaled page units and are mapped before use: posX 400 at
            // scale 2 becomes 200, then padding is added; the loaded Note objects are changed in
            // place. Note types other than sticky and recording are skipped.
            int offset = getNoteOffset(pageNumber);
            addNotes(pageNumber + 1, offset);
            NoteDao database = NoteDao.getInstance(context);
            ArrayList<Note> notes = database.getNotesForPage(BookConfig.bookId, pageNumber);
            if (notes != null && notes.size() > 0) {
                for (Note note : notes) {
                    note.posX /= PageLayout.scale;
                    note.posY /= PageLayout.scale;
                    note.posX = PageLayout.addPadding(context, pageNumber, note.posX);
                    note.posY = PageLayout.addOffset(note.posY);
                    switch (note.noteType) {
                        case TYPE_STICKY:
                            addTextNote(note);
                            break;

                        case TYPE_RECORDING:
                            addNoteFromData(note);
                            break;
                    }
                }
            }
        }
    }

    public void addAnswerNote(Note answerNote, int width, int height) {
        AnswerView answerView = new AnswerView(context, answerNote.noteId, answerNote.page,
                answerNote.posX, answerNote.posY, answerNote.answerNoteId);
        answerView.setText(answerNote.noteText);
        answerView.setBounds(answerNote.posX, answerNote.posY, width, height);
        // The answer view takes the tapped button's size as its bounds and is collapsed before
        // being added.
        answerView.collapse();
        addView(answerView);
    }

    public Point getCenter() {
        Point point = new Point();
        // Centers the note on the page: pageWidth 800 and noteWidth 200 give x 300. While paused,
        // y is replaced by offsetX + 50; on a double page whose aligned current page is this one,
        // x is shifted by offsetY; finally the scroll offset is added so the note lands in the
        // visible part.
        point.x = PageLayout.pageWidth / 2 - noteWidth / 2;
        point.y = PageLayout.viewHeight / 2 - noteHeight / 2;
        if (pageState.isPaused()) {
            point.y = PageLayout.offsetX + 50;
        }
        if (pageState.isDoublePage() && pageState.getAlignedCurrent() == getPageNumber()) {
            point.x += PageLayout.offsetY;
        }
        point.y += getParentScrollY();
        return point;
    }

    public int getParentScrollY() {
        // Walks up the ancestors to the first LockableScrollView and returns its scroll, or 0 when
        // there is none.
        ViewParent parent = getParent();
        while (parent instanceof View) {
            if (parent instanceof LockableScrollView) {
                return ((LockableScrollView) parent).getScrollY();
            }
            parent = parent.getParent();
        }
        return 0;
    }

    public void addRecordNote(long noteId, int page, int x, int y) {
        AudioNoteView noteView;
        // The record-sync resource flag chooses a RecordingNoteView, which also takes a sync flag,
        // over a RecordingItemView.
        if (recordMode) {
            noteView = new RecordingNoteView(context, noteId, page, x, y, false);
        } else {
            noteView = new RecordingItemView(context, noteId, page, x, y);
        }
        noteView.collapse();
        addView(noteView);
    }

    public void addNoteFromData(Note data) {
        AudioNoteView note;
        if (recordMode) {
            note = new RecordingNoteView(context, data.noteId, data.page,
                    data.posX, data.posY, data.recordSynced);
        } else {
            note = new RecordingItemView(context, data.noteId, data.page,
                    data.posX, data.posY);
        }
        // Stored notes get their saved recording path, which new notes from addRecordNote do not
        // have yet.
        note.setPath(data.recordPath);
        addView(note);
    }

    public void addStickyNote(long noteId, int page, int x, int y) {
        // New sticky notes always start with the default color; stored ones keep their saved color
        // in addTextNote.
        NoteBaseView noteView = new ColorPickerPage(context, noteId, page, x, y, ColorPickerPage.DEFAULT_COLOR);
        noteView.collapse();
        addView(noteView);
    }

    public void addTextNote(Note note) {
        TextNoteView textNote = new ColorPickerPage(context, note.noteId, note.page,
                note.posX, note.posY, note.noteColor);
        textNote.setText(note.noteText);
        addView(textNote);
    }

    public void collapseNotes() {
        // Calls expand() on each NoteBaseView child whose isCollapsed() is true.
        for (int i = 0; i < getChildCount(); ++i) {
            if (getChildAt(i) instanceof NoteBaseView) {
                NoteBaseView view = (NoteBaseView) getChildAt(i);
                if (view.isCollapsed()) {
                    view.expand();
                }
            }
        }
    }

    public int getNoteOffset(int pageNumber) {
        int noteBoundX = 0;
        // In a double spread only one side gets the offset: even pages when left-to-right, odd
        // pages when right-to-left, so left-to-right page 3 gets 0. Outside a spread every page
        // gets offsetY.
        if (pageState.isDoubleSpread()) {
            if (BookConfig.isLeftToRight && pageNumber % 2 == 0) {
                noteBoundX = PageLayout.offsetY;
            } else if (!BookConfig.isLeftToRight && pageNumber % 2 == 1) {
                noteBoundX = PageLayout.offsetY;
            }
        } else {
            noteBoundX = PageLayout.offsetY;
        }
        return noteBoundX;
    }

    @com.squareup.otto.Subscribe
    public void onAnswerNoteClosed(ViewerData.Point2 point) {
        // x carries the page number and y selects the segment, so events for other pages are
        // ignored.
        if (getPageNumber() == point.x) {
            answerNotes.removeSegment(point.y);
        }
    }

    @com.squareup.otto.Subscribe
    public void onAnswerNoteMoved(ViewerData.Bounds region) {
        if (getPageNumber() == region.x) {
            answerNotes.updateSegmentEnd(region.y, region.width, region.height);
        }
    }

    @com.squareup.otto.Subscribe
    public void onAnswerNoteOpened(ViewerData.Region2 point) {
        if (getPageNumber() == point.x) {
            answerNotes.addSegment(point.y, point.scaleX, point.scaleY);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering on attach and unregistering on detach limits event handling to layers that
        // are in a window.
        EventBus.register(this);
    }

    @Override
    public void onClick(View v) {
        try {
            LObject answer = (LObject) v.getTag();
            // Index holds the answer id; an absent or non-numeric value throws
            // NumberFormatException, which is caught so the tap does nothing.
            int answerId = Integer.valueOf(answer.getValue("Index"));
            if (!hasAnswerNote(answerId)) {
                openAnswerNote(getPageNumber(), answerId, v);
            }
        } catch (NumberFormatException ignored) {
            ignored.printStackTrace();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.unregister(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The answer-note segments are painted from this layer's own onDraw, after the superclass
        // drawing.
        answerNotes.draw(canvas);
    }

    @com.squareup.otto.Subscribe
    public void onNewRecordingNote(Timings.Reset event) {
        int page = pageState.getCurrentPage();
        if (getPageNumber() == page) {
            // The current time in milliseconds serves as the new note's id, as in openAnswerNote.
            long noteId = System.currentTimeMillis();
            Point point = getCenter();
            // Existing notes go through collapseNotes before the new one is added at the center.
            collapseNotes();
            addRecordNote(noteId, page, point.x, point.y);
        }
    }

    @com.squareup.otto.Subscribe
    public void onNewStickyNote(Timings.Done event) {
        int page = pageState.getCurrentPage();
        if (getPageNumber() == page) {
            long noteId = System.currentTimeMillis();
            Point point = getCenter();
            collapseNotes();
            addStickyNote(noteId, page, point.x, point.y);
        }
    }

    @com.squareup.otto.Subscribe
    public void onNoteOpened(Timings.Tick noteId) {
        for (int i = 0; i < getChildCount(); ++i) {
            if (getChildAt(i) instanceof NoteBaseView) {
                NoteBaseView view = (NoteBaseView) getChildAt(i);
                // Every collapsed note except the one named by the event is expanded, then the
                // layer starts watching for the next touch.
                if (view.isCollapsed() && view.getNoteId() != noteId.millis) {
                    view.expand();
                }
            }
        }
        setOnTouchListener(this);
    }

    @com.squareup.otto.Subscribe
    public void onRecordNoteSyncFailed(Timings.Delay noteId) {
        RecordingNoteView note = getNoteView(noteId.millis);
        if (note != null) {
            note.resetBackground();
        }
    }

    @com.squareup.otto.Subscribe
    public void onRecordNoteSyncFinished(Timings.Timeout noteId) {
        RecordingNoteView note = getNoteView(noteId.millis);
        if (note != null) {
            note.setHighlightBackground();
        }
    }

    @com.squareup.otto.Subscribe
    public void onRecordNoteSyncStart(Timings.Deadline noteId) {
        RecordingNoteView note = getNoteView(noteId.millis);
        if (note != null) {
            note.showSpinner(false);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Any touch down removes this listener, runs collapseNotes and consumes the event; other
        // actions pass through.
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
            setOnTouchListener(null);
            collapseNotes();
            return true;
        }
        return false;
    }

    public void openAnswerNote(int page, int answerId, View v) {
        NoteDao database = NoteDao.getInstance(context);
        // A stored note for this region is reused; otherwise a new one gets a time-based id.
        // Either way the position and page are taken from the tapped button.
        Note note = database.getNote(BookConfig.bookId, page, answerId);
        if (note == null) {
            note = new Note();
            note.noteId = System.currentTimeMillis();
            note.answerNoteId = answerId;
        }
        note.posX = (int) v.getX();
        note.posY = (int) v.getY();
        note.page = page;
        addAnswerNote(note, v.getWidth(), v.getHeight());
    }
}
