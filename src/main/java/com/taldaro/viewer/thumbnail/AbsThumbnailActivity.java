package com.taldaro.viewer.thumbnail;

import android.os.Bundle;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;

import com.taldaro.viewer.BookConfig;
import com.taldaro.viewer.cache.PageBitmapCache;
import com.taldaro.viewer.res.R;

import java.util.Locale;

/**
 * Base for thumbnail screens. It turns the four mode buttons into mode indices 0 to 3 and releases
 * the page bitmap cache when the screen is destroyed.
 */
public abstract class AbsThumbnailActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {

    protected abstract int getCurrentPage();

    protected abstract int getPageCount();

    protected abstract void reloadThumbnails();

    /**
     * Called when a mode button has been checked.
     *
     * @param mode the index of the checked mode button (0 to 3)
     */
    protected abstract void setLayoutMode(int mode);

    @Override
    public void onCheckedChanged(CompoundButton buttons, boolean isChecked) {
        // This callback also fires when a button is unchecked. Only the newly checked button picks
        // the mode, so each switch applies once.
        if (isChecked) {
            int mode;
            int id = buttons.getId();
            if (id == R.id.thumbnail_mode_none)
                mode = 0;
            else if (id == R.id.thumbnail_mode_default)
                mode = 1;
            else if (id == R.id.thumbnail_mode_filtered)
                mode = 2;
            else if (id == R.id.thumbnail_mode_notes)
                mode = 3;
            else
                mode = 0;
            setLayoutMode(mode);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BookConfig.applyOrientation(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PageBitmapCache.release();
    }

    /**
     * Formats the page number label, counted from the beginning page.
     * Pages before the beginning page are labelled "-".
     *
     * @param position position of the page
     * @return page number label
     */
    protected String getPageLabel(int position) {
        // Labels count from beginningPage. With beginningPage 3, position 1 gives "-", position 2
        // gives "1" and position 5 gives "4".
        return (position + 1 >= BookConfig.beginningPage) ?
                String.format(Locale.US, "%d", (position + 2) - BookConfig.beginningPage) : "-";
    }
}
