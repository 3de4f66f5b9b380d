/*
 * Maps one row of the download table to a mutable object and back. The Cursor constructor copies
 * each column and derives bookIdHash and xmlIsZip once, when the row is loaded, so later changes
 * to bookId or xml do not update them. toContentValues produces the values for an insert or an
 * update. Equality depends only on the book id.
 */
package com.taldaro.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.taldaro.util.StringListUtils;

import java.util.Locale;
import java.util.Queue;

public class DownloadItem {
    /**
     * Codes stored in the status column, where the table default is 1. In this class only STATUS_4
     * changes behavior: rows with that status skip parsing file_list.
     */
    public final static int STATUS_0 = 0;
    public final static int STATUS_1 = 1;
    public final static int STATUS_2 = 2;
    public final static int STATUS_3 = 3;
    public final static int STATUS_4 = 4;
    public final static int STATUS_5 = 5;

    public final static String ZIP_EXTENSION = ".zip";

    public int type;
    public int status;
    public String userId;
    public String bookId;
    public String title;
    public String author;
    public String isbn;
    public String xml;
    public long lastRead;
    public long created;
    public long modified;
    public String expired;
    public String updated;
    public long totalSize;
    public long downloaded;
    public Queue<String> fileList;
    public String bookCover;
    public int storage;
    public int version;
    public String accessCode;
    public boolean fromCodeGenerator;

    public int bookIdHash;
    public boolean xmlIsZip;

    /**
     * True when the name ends in .zip in any letter case, so Book.ZIP gives true; null or empty
     * gives false. Lowercasing with Locale.US keeps the check the same under locales whose case
     * rules differ.
     */
    public static boolean isZipFile(String file) {
        return !TextUtils.isEmpty(file)
                && file.toLowerCase(Locale.US).endsWith(ZIP_EXTENSION);
    }

    public DownloadItem() {
    }

    /**
     * A null cursor leaves every field at its Java default; otherwise the cursor must already sit
     * on a row.
     */
    public DownloadItem(Cursor cursor) {
        if (cursor != null) {
            this.type = cursor
                    .getInt(cursor.getColumnIndex("type"));
            this.status = cursor
                    .getInt(cursor.getColumnIndex("status"));
            this.userId = cursor
                    .getString(cursor.getColumnIndex("uid"));
            this.bookId = cursor
                    .getString(cursor.getColumnIndex("bid"));
            this.bookIdHash = this.bookId.hashCode();
            this.title = cursor
                    .getString(cursor.getColumnIndex("title"));
            this.author = cursor
                    .getString(cursor.getColumnIndex("author"));
            this.isbn = cursor
                    .getString(cursor.getColumnIndex("isbn"));
            this.xml = cursor
                    .getString(cursor.getColumnIndex("xml"));
            this.bookCover = cursor
                    .getString(cursor.getColumnIndex("book_cover"));
            this.totalSize = cursor
                    .getLong(cursor.getColumnIndex("total_size"));
            this.downloaded = cursor
                    .getLong(cursor.getColumnIndex("downloaded"));
            this.storage = cursor
                    .getInt(cursor.getColumnIndex("storage"));
            this.lastRead = cursor
                    .getLong(cursor.getColumnIndex("lastread"));
            this.created = cursor
                    .getLong(cursor.getColumnIndex("created"));
            this.modified = cursor
                    .getLong(cursor.getColumnIndex("modified"));
            this.expired = cursor
                    .getString(cursor.getColumnIndex("expired"));
            this.updated = cursor
                    .getString(cursor.getColumnIndex("updated"));
            this.accessCode = cursor
                    .getString(cursor.getColumnIndex("access_code"));
            // The column holds 0 or 1, and any non-zero value reads as true.
            this.fromCodeGenerator = cursor
                    .getInt(cursor.getColumnIndex("from_code_generator")) != 0;

            // For STATUS_4 rows, fileList stays null and file_list is not read.
            if (STATUS_4 != status) {
                this.fileList = StringListUtils
                        .split(cursor
                                .getString(cursor
                                        .getColumnIndex("file_list")));
            }

            // version is read only when the query returned that column. Otherwise it keeps 0, not
            // the table default of -1.
            if (cursor.getColumnIndex("version") > -1) {
                this.version = cursor
                        .getInt(cursor
                                .getColumnIndex("version"));
            }

            this.xmlIsZip = isZipFile(this.xml);
        }
    }

    /**
     * uid and lastread are not written. fileList is joined back into one string, the counterpart
     * of the split done on load.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();

        values.put("type", type);
        values.put("bid", bookId);
        values.put("status", status);
        values.put("title", title);
        values.put("author", author);
        values.put("isbn", isbn);
        values.put("xml", xml);
        values.put("book_cover", bookCover);
        values.put("total_size", totalSize);
        values.put("downloaded", downloaded);
        values.put("storage", storage);
        values.put("file_list",
                StringListUtils.join(fileList));
        values.put("version", version);
        values.put("expired", expired);
        values.put("updated", updated);
        values.put("access_code", accessCode);
        values.put("from_code_generator", fromCodeGenerator);

        // created and modified are both set to the current clock on every call and are not copied
        // from the fields, so an update that uses these values rewrites created too.
        values.put("created", System.currentTimeMillis());
        values.put("modified", System.currentTimeMillis());

        return values;
    }

    /**
     * Items match when their book ids are equal, whatever their user, status or other fields.
     * bookId must be non-null on the receiver.
     */
    @Override
    public boolean equals(Object another) {
        boolean result = false;

        if (another instanceof DownloadItem) {
            DownloadItem item = (DownloadItem) another;
            result = bookId.equals(item.bookId);
        }

        return result;
    }
}
