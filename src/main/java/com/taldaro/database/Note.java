/*
 * Maps a row of the notes table to a Note and back. getPageNoteKey packs page and answerNoteId
 * into a single int.
 */
package com.taldaro.database;

import android.content.ContentValues;
import android.database.Cursor;

public class Note {
    public long noteId;
    public String bookId;
    public int page;
    public int answerNoteId;

    public int posX;
    public int posY;
    public int sizeW;
    public int sizeH;

    public int noteType;
    public String noteText;

    public int noteColor;

    public String recordPath;
    public boolean recordSynced;

    public Note() {
    }

    /**
     * With page 12 and answerNoteId 3 this gives 120003. Keys stay distinct only while
     * answerNoteId is between 0 and 9999.
     */
    public int getPageNoteKey() {
        return page * 10000 + answerNoteId;
    }

    /**
     * uid is not written. record_synced is stored as 1 or 0 from the boolean.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();

        values.put("bid", bookId);
        values.put("page", page);
        values.put("answer_note_id", answerNoteId);

        values.put("note_id", noteId);

        values.put("pos_x", posX);
        values.put("pos_y", posY);
        values.put("size_w", sizeW);
        values.put("size_h", sizeH);

        values.put("note_type", noteType);
        values.put("note_text", noteText);
        values.put("note_color", noteColor);

        values.put("record_path", recordPath);
        values.put("record_synced", recordSynced);

        return values;
    }

    /**
     * The cursor must be non-null and positioned on a row.
     */
    public Note(Cursor cursor) {
        noteId = cursor.getLong(cursor.getColumnIndex("note_id"));
        bookId = cursor.getString(cursor.getColumnIndex("bid"));
        page = cursor.getInt(cursor.getColumnIndex("page"));

        answerNoteId = cursor.getInt(cursor.getColumnIndex("answer_note_id"));

        posX = cursor.getInt(cursor.getColumnIndex("pos_x"));
        posY = cursor.getInt(cursor.getColumnIndex("pos_y"));
        sizeW = cursor.getInt(cursor.getColumnIndex("size_w"));
        sizeH = cursor.getInt(cursor.getColumnIndex("size_h"));

        noteType = cursor.getInt(cursor.getColumnIndex("note_type"));
        noteText = cursor.getString(cursor.getColumnIndex("note_text"));
        noteColor = cursor.getInt(cursor.getColumnIndex("note_color"));

        recordPath = cursor.getString(cursor.getColumnIndex("record_path"));
        int intSynced = cursor.getInt(cursor.getColumnIndex("record_synced"));
        //int to boolean
        recordSynced = intSynced == 1;
    }
}
