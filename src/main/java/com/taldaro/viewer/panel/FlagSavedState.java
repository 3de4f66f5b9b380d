package com.taldaro.viewer.panel;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

/**
 * Saved view state carrying one boolean on top of the parent state; it defaults to false.
 */
public class FlagSavedState extends View.BaseSavedState {
    public boolean flag;

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        // Stored as one byte, 1 or 0, after the super state. The Parcel constructor must read it
        // back at the same position.
        out.writeByte((byte) (flag ? 1 : 0));
    }

    //required field that makes Parcelables from a Parcel
    public static final Parcelable.Creator<FlagSavedState> CREATOR = new Parcelable.Creator<FlagSavedState>() {
        public FlagSavedState createFromParcel(Parcel in) {
            return new FlagSavedState(in);
        }
        public FlagSavedState[] newArray(int size) {
            return new FlagSavedState[size];
        }
    };

    public FlagSavedState(Parcelable superState) {
        super(superState);
        this.flag = false;
    }
    public FlagSavedState(Parcelable superState, boolean flag) {
        super(superState);
        this.flag = flag;
    }
    private FlagSavedState(Parcel in) {
        super(in);
        this.flag = in.readByte() == 1;
    }
}
