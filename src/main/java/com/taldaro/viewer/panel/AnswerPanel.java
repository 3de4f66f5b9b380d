package com.taldaro.viewer.panel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import com.taldaro.event.EventBus;
import com.taldaro.view.LockableViewPager;
import com.taldaro.viewer.BookConfig;
import com.taldaro.viewer.cache.BookPageIndex;
import com.taldaro.viewer.event.VideoArgs;
import com.taldaro.viewer.event.ViewerLayout;
import com.taldaro.viewer.res.R;

import java.util.ArrayList;

import lib.xmlparser.LObject;

/*
    해답 페이지와 이미지를 보여주는 패널
 */
public class AnswerPanel extends RelativeLayout implements View.OnClickListener, View.OnTouchListener {

    private RelativeLayout parentLayout;
    private ArrayList<PanelItem> items;
    /**
     * Set by the caller: 100 or 101 makes the close button close an answer sheet, 102 an image
     * list; any other value makes it do nothing.
     */
    private int itemType;

    public AnswerPanel(Context context, RelativeLayout parentLayout, int id) {
        this(context, parentLayout, R.layout.panel_answer, id);
    }

    public AnswerPanel(Context context, RelativeLayout parentLayout, int layoutId, int id) {
        super(context);
        super.setId(id);

        // Inflation must come first, because the close button and resize handle lookups below
        // search the inflated children.
        LayoutInflater.from(context).inflate(layoutId, this, true);
        // Any view with the same id is removed first, so the parent holds at most one panel per id
        // and reopening replaces rather than stacks.
        PanelHelper.removeChildById(parentLayout, id);
        this.parentLayout = parentLayout;
        parentLayout.addView(this);
        findViewById(R.id.panel_close).setOnClickListener(this);
        // The resize handle is optional in the layout; without it the panel cannot be dragged.
        if (findViewById(R.id.panel_resize_handle) != null) {
            findViewById(R.id.panel_resize_handle).setOnTouchListener(this);
        }
        setBackgroundResource(R.drawable.panel_background);
    }

    private void setupAnswerPages() {
        final ViewPager viewPager = (LockableViewPager) findViewById(R.id.panel_view_pager);

        ImagePagerAdapter adapter = new ImagePagerAdapter(getContext(), items);
        viewPager.setAdapter(adapter);

        // Size and margins are raw pixels, not dp.
        RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(12, 12);

        RadioGroup rGroup = (RadioGroup) findViewById(R.id.panel_page_indicator);
        // The indicator shows only for two or more items; with one item, none, or a null list it
        // is hidden.
        if (items != null && items.size() > 1) {
            rGroup.setVisibility(VISIBLE);
            params.setMargins(3, 0, 3, 0);
            final RadioButton[] radioButtons = new RadioButton[items.size()];

            for (int i = 0; i < items.size(); i++) {
                radioButtons[i] = new RadioButton(getContext());
                radioButtons[i].setButtonDrawable(R.drawable.page_indicator_button);
                radioButtons[i].setBackgroundResource(R.drawable.page_indicator_background);
                radioButtons[i].setLayoutParams(params);
                rGroup.addView(radioButtons[i]);
            }
            radioButtons[0].setChecked(true);

            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // pass
                }

                @Override
                public void onPageSelected(int position) {
                    // Keeps the indicator in step with swipes; a position past the button count is
                    // ignored.
                    if (radioButtons != null && radioButtons.length>position) {
                        radioButtons[position].setChecked(true);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    // pass
                }
            });
        } else {
            rGroup.setVisibility(GONE);
        }
    }

    public void loadAnswers(int type, int sheetId) {
        final LObject answerSheet = BookPageIndex.getAnswerSheet(sheetId + 1);

        final ArrayList<LObject> answerPages = answerSheet.getChildArray("answerpage");
        final ArrayList<LObject> answerFiles = answerSheet.getChildArray("answerfile");

        final ArrayList<PanelItem> items = new ArrayList<>();

        int cnt;
        if (answerPages != null) {
            for (cnt = 0; cnt < answerPages.size(); cnt++) {
                LObject obj = answerPages.get(cnt);
                // Turns the book's page number into a page index, so the page numbered
                // beginningPage becomes 1. Example: beginningPage 3 and Index 5 give 5 - 2 = 3. A
                // missing or non-numeric Index throws NumberFormatException.
                int indexedPageNumber = Integer.parseInt(obj.getValue("Index")) - (BookConfig.beginningPage - 1);
                // Answer pages (100) are added before answer files (101), and the pager shows them
                // in this order.
                PanelItem item = new PanelItem(100, indexedPageNumber);
                items.add(item);
            }
        }

        if (answerFiles != null) {
            for (cnt = 0; cnt < answerFiles.size(); cnt++) {
                LObject obj = answerFiles.get(cnt);
                PanelItem item = new PanelItem(101, obj.getValue("Path"));
                items.add(item);
            }
        }

        this.itemType = type;
        this.items = items;

        setupAnswerPages();
    }

    public void showImages(int type, String[] images) {
        final ArrayList<PanelItem> items = new ArrayList<>();

        for (String filePath : images) {
            PanelItem item = new PanelItem(102, filePath);
            items.add(item);
        }

        this.itemType = type;
        this.items = items;

        setupAnswerPages();
    }

    @Override
    public void onClick(View v) {
        switch (itemType) {
            case 101:
            case 100:
                // close sheet
                EventBus.post(new ViewerLayout.LayoutFlagH());
                break;
            case 102:
                // close images
                EventBus.post(new VideoArgs.VideoEmpty());
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Dragging the handle resizes the whole parent by the finger's offset from the handle. The
        // parent must use FrameLayout.LayoutParams.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) parentLayout.getLayoutParams();
            int newHeight = (int) (params.height + event.getY());
            // A height outside minHeight..maxHeight is dropped, not clamped, so the panel just
            // stops resizing at the limits.
            if (PanelContainer.minHeight <= newHeight && newHeight <= PanelContainer.maxHeight) {
                params.height = (int) (params.height + event.getY());
                parentLayout.setLayoutParams(params);
            }
        }
        // Consuming every event, including the down, keeps the move events coming to this
        // listener.
        return true;
    }
}
