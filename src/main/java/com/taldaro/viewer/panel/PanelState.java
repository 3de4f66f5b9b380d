package com.taldaro.viewer.panel;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

/**
 * Parcel form of the open panels: child ids, sheet id, image paths and the video's playback state.
 */
public class PanelState extends View.BaseSavedState {
    public int[] childIds;
    public int sheetId;
    public String[] pages;

    public boolean playing;
    public boolean mustWatch;

    public int videoType;
    public long position; //millisecond
    public long duration;
    public String source;

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Write order must match the Parcel constructor exactly. Each array is preceded by a count
        // that the reader uses to size it.
        super.writeToParcel(out, flags);

        int count = childIds != null ? childIds.length : 0;
        out.writeInt(count);
        out.writeIntArray(childIds);

        out.writeInt(sheetId);

        count = pages != null ? pages.length : 0;
        out.writeInt(count);
        // Null pages are written as an empty array, so a restored state has an empty pages array,
        // never null.
        out.writeStringArray(pages != null ? pages : new String[0]);

        out.writeInt(playing ? 1 : 0);
        out.writeInt(mustWatch ? 1 : 0);
        out.writeInt(videoType);

        out.writeLong(position);
        out.writeLong(duration);
        out.writeString(source);
    }

    //required field that makes Parcelables from a Parcel
    public static final Parcelable.Creator<PanelState> CREATOR = new Parcelable.Creator<PanelState>() {
        public PanelState createFromParcel(Parcel in) {
            return new PanelState(in);
        }
        public PanelState[] newArray(int size) {
            return new PanelState[size];
        }
    };

    public PanelState(Parcelable superState, PanelContainer panelContainer, int sheetId, String[] mutedPages, VideoControlView videoPlayer) {
        super(superState);

        // Records ids in child order, which is the order restoreState reopens panels.
        this.childIds = new int[panelContainer.getChildCount()];
        for (int i=0;i <childIds.length;i++) {
            childIds[i] = panelContainer.getChildAt(i).getId();
        }
        this.sheetId = sheetId;
        this.pages = mutedPages;

        // Without a player the video fields stay false, 0 and null.
        this.playing =  videoPlayer != null && videoPlayer.isPlaying();
        this.mustWatch = videoPlayer != null && videoPlayer.isMustWatch();
        this.videoType = videoPlayer != null ? videoPlayer.getVideoType() : 0;
        this.position = videoPlayer != null ? videoPlayer.getCurrentPosition() : 0;
        this.duration = videoPlayer != null ? videoPlayer.getDuration() : 0;
        this.source = videoPlayer != null ? videoPlayer.getSource() : null;
    }

    private PanelState(Parcel in) {
        super(in);

        this.childIds = new int[in.readInt()];
        in.readIntArray(childIds);

        this.sheetId = in.readInt();

        this.pages = new String[in.readInt()];
        in.readStringArray(pages);

        this.playing = in.readInt() == 1;
        this.mustWatch = in.readInt() == 1;
        this.videoType = in.readInt();
        this.position = in.readLong();
        this.duration = in.readLong();
        this.source = in.readString();
    }
}
