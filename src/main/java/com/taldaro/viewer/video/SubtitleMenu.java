/*
 * Popup menu with three choices: subtitles off, English or Korean. A choice reaches the player
 * only as an event on the shared bus, carrying a three-letter ISO language code, or null for off.
 * The constructor makes the English and Korean entries visible when the track map holds a non-null
 * value under that code. showAsDropDown sets menuShown and dismiss clears it after a delay.
 * Callers read it through isMenuShown to decide whether a tap should open or close the popup.
 */
package com.taldaro.viewer.video;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.taldaro.event.EventBus;
import com.taldaro.viewer.event.ViewerConstants;
import com.taldaro.viewer.res.R;
import com.taldaro.viewer.video.subtitle.SubtitleCue;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;

public class SubtitleMenu extends PopupWindow implements View.OnClickListener {

    private boolean menuShown = false;

    /**
     * A null track map leaves both language entries at the visibility the layout gives them, while
     * the off entry is wired in every case.
     */
    public SubtitleMenu(Context context, Map<String, Collection<SubtitleCue>> trackMap) {
        super(context);
        super.setOutsideTouchable(true);

        View v = LayoutInflater.from(context).inflate(R.layout.popup_subtitle, null, false);
        v.findViewById(R.id.subtitleOff).setOnClickListener(this);
        v.findViewById(R.id.subtitleEnglish).setOnClickListener(this);
        v.findViewById(R.id.subtitleKorean).setOnClickListener(this);

        if (trackMap != null) {
            if (trackMap.get(Locale.ENGLISH.getISO3Language())!=null) {
                v.findViewById(R.id.subtitleEnglish).setVisibility(View.VISIBLE);
            }
            if (trackMap.get(Locale.KOREAN.getISO3Language())!=null) {
                v.findViewById(R.id.subtitleKorean).setVisibility(View.VISIBLE);
            }
        }

        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setContentView(v);
    }

    private void resetShown() {
        menuShown = false;
    }

    public boolean isMenuShown() {
        return menuShown;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // menuShown stays true for 320 ms after the popup closes, so a toggle request arriving in
        // that window is treated as closing an open menu and does not reopen it.
        new Handler().postDelayed(this::resetShown, 320);
    }

    @Override
    public void onClick(View v) {
        // Each button posts its choice and closes the popup; a click on any other view does
        // nothing.
        if (v.getId() == R.id.subtitleOff) {

            // No subtitles
            EventBus.post(new ViewerConstants.NameHolder(null));
            dismiss();

        } else if (v.getId() == R.id.subtitleEnglish) {

            // English
            EventBus.post(new ViewerConstants.NameHolder(Locale.ENGLISH.getISO3Language()));
            dismiss();

        } else if (v.getId() == R.id.subtitleKorean) {

            // Korean
            EventBus.post(new ViewerConstants.NameHolder(Locale.KOREAN.getISO3Language()));
            dismiss();
        }
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff) {
        super.showAsDropDown(anchor, xoff, yoff);
        // The flag is set after showing through this overload, which is the one the player
        // activity calls.
        menuShown = true;
    }

}
