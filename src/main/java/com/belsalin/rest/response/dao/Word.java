/*
 * Carries one saved word between screens as a Parcelable, with Gson filling the snake_case fields
 * from the response by name. WordActivity sets memory to 1 when a word is memorised and to 0 when
 * it is forgotten. The field order in writeToParcel must match the reads in the Parcel
 * constructor.
 */
package com.belsalin.rest.response.dao;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One saved vocabulary word: its text, the title of the book it came from, whether it is
 * memorised (memory 1) and when it was added (reg_time, epoch ms). Filled by Gson.
 */
@SuppressWarnings("unused")
public class Word implements Parcelable {
    public int id;
    public String word;
    public String title;
    public int memory;
    public long reg_time;

    public Word() {
    }

    public static final Creator<Word> CREATOR = new Creator<Word>() {
        @Override
        public Word createFromParcel(Parcel in) {
            return new Word(in);
        }

        @Override
        public Word[] newArray(int size) {
            return new Word[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(word);
        dest.writeString(title);
        // memory travels as a plain int, so values other than 0 and 1 survive the round trip
        // unchanged.
        dest.writeInt(memory);
        dest.writeLong(reg_time);
    }

    /**
     * The reads mirror writeToParcel: id, word, title, memory, reg_time.
     */
    protected Word(Parcel in) {
        id = in.readInt();
        word = in.readString();
        title = in.readString();
        memory = in.readInt();
        reg_time = in.readLong();
    }
}
