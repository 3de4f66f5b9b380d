/*
 * Parses a book's content.xml, decrypting it first when FileCipher finds a header signature, and
 * builds static per-page indexes of annotation elements keyed by each page's integer Index
 * attribute: questions, blurs, focus areas, exercises, answer notes, reveal sheets, answer sheets
 * and media. loadContent must run before the getters are useful, because it replaces contentRoot
 * and then rebuilds every index from it. Getters return null until a load has created their array,
 * and the ForFocus variants further filter a page's items with FocusHitTest against a FocusPage.
 * loadQuestionTypes either reuses the question index of the loaded book or parses another
 * downloaded book's content, without touching the static state, to map page to question Index to
 * type name.
 */
package com.taldaro.viewer.cache;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.annotation.NonNull;

import com.taldaro.StoragePaths;
import com.taldaro.database.DownloadDao;
import com.taldaro.database.DownloadItem;
import lib.xmlparser.XmlBookParser;
import com.taldaro.util.crypto.FileCipher;
import com.taldaro.util.crypto.FileExtensions;
import com.taldaro.viewer.BookConfig;
import com.taldaro.viewer.focus.FocusHitTest;
import com.taldaro.viewer.focus.FocusPage;
import com.taldaro.viewer.res.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import lib.xmlparser.LObject;

/**
 * All state is static, so loading one book replaces every index built for the previous one.
 */
public class BookPageIndex {
    /**
     * AUTOPLAY names an attribute read from audio elements; the other constants name child
     * elements of a page element, looked up with getChildArray.
     */
    public static final String AUTOPLAY = "autoplay";
    public static final String PAGELINK = "pagelink";
    public static final String AUDIO = "audio";
    public static final String VIDEO = "video";
    public static final String IMAGE = "image";
    public static final String WIDGET = "widget";
    public static final String GAME = "game";
    public static final String WEB = "web";
    public static final String MAP = "map";
    public static final String PEN = "pen";
    public static final String ANSWERNOTE = "answernote";
    public static final String REVEAL_ANSWER_SHEET = "revealanswersheet";
    public static final String BLUR = "blur";
    public static final String MCQ = "mcq";
    public static final String SAQ = "saq";
    public static final String WOQ = "woq";
    public static final String CBQ = "cbq";
    public static final String CWQ = "cwq";
    public static final String CDQ = "cdq";
    public static final String DDQ = "ddq";
    public static final String FOCUS = "focus";
    public static final String EXERCISE = "exercise";
    
    /**
     * Stays true until loadMapEnabled reads the resource; collectMedia skips map elements whenever
     * it is false.
     */
    private static boolean mapEnabled = true;
    /**
     * getPageList expects the path spindlebook, then pageinfo, then page elements under this root.
     */
    private static LObject contentRoot;
    /**
     * Each of these maps a page Index to that page's items; each build method replaces its array
     * wholesale, so they stay null until the first load.
     */
    private static SparseArray<ArrayList<LObject>> answerNotesByPage;
    /**
     * Holds only the first answersheet element of each page, not a list.
     */
    private static SparseArray<LObject> answerSheetByPage;
    private static SparseArray<ArrayList<LObject>> questionsByPage;
    private static SparseArray<ArrayList<LObject>> blursByPage;
    private static SparseArray<ArrayList<LObject>> focusByPage;
    private static SparseArray<ArrayList<LObject>> revealSheetsByPage;
    private static SparseArray<ArrayList<LObject>> exercisesByPage;
    private static SparseArray<ArrayList<LObject>> mediaByPage;

    /**
     * Default scorability by element name; isScorable treats any name missing from this map as
     * scorable.
     */
    private static HashMap<String, Boolean> scorableTypes = new HashMap<String, Boolean>() {{
        put(MCQ, true);
        put(SAQ, true);
        put(WOQ, false);
        put(CBQ, true);
        put(CWQ, true);
        put(CDQ, true);
        put(DDQ, true);
    }};
    /**
     * The order of these arrays fixes the order of collected items within a page: all elements of
     * the first type, then all of the next, and so on.
     */
    public static final String[] mediaTypes = {PAGELINK, AUDIO, VIDEO, IMAGE, WIDGET, GAME, WEB, MAP, PEN};
    public static final String[] questionTypes = {MCQ, SAQ, WOQ, CBQ, CWQ, CDQ, DDQ};

    /**
     * Returns null before any load; afterwards every page with a numeric Index has a list,
     * possibly empty.
     */
    public static ArrayList<LObject> getRevealSheets(int pageIndex) {
        if (revealSheetsByPage == null) {
            return null;
        }

        return revealSheetsByPage.get(pageIndex);
    }

    /**
     * Returns null before any load, an empty list for an unindexed page, otherwise the sheets
     * whose rect FocusHitTest places inside the focus page.
     */
    public static ArrayList<LObject> getRevealSheetsForFocus(int pageIndex, FocusPage focusPage) {
        if (revealSheetsByPage == null) {
            return null;
        }

        ArrayList<LObject> allItems = revealSheetsByPage.get(pageIndex);
        ArrayList<LObject> result = new ArrayList<LObject>();
        if (allItems == null) {
            return result;
        }

        for (LObject item : allItems) {
            if (FocusHitTest.objectRectInside(focusPage, item)) {
                result.add(item);
            }
        }

        return result;
    }

    /**
     * Keeps only elements that pass RectValidator.hasRect; the other collect methods except media
     * and questions follow the same pattern.
     */
    private static ArrayList<LObject> collectRevealSheets(LObject pageObj) {
        ArrayList<LObject> items = new ArrayList<LObject>();
        final ArrayList<LObject> src = pageObj.getChildArray(REVEAL_ANSWER_SHEET);

        if (src != null) {
            for (LObject revealSheet : src) {
                if (RectValidator.hasRect(revealSheet)) {
                    items.add(revealSheet);
                }
            }
        }

        return items;
    }

    /**
     * size() is called on the stored sheet element itself, so a sheet element whose size is zero
     * counts as no sheet.
     */
    public static boolean hasAnswerSheet(int pageIndex) {
        return answerSheetByPage != null
                && answerSheetByPage.get(pageIndex) != null
                && answerSheetByPage.get(pageIndex).size() > 0;
    }

    public static boolean hasQuestions(int pageIndex) {
        return questionsByPage != null && questionsByPage.get(pageIndex) != null
                && questionsByPage.get(pageIndex).size() > 0;
    }

    /**
     * True only when at least one indexed focus item has a reveal answer according to
     * FocusHitTest.
     */
    public static boolean hasFocusExercise(int pageIndex) {
        ArrayList<LObject> items = getFocusItems(pageIndex);
        if (items == null || items.size() <= 0) {
            return false;
        }

        for (LObject lObject : items) {
            if (FocusHitTest.hasRevealAnswer(lObject)) {
                return true;
            }
        }

        return false;
    }

    public static boolean hasRevealSheets(int pageIndex) {
        ArrayList<LObject> revealSheets = getRevealSheets(pageIndex);
        return revealSheets != null && revealSheets.size() > 0;
    }

    /**
     * Stops at the first matching sheet, so it is true exactly when getRevealSheetsForFocus would
     * return a non-empty list.
     */
    public static boolean hasRevealSheetForFocus(int pageIndex, FocusPage focusPage) {
        ArrayList<LObject> sheets = getRevealSheets(pageIndex);
        if (sheets == null) {
            return false;
        }

        for (LObject sheet : sheets) {
            if (FocusHitTest.objectRectInside(focusPage, sheet)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Reads questionsByPage directly, with no null check like the other getters have, so it relies
     * on loadContent having run.
     */
    public static boolean hasScorableQuestions(int pageIndex) {
        return anyScorable(questionsByPage.get(pageIndex));
    }

    /**
     * A null or empty list yields false.
     */
    public static boolean anyScorable(ArrayList<LObject> questions) {
        if (questions != null) {
            for (LObject question : questions) {
                if (isScorable(question)) {
                    return true;
                }
            }
        }

        return false;
    }

    public static void loadBook(Context context, String id) {
        // PageImages.rootPath is concatenated directly with "info", so it has to end with a
        // separator.
        loadContent(context, PageImages.rootPath, id);
    }
    
    public static void loadContent(Context ctx, String rootPath, String bookId) {
        // For example a rootPath of "/books/b1/" gives "/books/b1/info/content.xml" before
        // resolveExtension adjusts the file name.
        final String path = FileExtensions.resolveExtension(rootPath + "info" + File.separator + "content.xml");
        if (FileCipher.hasHeaderSignature(path)) {
            // The book id is passed to the decryption call together with the path.
            contentRoot = new XmlBookParser().parseContent(FileCipher.decryptBytes(bookId, path));
        } else {
            contentRoot = new XmlBookParser().parseFile(path);
        }

        // Order matters: contentRoot is assigned first because every build step reads it through
        // getPageList, and loadMapEnabled also builds the media index, which depends on the flag
        // it sets.
        loadMapEnabled(ctx);
        buildQuestionIndex(ctx);
        buildBlurIndex();
        buildFocusIndex();
        buildExerciseIndex();
        buildAnswerNoteIndex();
        buildRevealSheetIndex();
        buildAnswerSheetIndex();
    }

    /**
     * An explicit Scorable value of "false" always wins; any other value, or none, falls back to
     * the type default.
     */
    public static boolean isScorable(LObject child){
        final String name = child.name;
        // Traced: a woq element with Scorable="true" has default false and an attribute other than
        // "false", so it returns false; an mcq with Scorable="false" returns false; an element
        // named outside the map returns true unless marked "false".
        final boolean defaultValue = scorableTypes.get(name) != null ? scorableTypes.get(name) : true;
        return child.getValue("Scorable") != null && child.getValue("Scorable").equals("false") ? false : defaultValue;
    }

    /**
     * Stores a list for every page with a numeric Index, even an empty one; a later page with the
     * same Index overwrites the earlier entry.
     */
    public static void buildAnswerNoteIndex() {
        final ArrayList<LObject> pages = getPageList();

        answerNotesByPage = new SparseArray<ArrayList<LObject>>();

        if (pages != null) {
            for (LObject pageObj : pages) {
                try {
                    // A missing Index reaches parseInt as null and throws NumberFormatException
                    // too, so such pages are skipped after the stack trace is printed.
                    int i = Integer.parseInt(pageObj.getValue("Index"));
                    answerNotesByPage.put(i, collectAnswerNotes(pageObj));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Pages with no answersheet get no entry, so getAnswerSheet returns null for them.
     */
    private static void buildAnswerSheetIndex() {
        final ArrayList<LObject> pages = getPageList();

        answerSheetByPage = new SparseArray<LObject>();

        if (pages == null) {
            return;
        }

        for (LObject pageObj : pages) {
            final ArrayList<LObject> answerSheets = pageObj.getChildArray("answersheet");
            if (answerSheets != null && answerSheets.size() > 0) {
                try {
                    int i = Integer.parseInt(pageObj.getValue("Index"));
                    answerSheetByPage.put(i, answerSheets.get(0));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void buildBlurIndex() {
        final ArrayList<LObject> pages = getPageList();

        blursByPage = new SparseArray<ArrayList<LObject>>();

        if (pages != null) {
            for (LObject pageObj : pages) {
                try {
                    int i = Integer.parseInt(pageObj.getValue("Index"));
                    blursByPage.put(i, collectBlurs(pageObj));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Unlike the blur and answer-note indexes, only pages with at least one exercise get an entry,
     * so getExercises returns null for the rest.
     */
    public static void buildExerciseIndex() {
        final ArrayList<LObject> pages = getPageList();

        exercisesByPage = new SparseArray<ArrayList<LObject>>();

        if (pages != null) {
            for (LObject pageObj : pages) {
                ArrayList<LObject> exercises = collectExercises(pageObj);
                if (exercises.size() > 0) {
                    try {
                        int i = Integer.parseInt(pageObj.getValue("Index"));
                        exercisesByPage.put(i, exercises);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * As with exercises, pages without focus items get no entry and getFocusItems returns null for
     * them.
     */
    public static void buildFocusIndex() {
        final ArrayList<LObject> pages = getPageList();

        focusByPage = new SparseArray<ArrayList<LObject>>();

        if (pages != null) {
            for (LObject pageObj : pages) {
                ArrayList<LObject> focusItems = collectFocusItems(pageObj);
                if (focusItems.size() > 0) {
                    try {
                        int i = Integer.parseInt(pageObj.getValue("Index"));
                        focusByPage.put(i, focusItems);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Called from loadMapEnabled after the flag is set, because collectMedia filters map elements
     * by it.
     */
    private static void buildMediaIndex() {
        final ArrayList<LObject> pages = getPageList();

        mediaByPage = new SparseArray<>();

        if (pages != null) {
            for (LObject pageObj : pages) {
                try {
                    int i = Integer.parseInt(pageObj.getValue("Index"));
                    mediaByPage.put(i, collectMedia(pageObj));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static void loadMapEnabled(Context context){
        mapEnabled = context.getResources().getBoolean(R.bool.MAP_ENABLED_RES);
        buildMediaIndex();
    }

    private static void buildQuestionIndex(Context context) {
        // When this resource is false the array stays empty, so getQuestions returns null and
        // hasQuestions false for every page.
        boolean indexingEnabled = context.getResources().getBoolean(R.bool.QUESTION_INDEX_ENABLED_RES);
        final ArrayList<LObject> pages = getPageList();

        questionsByPage = new SparseArray<ArrayList<LObject>>();

        if (pages != null && indexingEnabled) {
            for (LObject pageObj : pages) {
                try {
                    int i = Integer.parseInt(pageObj.getValue("Index"));
                    questionsByPage.put(i, collectQuestions(pageObj));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void buildRevealSheetIndex() {
        final ArrayList<LObject> pages = getPageList();

        revealSheetsByPage = new SparseArray<>();

        if (pages != null) {
            for (LObject pageObj : pages) {
                try {
                    int i = Integer.parseInt(pageObj.getValue("Index"));
                    revealSheetsByPage.put(i, collectRevealSheets(pageObj));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the whole tree from the last load, or null before one.
     */
    public static LObject getContentRoot() {
        return contentRoot;
    }

    private static ArrayList<LObject> collectAnswerNotes(LObject pageObj) {
        ArrayList<LObject> items = new ArrayList<LObject>();
        final ArrayList<LObject> src = pageObj.getChildArray(ANSWERNOTE);

        if (src != null) {
            for (LObject answerNote : src) {
                if (RectValidator.hasRect(answerNote)) {
                    items.add(answerNote);
                }
            }
        }

        return items;
    }

    public static ArrayList<LObject> getAnswerNotes(int pageIndex) {
        if (answerNotesByPage == null) {
            return null;
        }

        return answerNotesByPage.get(pageIndex);
    }

    public static LObject getAnswerSheet(int pageIndex) {
        if (answerSheetByPage == null) {
            return null;
        }

        return answerSheetByPage.get(pageIndex);
    }

    /**
     * @param lang      language matched case-insensitively against each file's Language value
     */
    public static String findAudioPath(int pageIndex, @NonNull String lang) {
        // Scans the page's media in index order and returns the Path of the first file whose
        // Language matches, taken only from audio elements whose autoplay is "on"; a file without
        // Language never matches, since equalsIgnoreCase returns false on null. Returns null when
        // nothing matches.
        if (mediaByPage != null && mediaByPage.get(pageIndex) != null && mediaByPage.get(pageIndex).size() > 0) {
            for (LObject media : mediaByPage.get(pageIndex)) {
                if (media == null || !AUDIO.equals(media.name) || !"on".equals(media.getValue(AUTOPLAY))) {
                    continue;
                }

                final ArrayList<LObject> files = media.getChildArray("file");
                if (files != null && files.size() > 0) {
                    for (LObject lObject : files) {
                        if (lang.equalsIgnoreCase(lObject.getValue("Language"))) {
                            return lObject.getValue("Path");
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Unlike findAudioPath, only the first file child of each audio element is used and language
     * is ignored; passing false for onlyAutoPlayOn includes audio regardless of autoplay.
     */
    public static ArrayList<String> getAudioPaths(boolean onlyAutoPlayOn, int pageIndex) {
        ArrayList<String> items = new ArrayList<String>();

        if (mediaByPage != null && mediaByPage.get(pageIndex) != null && mediaByPage.get(pageIndex).size() > 0) {
            for (LObject media : mediaByPage.get(pageIndex)) {
                if (media == null || !AUDIO.equals(media.name) || (onlyAutoPlayOn && !"on".equals(media.getValue(AUTOPLAY)))) {
                    continue;
                }

                final LObject file = media.getChildObject("file");
                if (file != null) {
                    items.add(file.getValue("Path"));
                }
            }
        }

        return items;
    }

    public static ArrayList<LObject> getBlurs(int pageIndex) {
        if (blursByPage == null) {
            return null;
        }

        return blursByPage.get(pageIndex);
    }

    private static ArrayList<LObject> collectBlurs(LObject pageObj) {
        ArrayList<LObject> items = new ArrayList<LObject>();
        final ArrayList<LObject> src = pageObj.getChildArray(BLUR);

        if (src != null) {
            for (LObject blur : src) {
                if (RectValidator.hasRect(blur)) {
                    items.add(blur);
                }
            }
        }

        return items;
    }

    /**
     * Returns the stored array itself, so changes made by a caller alter the index.
     */
    public static SparseArray<ArrayList<LObject>> getExerciseIndex() {
        return exercisesByPage;
    }

    /**
     * @return null if no exercises found
     */
    public static ArrayList<LObject> getExercises(int pageIndex) {
        if (exercisesByPage == null) {
            return null;
        }

        return exercisesByPage.get(pageIndex);
    }

    private static ArrayList<LObject> collectExercises(LObject pageObj) {
        ArrayList<LObject> items = new ArrayList<LObject>();
        final ArrayList<LObject> src = pageObj.getChildArray(EXERCISE);

        if (src != null) {
            for (LObject exercise : src) {
                if (RectValidator.hasRect(exercise)) {
                    items.add(exercise);
                }
            }
        }

        return items;
    }

    public static ArrayList<LObject> getFocusItems(int pageIndex) {
        if (focusByPage == null) {
            return null;
        }

        return focusByPage.get(pageIndex);
    }

    /**
     * Unlike the other ForFocus methods this tests the item's reveal answer, not the item's own
     * rect, and drops items with no reveal answer.
     */
    public static ArrayList<LObject> getFocusItemsForFocus(
            int pageIndex, FocusPage focusPage) {
        if (focusByPage == null) {
            return null;
        }

        ArrayList<LObject> allItems = focusByPage.get(pageIndex);
        ArrayList<LObject> result = new ArrayList<LObject>();
        if (allItems == null) {
            return result;
        }

        for (LObject item : allItems) {
            if (FocusHitTest.hasRevealAnswer(item)
                    && FocusHitTest.revealAnswerInside(focusPage, item)) {
                result.add(item);
            }

        }

        return result;
    }

    private static ArrayList<LObject> collectFocusItems(LObject pageObj) {
        ArrayList<LObject> items = new ArrayList<LObject>();
        final ArrayList<LObject> src = pageObj.getChildArray(FOCUS);

        if (src != null) {
            for (LObject focus : src) {
                if (RectValidator.hasRect(focus)) {
                    items.add(focus);
                }
            }
        }

        return items;
    }

    public static ArrayList<LObject> getMediaItems(int pageIndex) {
        if (mediaByPage == null) {
            return null;
        }

        return mediaByPage.get(pageIndex);
    }

    /**
     * Keeps items that FocusHitTest counts as media and whose rect lies inside the focus page;
     * returns null only before any load.
     */
    public static ArrayList<LObject> getMediaItemsForFocus(int pageIndex, FocusPage focusPage) {
        if (mediaByPage == null) {
            return null;
        }

        ArrayList<LObject> allItems = mediaByPage.get(pageIndex);
        ArrayList<LObject> result = new ArrayList<LObject>();
        if (allItems == null) {
            return result;
        }

        for (LObject item : allItems) {
            if (FocusHitTest.isMediaType(item) && FocusHitTest.objectRectInside(focusPage, item)) {
                result.add(item);
            }
        }

        return result;
    }

    /**
     * Media elements must pass RectValidator.hasValidRectAndIcon rather than hasRect.
     */
    private static ArrayList<LObject> collectMedia(LObject pageObj) {
        ArrayList<LObject> items = new ArrayList<>();

        for (String mediaType : mediaTypes) {
            // skip if map feature is not enabled & current type is map
            if(MAP.equalsIgnoreCase(mediaType) && !mapEnabled) {
                continue;
            }

            final ArrayList<LObject> src = pageObj.getChildArray(mediaType);
            if (src != null) {
                for (LObject media : src) {
                    if (RectValidator.hasValidRectAndIcon(media)) {
                        items.add(media);
                    }
                }
            }
        }

        return items;
    }

    /**
     * Recomputes from contentRoot instead of reading mediaByPage, but still goes through
     * collectMedia, so map elements are left out when mapEnabled is false.
     */
    public static ArrayList<String> getMustWatchPaths() {
        final ArrayList<LObject> pages = getPageList();
        ArrayList<String> mustWatchPaths = new ArrayList<String>();

        if (pages == null) {
            return mustWatchPaths;
        }

        for (LObject pageObj : pages) {
            final ArrayList<LObject> mediaItems = collectMedia(pageObj);

            for (LObject mediaObj : mediaItems) {
                final LObject lObject = mediaObj.getChildObject("file");
                String path = null;
                if (lObject != null) {
                    path = lObject.getValue("Path");
                }

                // MustWatch is compared ignoring case and paths are deduplicated in first-seen
                // order; for example two pages whose video has MustWatch="TRUE" and Path "v.mp4"
                // give the single-entry list ["v.mp4"].
                if ("true".equalsIgnoreCase(mediaObj.getValue("MustWatch"))
                        && !TextUtils.isEmpty(path) && !mustWatchPaths.contains(path)) {
                    mustWatchPaths.add(path);
                }
            }
        }

        return mustWatchPaths;
    }

    /**
     * The spindlebook child is dereferenced without a check, so a root lacking it throws; an
     * absent or empty pageinfo gives null.
     */
    private static ArrayList<LObject> getPageList() {
        if (contentRoot != null) {
            final LObject pageInfo = contentRoot.getChildObject("spindlebook").getChildObject("pageinfo");

            if (pageInfo != null && pageInfo.size() > 0) {
                return pageInfo.getChildArray("page");
            }
        }

        return null;
    }

    /**
     * Performs the same traversal as getPageList on a tree passed in, used for books other than
     * the loaded one.
     */
    private static ArrayList<LObject> getPageListOf(LObject xmlObj) {
        if (xmlObj != null) {
            final LObject pageInfo = xmlObj.getChildObject("spindlebook").getChildObject("pageinfo");
            if (pageInfo != null && pageInfo.size() > 0) {
                return pageInfo.getChildArray("page");
            }
        }

        return null;
    }

    public static ArrayList<LObject> getQuestions(int pageIndex) {
        if (questionsByPage == null) {
            return null;
        }

        return questionsByPage.get(pageIndex);
    }

    /**
     * Keeps the questions that FocusHitTest.isQuizSolved accepts for the focus page; returns null
     * only before any load.
     */
    public static ArrayList<LObject> getQuestionsForFocus(int pageIndex, FocusPage focusPage) {
        if (questionsByPage == null) {
            return null;
        }

        ArrayList<LObject> allItems = questionsByPage.get(pageIndex);
        ArrayList<LObject> result = new ArrayList<LObject>();
        if (allItems == null) {
            return result;
        }

        for (LObject item : allItems) {
            if (FocusHitTest.isQuizSolved(focusPage, item)) {
                result.add(item);
            }
        }

        return result;
    }

    /**
     * Questions need RectValidator.hasRectOrCheckRect, so an element with only a check rect is
     * still indexed.
     */
    private static ArrayList<LObject> collectQuestions(LObject pageObj) {
        ArrayList<LObject> items = new ArrayList<LObject>();

        for (String questionType : questionTypes) {
            final ArrayList<LObject> src = pageObj.getChildArray(questionType);
            if (src != null) {
                for (LObject question : src) {
                    if (RectValidator.hasRectOrCheckRect(question)) {
                        items.add(question);
                    }
                }
            }
        }

        return items;
    }

    public static SparseArray<SparseArray<String>> loadQuestionTypes(Context ctx, String bookId) {
        // Were the questions introspected previously from the current book?
        if (questionsByPage != null && BookConfig.bookId != null && BookConfig.bookId.equals(bookId)) {
            return toTypeNames(questionsByPage);
        }

        // Otherwise the download record supplies the book's storage location; with no record the
        // result is null.
        final DownloadDao dao = DownloadDao.getInstance(ctx);
        final DownloadItem downloadItem = dao.getUserDownload(bookId);
        if (downloadItem != null) {
            return buildQuestionTypesFromBook(downloadItem);
        }

        return null;
    }

    /**
     * Builds page to question Index to upper-cased element name; for example page 3 holding an mcq
     * with Index "2" and an saq with Index "5" gives {3: {2: "MCQ", 5: "SAQ"}}. Null input gives
     * null.
     */
    private static SparseArray<SparseArray<String>> toTypeNames(SparseArray<ArrayList<LObject>> indexByPage) {
        SparseArray<SparseArray<String>> result = null;

        if (indexByPage != null) {
            result = new SparseArray<SparseArray<String>>();
            int count = indexByPage.size();
            int page;
            ArrayList<LObject> questions;
            SparseArray<String> types;
            // keyAt walks keys in ascending order, so append keeps the result's keys sorted.
            for (int i = 0; i < count; ++i) {
                page = indexByPage.keyAt(i);
                questions = indexByPage.get(page);

                types = new SparseArray<String>();
                // The try encloses the whole inner loop and the append, so one question with a
                // non-numeric Index drops its entire page from the result.
                try {
                    for (LObject q : questions) {
                        types.put(Integer.parseInt(q.getValue("Index")), q.name.toUpperCase());
                    }

                    result.append(page, types);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Parses a separate copy of the book's content and fills only a local map, leaving contentRoot
     * and every static index untouched.
     */
    private static SparseArray<SparseArray<String>> buildQuestionTypesFromBook(DownloadItem downloadItem) {
        String rootPath = StoragePaths.buildItemPath(downloadItem.storage, downloadItem.bookId, downloadItem.xml);
        // The separator is added because the path below is built by plain concatenation with
        // "info".
        rootPath += File.separator;

        final String path = FileExtensions.resolveExtension(rootPath + "info" + File.separator + "content.xml");
        SparseArray<ArrayList<LObject>> typesByPage = new SparseArray<ArrayList<LObject>>();
        // Decryption is keyed by the download record's book id, mirroring loadContent's choice
        // between the decrypting and plain parser calls.
        final ArrayList<LObject> pageList = getPageListOf(FileCipher.hasHeaderSignature(path)
                ? new XmlBookParser().parseContent(FileCipher.decryptBytes(downloadItem.bookId, path))
                : new XmlBookParser().parseFile(path));

        if (pageList != null) {
            for (LObject pageObj : pageList) {
                try {
                    int i = Integer.parseInt(pageObj.getValue("Index"));
                    typesByPage.put(i, collectQuestions(pageObj));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }

        return toTypeNames(typesByPage);
    }
}
