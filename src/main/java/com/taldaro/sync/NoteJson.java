/*
 * Converts a book's reading state to and from the JSON backup format sketched above
 * buildBackupJson. Export reads the last page, bookmarks, text, answer and audio notes, and quiz
 * answers from their stores and writes one object. Each import method takes one array from such an
 * object and adds entries to a sparse array the caller supplies. Pages are 1-based in the JSON and
 * 0-based in memory, so exports add 1 and imports subtract 1. Quiz answers are the exception:
 * their page is written and read unchanged.
 */
package com.taldaro.sync;

import android.content.Context;
import android.util.LongSparseArray;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.taldaro.StoragePaths;
import com.taldaro.database.AnsweredStore;
import com.taldaro.database.BookAnnotationDao;
import com.taldaro.database.BookmarkStore;
import com.taldaro.database.DownloadDao;
import com.taldaro.database.DownloadItem;
import com.taldaro.database.LastPageDao;
import com.taldaro.database.Note;
import com.taldaro.database.NoteDao;
import com.taldaro.database.QuizAnswer;
import com.taldaro.session.UserSession;
import com.taldaro.util.file.DirectoryUtils;
import com.taldaro.viewer.cache.BookPageIndex;
import com.taldaro.viewer.cache.CachePaths;
import com.taldaro.viewer.media.ColorPickerPage;
import com.taldaro.viewer.quiz.util.QuizViewUtils;
import com.taldaro.viewer.res.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoteJson extends JsonKeys {

    /**
     * Answer notes carry no note ID or position in the JSON, so an ID is built from the clock. For
     * example, id 4 on JSON page 2 gives page 1 and noteId = currentTimeMillis - (1*1000 + 4*10),
     * that is, now minus 1040. A missing field makes getInt or getString throw JSONException, and
     * entries put before it stay in notes.
     */
    public static void importAnswerNotes(Context context, String bookId,
                                         LongSparseArray<Note> notes, JSONArray answerNotes)
            throws JSONException {
        if (notes == null || answerNotes == null || answerNotes.length() <= 0) {
            return;
        }
        // Every answer note gets the same size from resources, and its position stays at the
        // origin.
        int width = (int) context.getResources()
                .getDimension(R.dimen.note_width);
        int height = (int) context.getResources()
                .getDimension(R.dimen.note_height);

        int len = answerNotes.length();
        for (int i = 0; i < len; i++) {
            JSONObject aNote = answerNotes.getJSONObject(i);

            int qid = aNote.getInt("id");
            int page = aNote.getInt("page") - 1;
            String text = aNote.getString("text");

            Note note = new Note();
            note.bookId = bookId;
            note.answerNoteId = qid;
            note.page = page;
            note.noteId = System.currentTimeMillis() - (page * 1000 + qid * 10);
            note.posX = 0;
            note.posY = 0;
            note.sizeW = width;
            note.sizeH = height;
            note.noteText = text;
            note.noteColor = 1000;
            // Type 3 is the type answerNotesJson reads back on export.
            note.noteType = 3;
            note.recordPath = null;

            // Keyed by getPageNoteKey rather than by note.noteId, unlike text and audio notes.
            notes.put(note.getPageNoteKey(), note);
        }
    }

    /**
     * Each entry is stored under BookAnnotationDao.pageKey(page, quiz_id), so a later entry for
     * the same page and quiz replaces an earlier one. The page is used as read, matching
     * quizAnswersJson, which writes it without an offset.
     */
    public static void importQuizAnswers(String bookId, SparseArray<QuizAnswer> answers,
                                         JSONArray answerJson) throws JSONException {
        if (answers == null || answerJson == null || answerJson.length() <= 0) {
            return;
        }
        int len = answerJson.length();
        for (int i = 0; i < len; i++) {
            JSONObject aAnswer = answerJson.getJSONObject(i);
            // Entries written without a type cannot be decoded and are skipped.
            if (!aAnswer.has("type")) {
                continue;
            }
            String qtype = aAnswer.getString("type");

            QuizAnswer result = new QuizAnswer();
            result.bookId = bookId;
            result.page = aAnswer.getInt("page");
            // The stored answer string is decoded through QuizViewUtils.fromStoredAnswer for its
            // question type; export passes answers through toStoredAnswer.
            result.quizAnswer = QuizViewUtils.fromStoredAnswer(qtype, aAnswer.getString("answer"));
            result.quizIndex = aAnswer.getInt("quiz_id");
            result.quizResult = aAnswer.getBoolean("checked");

            answers.put(BookAnnotationDao.pageKey(result.page, result.quizIndex), result);
        }
    }

    /**
     * JSON pages are 1-based, so [1, 2] marks keys 0 and 1. Existing entries are kept, and only
     * true values are added.
     */
    public static void importBookmarks(SparseBooleanArray bookmarks, JSONArray bookmarkJson)
            throws JSONException {
        if (bookmarks == null || bookmarkJson == null || bookmarkJson.length() <= 0) {
            return;
        }
        int len = bookmarkJson.length();
        for (int i = 0; i < len; i++) {
            int page = bookmarkJson.getInt(i);
            bookmarks.put(page - 1, true);
        }
    }

    // only import text notes
    public static void importTextNotes(Context context, String bookId,
                                       LongSparseArray<Note> notes, JSONArray textNotes)
            throws JSONException {
        // Each note keeps its JSON id as both noteId and its key in notes, so if an id appears
        // twice, the last entry wins.
        if (notes == null || textNotes == null || textNotes.length() <= 0) {
            return;
        }
        int width = (int) context.getResources().getDimension(R.dimen.note_width);
        int height = (int) context.getResources().getDimension(R.dimen.note_height);

        int len = textNotes.length();
        for (int i = 0; i < len; i++) {
            JSONObject aNote = textNotes.getJSONObject(i);

            String color = aNote.getString("color");
            long time = aNote.getLong("id");
            int page = aNote.getInt("page") - 1;
            int px = aNote.getInt("x");
            int py = aNote.getInt("y");
            String text = aNote.getString("text");

            Note note = new Note();
            note.bookId = bookId;
            note.noteId = time;
            note.page = page;
            note.posX = px;
            note.posY = py;
            note.sizeW = width;
            note.sizeH = height;
            note.noteText = text;
            // The color name is mapped back to the stored color value; textNotesJson writes it
            // with ColorPickerPage.colorName.
            note.noteColor = ColorPickerPage.colorFromName(color);
            // Type 1 is the type textNotesJson exports.
            note.noteType = 1;
            note.recordPath = null;

            notes.put(note.noteId, note);
        }
    }

    // only import audio notes
    public static void importAudioNotes(Context context, String bookId,
                                        LongSparseArray<Note> notes, JSONArray audioNotes)
            throws JSONException {
        if (notes == null || audioNotes == null || audioNotes.length() <= 0) {
            return;
        }
        // The book's download folder is looked up once and used below to build fallback recording
        // paths.
        DownloadItem userItem = DownloadDao.getInstance(context)
                .getUserDownload(bookId);
        String bookHomePath = StoragePaths.getItemPath(userItem);

        int width = (int) context.getResources().getDimension(R.dimen.audio_note_width);
        int height = (int) context.getResources().getDimension(R.dimen.audio_note_height);

        int len = audioNotes.length();
        for (int i = 0; i < len; i++) {
            JSONObject aNote = audioNotes.getJSONObject(i);

            long time = aNote.getLong("id");
            int page = aNote.getInt("page") - 1;
            int px = aNote.getInt("x");
            int py = aNote.getInt("y");

            Note note = new Note();
            note.bookId = bookId;
            note.noteId = time;
            note.page = page;
            note.posX = px;
            note.posY = py;
            note.sizeW = width;
            note.sizeH = height;
            note.noteType = 2;
            note.recordSynced = true;

            // The recording path is chosen in this order. First comes the path NoteDao already
            // holds for this note, if that file exists. Next is the page audio path under the book
            // folder. If no file is there either, the same path is used with ".wav" replaced by
            // ".mp3".
            String path = NoteDao.getInstance(context)
                    .getRecordPath(bookId, 2, note.noteId);
            note.recordPath = path;
            if (note.recordPath == null || !DirectoryUtils.exists(path)) {
                note.recordPath = CachePaths.getBookPageAudioPath(
                        context, bookHomePath, note.page, note.noteId);
                if (!DirectoryUtils.exists(note.recordPath)) {
                    // no wav file, fall back to the mp3 one
                    note.recordPath = note.recordPath.replace(".wav", ".mp3");
                }
            }
            // Audio notes are keyed by noteId, like text notes, so a repeated id replaces the
            // earlier note.
            notes.put(note.noteId, note);
        }
    }

    /*
    {
        "device": { ... },
        "version": 2,                 // backup version
        "timestamp": 1234567,
        // ---------------------------Book Data -----------------------------------
        "last_page": 2,
        "bookmarks": [1 ,2],
        "text_notes": [
            {
                "id": 12345678,
                "page": 2,
                "x": 100, "y": 100,
                "text": "text",
                "color": "white"
            }
        ],
        "answer_notes": [
            {
                "id": 4, "page": 2, "text": "text"
            }
        ],
        "audio_notes": [
            {
                "id": 12345678,
                "page": 2,
                "x": 100, "y": 100,
            }
        ],
        "answers": [    // answered quizzes
            {
                "page": 2,
                "quiz_id": 22201,
                "type": "poll",
                "checked": true,
                "answer": "Answer"
            },
            {
                "page": 3,
                "quiz_id": 22201,
                "type": "mc",
                "checked": true,
                "answer": "D"
            }
        ]
    }
     */
    public static JSONObject buildBackupJson(Context context, String bookId, long time) {
        // The object is filled field by field. A JSONException stops at the failing field and
        // prints the trace; the object is returned with the fields put so far and is never null.
        JSONObject json = new JSONObject();

        try {
            json.put("device", JsonKeys.createDeviceJson(context));
            json.put("version", 2);
            json.put("timestamp", time);

            // For example, stored page 0 is written as 1.
            json.put("last_page", lastPageJson(context, bookId)); // only one number

            json.put("bookmarks", bookmarksJson(context, bookId));

            json.put("text_notes", textNotesJson(context, bookId));

            json.put("answer_notes", answerNotesJson(context, bookId));

            json.put("audio_notes", audioNotesJson(context, bookId));

            json.put("answers", quizAnswersJson(context, bookId));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Reads the whole stream with the platform default charset and joins lines with no separator,
     * so line breaks are dropped before parsing. Returns null on a read or parse error. The reader
     * is not closed here, so closing input is left to the caller.
     */
    public static JSONObject readJsonObject(InputStream input) {
        BufferedReader in = new BufferedReader(new InputStreamReader(input));
        StringBuilder builder = new StringBuilder();
        try {
            String line;
            while ((line = in.readLine()) != null) {
                builder.append(line);
            }
            return new JSONObject(builder.toString());
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Exports the current user's type-3 notes for this book; a null list from the DAO gives an
     * empty array. A JSONException ends the loop but keeps the entries added before it.
     */
    private static JSONArray answerNotesJson(Context context, String bookId) {
        ArrayList<Note> answerNotes = BookAnnotationDao.getInstance(context)
                .getNotes(UserSession.getUserId(context), bookId, 3);
        JSONArray jsonArray = new JSONArray();
        if (answerNotes == null) {
            return jsonArray;
        }
        try {
            for (Note note : answerNotes) {
                JSONObject aNote = new JSONObject();

                // The answer note's own id is written rather than noteId, because
                // importAnswerNotes rebuilds noteId from the clock, the page and this id.
                aNote.put("id", note.answerNoteId);
                aNote.put("page", note.page + 1);
                // Through ConvertUtils.toCharset, the text comes back unchanged when the platform
                // default charset is UTF-8.
                aNote.put("text", ConvertUtils.toCharset(note.noteText, "utf-8"));

                jsonArray.put(aNote);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonArray;
    }

    // get all the quiz answers with question types
    private static JSONArray quizAnswersJson(Context context, String bookId) {
        // Question types are held per page, then per quiz index, in the nested sparse array.
        // importQuizAnswers drops any entry that has no type.
        SparseArray<SparseArray<String>> qTypes = BookPageIndex.loadQuestionTypes(context, bookId);
        ArrayList<QuizAnswer> answers = AnsweredStore.getInstance(context)
                .getAnswersForBook(bookId);
        JSONArray jsonArray = new JSONArray();
        if (answers == null) {
            return jsonArray;
        }
        try {
            for (QuizAnswer answer : answers) {
                JSONObject aAnswer = new JSONObject();
                // answers without known question types are skipped
                if (qTypes.get(answer.page) != null
                        && qTypes.get(answer.page).get(answer.quizIndex) != null) {
                    String type = qTypes.get(answer.page).get(answer.quizIndex);
                    String safeAnswer = QuizViewUtils.toStoredAnswer(type, answer.quizAnswer);

                    // The page is written without the +1 used for notes and bookmarks, and
                    // importQuizAnswers reads it back as is.
                    aAnswer.put("page", answer.page);
                    aAnswer.put("type", type);
                    aAnswer.put("quiz_id", answer.quizIndex);
                    aAnswer.put("checked", answer.quizResult);
                    aAnswer.put("answer", ConvertUtils.toCharset(safeAnswer, "utf-8"));
                    jsonArray.put(aAnswer);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonArray;
    }

    /**
     * Stored 0-based pages become 1-based, so [0, 4] is written as [1, 5]; a null list gives an
     * empty array.
     */
    private static JSONArray bookmarksJson(Context context, String bookId) {
        ArrayList<Integer> bookmarks = BookmarkStore.getInstance(context)
                .getPages(bookId);
        JSONArray jsonArray = new JSONArray();
        if (bookmarks == null) {
            return jsonArray;
        }
        for (Integer page : bookmarks) {
            jsonArray.put(page + 1); // use value from 1 ~ n
        }
        return jsonArray;
    }

    private static int lastPageJson(Context context, String bookId) {
        return LastPageDao.getInstance(context)
                .getPage(bookId) + 1; // add 1 so that page starts from 1
    }

    /**
     * Exports the current user's type-1 notes with id, position, text and color name, the same
     * keys importTextNotes reads.
     */
    private static JSONArray textNotesJson(Context context, String bookId) {
        ArrayList<Note> notes = BookAnnotationDao.getInstance(context)
                .getNotes(UserSession.getUserId(context), bookId, 1);
        JSONArray jsonArray = new JSONArray();
        if (notes == null) {
            return jsonArray;
        }
        try {
            for (Note note : notes) {
                JSONObject aNote = new JSONObject();
                aNote.put("id", note.noteId);
                aNote.put("page", note.page + 1); // 0 to n -> 1 to n+1
                aNote.put("text", ConvertUtils.toCharset(note.noteText, "utf-8"));
                aNote.put("x", note.posX);
                aNote.put("y", note.posY);
                aNote.put("color", ColorPickerPage.colorName(note.noteColor));

                jsonArray.put(aNote);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonArray;
    }

    /**
     * Only notes returned by getSyncedNotes are exported, and they carry no text or file path;
     * importAudioNotes finds the recording from NoteDao or the book folder using id and page.
     */
    private static JSONArray audioNotesJson(Context context, String bookId) {
        ArrayList<Note> notes = BookAnnotationDao.getInstance(context)
                .getSyncedNotes(UserSession.getUserId(context), bookId, 2);
        JSONArray jsonArray = new JSONArray();
        if (notes == null) {
            return jsonArray;
        }
        try {
            for (Note note : notes) {
                JSONObject aNote = new JSONObject();
                aNote.put("id", note.noteId);
                aNote.put("page", note.page + 1); // 0 to n -> 1 to n+1
                aNote.put("x", note.posX);
                aNote.put("y", note.posY);

                jsonArray.put(aNote);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonArray;
    }
}
