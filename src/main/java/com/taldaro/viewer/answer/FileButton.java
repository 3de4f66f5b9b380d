/*
 * An image button that places itself by a bound link object's box and, on click, plays that
 * object's "file" children as a playlist in the layout mode last set. Clicks do nothing until bind
 * has stored a non-null object.
 */
package com.taldaro.viewer.answer;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.taldaro.viewer.cache.ContentLauncher;
import com.taldaro.viewer.layer.ItemRect;
import com.taldaro.viewer.res.R;

import java.util.ArrayList;

import lib.xmlparser.LObject;

public class FileButton extends ImageView implements View.OnClickListener {

    private LObject data;
    private int layoutMode;

    public FileButton(Context context) {
        super(context);
        setAdjustViewBounds(true);
        setImageResource(R.drawable.file_icon);
        setOnClickListener(this);
    }

    /**
     * A null link leaves the button unchanged. An invalid box skips positioning but still stores
     * the data, so the button keeps its current layout and still plays.
     */
    public void bind(LObject revealLink, ItemRect.Transform transform) {
        if (revealLink != null) {
            ItemRect linkBox = new ItemRect(revealLink, transform);
            if (linkBox.isValid())
                linkBox.applyTo(this);
            data = revealLink;
        }
    }

    public void setLayoutMode(int layoutMode) {
        this.layoutMode = layoutMode;
    }

    @Override
    public void onClick(View view) {
        if (data == null) return;
        ArrayList<LObject> fileList = data.getChildArray("file");
        // A missing or empty "file" list makes the click a no-op.
        if (fileList != null && fileList.size() > 0)
            ContentLauncher.playPlaylist(fileList, layoutMode);
    }
}
