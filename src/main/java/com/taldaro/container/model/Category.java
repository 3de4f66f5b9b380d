/*
 * Holds a category id and name, built from a JSON record, from explicit values or from a Parcel.
 * Equality and hashCode both use categoryId alone, so two categories with the same id but
 * different names count as the same, for example as map keys or in sets.
 */
package com.taldaro.container.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Category implements Parcelable {

    private static final String CATEGORY_ID = "category_id";
    private static final String CATEGORY_NAME = "category_name";
    private static final String TITLE = "title";

    public int categoryId;
    public String categoryName;

    /**
     * When both "category_name" and "title" are present, "title" is read last and replaces the
     * name. A missing "category_id" leaves 0, and a JSONException is printed, leaving the fields
     * after the failing key unset.
     */
    public Category(JSONObject obj) {
        try {
            if (obj.has(CATEGORY_NAME)) {
                categoryName = obj.getString(CATEGORY_NAME);
            }
            if (obj.has(CATEGORY_ID)) {
                categoryId = obj.getInt(CATEGORY_ID);
            }
            if (obj.has(TITLE)) {
                categoryName = obj.getString(TITLE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Category(int categoryId, String categoryName) {
        this.categoryId = categoryId;
        this.categoryName = categoryName;
    }

    public Category(Parcel src) {
        readFromParcel(src);
    }

    /**
     * Must read the id and then the name, the order in which writeToParcel writes them.
     */
    private void readFromParcel(Parcel src) {
        categoryId = src.readInt();
        categoryName = src.readString();
    }

    @Override
    public boolean equals(Object o){
        return (o instanceof Category && categoryId == ((Category)o).categoryId);
    }

    @Override
    public int hashCode() {
        return categoryId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(categoryId);
        dest.writeString(categoryName);
    }

    public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {

        @Override
        public Category createFromParcel(Parcel source) {
            return new Category(source);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }

    };

}
