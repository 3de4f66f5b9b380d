/*
 * Holds one book's catalog entry and moves it between a JSON record and an Android Parcel. The
 * JSON constructor copies each key that is present into its public field, turns "1" strings into
 * booleans and derives bookType from the bookId prefix. The Parcel path writes the fields in one
 * fixed order in writeToParcel and reads them back in the same order in readFromParcel, reached
 * through CREATOR. Equality looks only at bookId. The fields localPath, subtitle, extra and hidden
 * are not filled from JSON and travel only through the Parcel or direct assignment.
 */
package com.taldaro.container.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Book2 implements Parcelable {

    /**
     * A bookId that starts with this prefix gets bookType 1 in the JSON constructor.
     */
    public static final String TYPE_EPUB = "EPUB";
    public static final String TYPE_NTYPE = "NTYPE";

    public int categoryId;
    /**
     * 1 for books whose bookId begins with "EPUB", 0 otherwise; only the JSON constructor derives
     * it, and the Parcel restores it as stored.
     */
    public int bookType;
    public String bookId;
    /**
     * subtitle, extra, localPath and hidden have no JSON key; they stay null or false unless set
     * directly or restored from a Parcel.
     */
    public String subtitle;
    public String title;
    public String extra;
    public String author;
    public String description;
    public String listThumbnail;
    public String detailThumbnail;
    public String isbn;
    public String credit;
    public String size;
    public String androidBillingId;
    public String version;
    public String localPath;
    public boolean hidden;
    /**
     * Kept equal to the length of screenshots, or 0 when screenshots is null; the Parcel format
     * writes the array only when this count is above zero.
     */
    public int screenshotCount = 0;
    public String[] screenshots;
    public boolean hasAudio = false;
    public boolean hasVideo = false;
    public boolean hasActivity = false;
    public boolean hasAnimation = false;
    public boolean isFree = false;
    public String updated;
    public String expiredDate;
    public String downloadUrl;
    public String sampleBid;
    public String sampleVersion;
    public String sampleDownloadXml;
    public boolean selected;
    public int groupId;
    public String type;

    /**
     * Copies each key that is present; an absent key leaves the field at its default, so
     * categoryId is 0 here rather than the -1 of the no-argument constructor. A JSONException,
     * such as a non-numeric "category_id", is printed and stops parsing at that key, leaving every
     * later field unset.
     */
    public Book2(JSONObject obj) {
        try {
            if (obj.has("category_id")) {
                categoryId = obj.getInt("category_id");
            }
            if (obj.has("bid")) {
                bookId = obj.getString("bid");
            }
            if (obj.has("title")) {
                title = obj.getString("title");
            }
            if (obj.has("author")) {
                author = obj.getString("author");
            }
            if (obj.has("desc")) {
                description = obj.getString("desc");
            }
            if (obj.has("list_thumbnail")) {
                listThumbnail = obj.getString("list_thumbnail");
            }
            if (obj.has("detail_thumbnail")) {
                detailThumbnail = obj.getString("detail_thumbnail");
            }
            if (obj.has("isbn")) {
                isbn = obj.getString("isbn");
            }
            if (obj.has("size")) {
                size = obj.getString("size");
            }
            if (obj.has("credit")) {
                credit = obj.getString("credit");
            }
            // Each flag is true only when the value reads as the string "1"; "0" or any other text
            // gives false.
            if (obj.has("has_audio")) {
                hasAudio = obj.getString("has_audio").equals("1");
            }
            if (obj.has("has_video")) {
                hasVideo = obj.getString("has_video").equals("1");
            }
            if (obj.has("has_activity")) {
                hasActivity = obj.getString("has_activity").equals("1");
            }
            if (obj.has("has_animation")) {
                hasAnimation = obj.getString("has_animation").equals("1");
            }
            if (obj.has("is_free")) {
                isFree = obj.getString("is_free").equals("1");
            }
            if (obj.has("updated")) {
                updated = obj.getString("updated");
            }
            if (obj.has("expired_date")) {
                expiredDate = obj.getString("expired_date");
            }

            if(obj.has("android_billing_id")) {
                androidBillingId = obj.getString("android_billing_id");
            }

            if(obj.has("version")) {
                version = obj.getString("version");
            }

            // Both keys fill downloadUrl; "download_url" is read second, so when both are present
            // and non-null its value is the one kept.
            if (obj.has("download_xml") && !obj.isNull("download_xml")) {
                downloadUrl = obj.getString("download_xml");
            }

            if (obj.has("download_url") && !obj.isNull("download_url")) {
                downloadUrl = obj.getString("download_url");
            }


            // Screenshots are stored only for a non-null, non-empty array; an empty array or JSON
            // null leaves screenshots null and screenshotCount 0.
            if (obj.has("screenshots")) {
                if (!obj.isNull("screenshots")) {
                    JSONArray array = obj.getJSONArray("screenshots");
                    if (array != null && array.length() > 0) {
                        screenshotCount = array.length();
                        screenshots = new String[array.length()];
                        for (int i = 0; i < array.length(); i++) {
                            screenshots[i] = array.getString(i);
                        }
                    }
                }
            }
            // Needs a non-null bookId here, so the record must carry "bid", since startsWith on
            // null throws outside the JSONException handler; e.g. "EPUB0012" gives 1 and "B0012"
            // gives 0.
            bookType = bookId.startsWith(TYPE_EPUB) ? 1 : 0;

            if (obj.has("selected")) {
                selected = obj.getBoolean("selected");
            }

            if (obj.has("sample_bid") && !obj.isNull("sample_bid")) {
                sampleBid = obj.getString("sample_bid");
            }

            if (obj.has("sample_version") && !obj.isNull("sample_version")) {
                sampleVersion = obj.getString("sample_version");
            }

            if (obj.has("sample_download_xml") && !obj.isNull("sample_download_xml")) {
                sampleDownloadXml = obj.getString("sample_download_xml");
            }

            if (obj.has("group_id") && !obj.isNull("group_id")) {
                groupId = obj.getInt("group_id");
            }

            if (obj.has("type") && !obj.isNull("type")) {
                type = obj.getString("type");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Book2(Parcel src) {
        readFromParcel(src);
    }

    /**
     * Starts categoryId at -1, whereas the JSON and bookId constructors leave it 0 when it is not
     * supplied.
     */
    public Book2() {
        isFree = false;
        categoryId = -1;
        isFree = false;
        hidden = false;
        selected = false;
    }

    /**
     * Sets only bookId, which is enough for equals to match this book against a fully built one
     * with the same id.
     */
    public Book2(String bookId) {
        this.bookId = bookId;
    }

    /**
     * Reads in exactly the order writeToParcel writes; adding, removing or reordering a field on
     * one side without the other shifts every later read onto the wrong value.
     */
    private void readFromParcel(Parcel src) {
        categoryId = src.readInt();
        bookType = src.readInt();
        bookId = src.readString();
        subtitle = src.readString();
        title = src.readString();
        extra = src.readString();
        author = src.readString();
        description = src.readString();
        listThumbnail = src.readString();
        detailThumbnail = src.readString();
        isbn = src.readString();
        credit = src.readString();
        size = src.readString();
        androidBillingId = src.readString();
        version = src.readString();
        localPath = src.readString();
        // Booleans go through writeValue and readValue as boxed Boolean and the cast unboxes them,
        // so this read must stay at the matching slot or the cast fails.
        hidden = (Boolean) src.readValue(getClass().getClassLoader());
        screenshotCount = src.readInt();
        // The array is in the parcel only when the count is positive, mirroring the write side;
        // otherwise screenshots stays null.
        if (screenshotCount > 0) {
            screenshots = new String[screenshotCount];
            src.readStringArray(screenshots);
        }
        hasAudio = (Boolean) src.readValue(getClass().getClassLoader());
        hasVideo = (Boolean) src.readValue(getClass().getClassLoader());
        hasActivity = (Boolean) src.readValue(getClass().getClassLoader());
        hasAnimation = (Boolean) src.readValue(getClass().getClassLoader());
        isFree = (Boolean) src.readValue(getClass().getClassLoader());
        updated = src.readString();
        expiredDate = src.readString();
        downloadUrl = src.readString();
        sampleDownloadXml = src.readString();
        sampleBid = src.readString();
        sampleVersion = src.readString();
        selected = (Boolean) src.readValue(getClass().getClassLoader());
        groupId = src.readInt();
        type = src.readString();
    }

    @Override
    public boolean equals(Object o) {
        // Two books are equal when their bookId strings match, whatever their other fields; the
        // receiver's bookId must be non-null.
        return ((o != null) && (o instanceof Book2) && (this.bookId.equals(((Book2) o).bookId)));

    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(categoryId);
        dest.writeInt(bookType);
        dest.writeString(bookId);
        dest.writeString(subtitle);
        dest.writeString(title);
        dest.writeString(extra);
        dest.writeString(author);
        dest.writeString(description);
        dest.writeString(listThumbnail);
        dest.writeString(detailThumbnail);
        dest.writeString(isbn);
        dest.writeString(credit);
        dest.writeString(size);
        dest.writeString(androidBillingId);
        dest.writeString(version);
        dest.writeString(localPath);
        dest.writeValue(hidden);
        dest.writeInt(screenshotCount);
        // Skipping the array for a zero count keeps the layout that readFromParcel expects.
        if (screenshotCount > 0) {
            dest.writeStringArray(screenshots);
        }
        dest.writeValue(hasAudio);
        dest.writeValue(hasVideo);
        dest.writeValue(hasActivity);
        dest.writeValue(hasAnimation);
        dest.writeValue(isFree);
        dest.writeString(updated);
        dest.writeString(expiredDate);
        dest.writeString(downloadUrl);
        dest.writeString(sampleDownloadXml);
        dest.writeString(sampleBid);
        dest.writeString(sampleVersion);
        dest.writeValue(selected);
        dest.writeInt(groupId);
        dest.writeString(type);

    }

    /**
     * Android rebuilds Book2 objects from a Parcel through this field, which calls the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<Book2> CREATOR = new Parcelable.Creator<Book2>() {
        @Override
        public Book2 createFromParcel(Parcel source) {
            return new Book2(source);
        }

        @Override
        public Book2[] newArray(int size) {
            return new Book2[size];
        }

    };

    /**
     * localPath is otherwise set only when restoring from a Parcel.
     */
    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

}
