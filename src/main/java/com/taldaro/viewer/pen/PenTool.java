/*
 * Drives the pen toolbar over the page: a type button with a color panel, and an eraser button,
 * moved with view animations between three states held in mode (1 closed, 5 pen, 6 eraser). set()
 * chooses the transition. layoutButtons computes the rest and open positions from the view bounds
 * and must run before any animation uses them. Color and thickness choices are applied to the
 * canvas and stored in PenSettings. Orientation is set from the current rotation when a ViewShown
 * event arrives and unlocked when the toolbar closes or a save finishes.
 */
package com.taldaro.viewer.pen;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.belsalin.dialog.TwoButtonDialog;
import com.taldaro.event.EventBus;
import com.taldaro.event.ViewEvents;
import com.taldaro.device.ScreenUtils;
import com.taldaro.util.file.DirectoryUtils;
import com.taldaro.util.ui.ViewUtils;
import com.taldaro.viewer.BookConfig;
import com.taldaro.viewer.PageLayout;
import com.taldaro.viewer.R;
import com.taldaro.viewer.view.PenDrawerView;

/**
 * 드로잉 툴 기능
 */
public class PenTool extends PenDrawerView implements View.OnClickListener {

    /**
     * Animation lengths in milliseconds: short for switching between pen and eraser, long for
     * opening and closing.
     */
    public static final int ANIM_DURATION_SHORT = 220;
    public static final int ANIM_DURATION_LONG = 320;

    private ImageButton penTypeButton;
    private ImageButton eraserButton;
    private View selectedPenView;
    private View selectedThicknessView;
    private View colorPanel;
    private View canvasView;

    private float penButtonShownY;
    private float colorPanelHiddenY;

    private float eraserHiddenX;
    private float eraserShownX;

    private float bottomY;
    /**
     * The transition methods read this before set() stores the new value, so there it still holds
     * the previous state.
     */
    private int mode = 1; // 1: closed, 5: pen, 6: eraser

    private float buttonMargin = getResources().getDimension(R.dimen.pen_button_margin);
    private float buttonOffset = getResources().getDimension(R.dimen.pen_button_offset);

    public PenTool(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns whichever part the previous mode had open to its rest position, executes a SaveTask,
     * and hides every button once the long animation has had time to finish.
     */
    private void collapseToolbar() {
        switch (mode) {
            case 5: // pen
                penTypeButton.animate()
                        .y(penButtonShownY)
                        .rotation(0)
                        .setDuration(ANIM_DURATION_LONG);
                colorPanel.animate()
                        .y(colorPanelHiddenY)
                        .setDuration(ANIM_DURATION_LONG);
                break;
            case 6: // eraser
                eraserButton.animate()
                        .x(eraserHiddenX)
                        .rotation(0)
                        .setDuration(ANIM_DURATION_LONG);
                break;
        }
        new SaveTask().execute();
        // hideAllButtons posts ViewAttached, which reaches onDrawingCompleted here and unlocks
        // orientation.
        postDelayed(this::hideAllButtons, ANIM_DURATION_LONG);
    }

    /**
     * Used when moving to eraser mode. The pen button and color panel return with the short
     * duration, then the eraser slides in after that same delay.
     */
    private void slideOutPenButtons() {
        penTypeButton.animate()
                .y(penButtonShownY)
                .rotation(0)
                .setDuration(ANIM_DURATION_SHORT);
        colorPanel.animate()
                .y(colorPanelHiddenY)
                .setDuration(ANIM_DURATION_SHORT);
        postDelayed(this::showEraser, ANIM_DURATION_SHORT);
    }

    private boolean isEraserMode() {
        return mode == 6;
    }

    private boolean isExpanded() {
        return mode == 5;
    }

    private void hideAllButtons() {
        penTypeButton.setVisibility(GONE);
        colorPanel.setVisibility(GONE);
        eraserButton.setVisibility(GONE);
        EventBus.post(new ViewEvents.ViewAttached(canvasView));
    }

    private void showEraser() {
        eraserButton.setVisibility(VISIBLE);
        eraserButton.animate()
                .x(eraserShownX)
                .rotation(360f)
                .setDuration(ANIM_DURATION_SHORT);
    }

    private void onTrashConfirmed(DialogInterface dialog, int which) {
        clearAll();
    }

    private void hideEraser() {
        eraserButton.setVisibility(GONE);
    }

    /**
     * Offered only in single-page mode. Confirming clears the whole drawing through clearAll;
     * cancelling just closes the dialog.
     */
    private void showTrashDialog() {
        if (!BookConfig.isSinglePageMode()) {
            return;
        }

        TwoButtonDialog dialog = new TwoButtonDialog(getContext(), R.string.pen_trash_message);
        dialog.setSecondButton(R.string.confirm, this::onTrashConfirmed);
        dialog.setFirstButton(R.string.cancel, (d, i) -> d.dismiss());
        dialog.show();
    }

    /**
     * The target positions match the open positions computed in layoutButtons. Coming from eraser
     * mode, the pen parts use the short duration and the eraser slides back and is hidden. From
     * any other mode, a ViewShown event is posted, which sets orientation in onDrawingStarted.
     */
    private void expandToolbar() {
        penTypeButton.setVisibility(VISIBLE);
        penTypeButton.animate()
                .y(penButtonShownY + buttonOffset - colorPanel.getHeight())
                .rotation (360f)
                .setDuration(isEraserMode() ? ANIM_DURATION_SHORT : ANIM_DURATION_LONG);
        colorPanel.setVisibility(VISIBLE);
        colorPanel.animate()
                .y(bottomY - buttonOffset - colorPanel.getHeight())
                .setDuration(isEraserMode() ? ANIM_DURATION_SHORT : ANIM_DURATION_LONG);
        if (mode == 6) {
            eraserButton.animate()
                    .x(eraserHiddenX)
                    .rotation(0f)
                    .setDuration(ANIM_DURATION_SHORT);
            eraserButton.postDelayed(this::hideEraser, ANIM_DURATION_SHORT);
        } else {
            EventBus.post(new ViewEvents.ViewShown(this));
        }
    }

    /**
     * Moves the selected highlight to colorView, shows that color's label on the type button,
     * applies the color to the canvas and saves it, so addCanvas can restore it later.
     */
    private void selectPenColor(View colorView, int pen) {
        if (selectedPenView != null) {
            selectedPenView.setSelected(false);
        }
        selectedPenView = colorView;
        selectedPenView.setSelected(true);

        penTypeButton.setImageResource(PenSettings.getColorLabelRes(pen));
        setPen(pen);
        PenSettings.savePenColor(getContext(), pen);
    }

    /**
     * Same steps for stroke thickness, without changing the type button.
     */
    private void selectThickness(View thicknessView, float thickness) {
        if (selectedThicknessView != null) {
            selectedThicknessView.setSelected(false);
        }
        selectedThicknessView = thicknessView;
        selectedThicknessView.setSelected(true);

        setThickness(thickness);
        PenSettings.saveThickness(getContext(), thickness);
    }

    @Override
    public void onSaveFinished() {
        super.onSaveFinished();
        PenSettings.unlockOrientation(getContext());
    }

    /**
     * 뷰 경계에 맞춰 펜 버튼과 색상 패널의 위치를 다시 잡는다.
     */
    public void layoutButtons(int l, int t, int r, int b) {
        // Must run after the buttons and panel have been measured, since it reads their sizes.
        // With b = 1000, a margin of 20 and a 60-pixel type button, the pen button rests at y 920,
        // and the panel hides at b plus 1.2 of its height, fully below the bottom edge. The
        // current mode's positions are applied at once, so a relayout while the toolbar is open
        // keeps it open.
        bottomY = b;
        penButtonShownY = b - buttonMargin - penTypeButton.getHeight();
        colorPanelHiddenY = b + colorPanel.getHeight() * 1.2f;
        eraserHiddenX = l + buttonMargin;
        eraserShownX = eraserHiddenX + eraserButton.getWidth() * 1.2f;

        penTypeButton.setY(isExpanded() ? penButtonShownY + buttonOffset - colorPanel.getHeight() : penButtonShownY);
        colorPanel.setY(isExpanded() ? bottomY - buttonOffset - colorPanel.getHeight() : colorPanelHiddenY);
        eraserButton.setX(isEraserMode() ? eraserShownX : eraserHiddenX);

        // Outside blind mode, the panel fills the parent in portrait; in landscape it takes the
        // page height plus the navigation bar height.
        if (!BookConfig.isBlindMode) {
            int tailoredSize = ScreenUtils.isPortrait(getContext()) ? ViewGroup.LayoutParams.MATCH_PARENT:
                    PageLayout.viewHeight + ScreenUtils.getNavigationBarHeight(getContext());
            ViewUtils.resize(colorPanel, tailoredSize);
        }
    }

    /**
     * add canvas
     *
     * @param parent
     */
    @Override
    public void addCanvas(ViewGroup parent) {
        // Adds this view as the pen layer, then restores the saved color and thickness by
        // selecting their buttons, which also applies them to the canvas.
        addPenLayer(parent, this);
        int color = PenSettings.getPenColor(getContext());
        float thickness = PenSettings.getSavedThickness(getContext());
        selectPenColor(PenSettings.findColorButton(this, color), color);
        selectThickness(PenSettings.findThicknessButton(this, thickness), thickness);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBus.register(this);
    }

    @Override
    public void onClick(View view) {
        // Each color id passes a fixed pen color. The eraser id passes the same value as
        // CanvasInterface.ERASER, so erasing goes through the color path.
        int id = view.getId();
        if (id == R.id.pen_color_red) {
            selectPenColor(view, 0xFFED6140);
        } else if (id == R.id.pen_color_orange) {
            selectPenColor(view, 0xFFFFB254);
        } else if (id == R.id.pen_color_yellow) {
            selectPenColor(view, 0xFFFFF464);
        } else if (id == R.id.pen_color_green) {
            selectPenColor(view, 0xFFA7FF69);
        } else if (id == R.id.pen_color_blue) {
            selectPenColor(view, 0xFF69A7FF);
        } else if (id == R.id.pen_color_navy) {
            selectPenColor(view, 0xFF5C6699);
        } else if (id == R.id.pen_color_purple) {
            selectPenColor(view, 0xFF964FC9);
        } else if (id == R.id.pen_color_eraser) {
            selectPenColor(view, 0x00FFFFFF);
        } else if (id == R.id.pen_thickness_thick) {
            selectThickness(view, CanvasInterface.THICKNESS_THICK);
        } else if (id == R.id.pen_thickness_medium) {
            selectThickness(view, CanvasInterface.THICKNESS_MEDIUM);
        } else if (id == R.id.pen_thickness_thin) {
            selectThickness(view, CanvasInterface.THICKNESS_THIN);
        } else if (id == R.id.pen_trash) {
            showTrashDialog();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.unregister(this);
    }

    @Override
    public void bindPage(View view, int position) {
        // non-op
    }

    @Override
    public void resetContent() {
        // non-op
    }

    @Override
    public void onStateChanged(boolean canUndo, boolean canRedo) {
        // non-op
    }

    /**
     * Delivered only while attached, since this view registers with the event bus in
     * onAttachedToWindow and unregisters in onDetachedFromWindow.
     */
    @com.squareup.otto.Subscribe
    public void onDrawingCompleted(ViewEvents.ViewAttached event) {
        PenSettings.unlockOrientation(getContext());
    }

    @com.squareup.otto.Subscribe
    public void onDrawingStarted(ViewEvents.ViewShown event) {
        PenSettings.setOrientationByRotation(getContext());
    }

    /**
     * Caches the toolbar views, makes this view handle every color, thickness and trash click, and
     * creates the photo and page notes directories.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        canvasView = this;
        penTypeButton = findViewById(R.id.pen_type_button);
        eraserButton = findViewById(R.id.pen_eraser_button);
        colorPanel = findViewById(R.id.pen_color_panel);

        findViewById(R.id.pen_color_eraser).setOnClickListener(this);
        findViewById(R.id.pen_color_red).setOnClickListener(this);
        findViewById(R.id.pen_color_orange).setOnClickListener(this);
        findViewById(R.id.pen_color_yellow).setOnClickListener(this);
        findViewById(R.id.pen_trash).setOnClickListener(this);
        findViewById(R.id.pen_color_green).setOnClickListener(this);
        findViewById(R.id.pen_color_blue).setOnClickListener(this);
        findViewById(R.id.pen_color_navy).setOnClickListener(this);
        findViewById(R.id.pen_color_purple).setOnClickListener(this);

        findViewById(R.id.pen_thickness_thick).setOnClickListener(this);
        findViewById(R.id.pen_thickness_medium).setOnClickListener(this);
        findViewById(R.id.pen_thickness_thin).setOnClickListener(this);
        DirectoryUtils.createDirectory(BookConfig.getPhotoNotesDir());
        DirectoryUtils.createDirectory(BookConfig.getPageNotesDir());
    }

    /**
     * 필기 탭 버튼 클릭 선택
     * @param mode 현재 선택이된 필기 버튼
     */
    public void set(int mode) {
        // Runs the transition before storing mode, so the helpers see the state being left. Values
        // other than 1, 5 and 6 are stored without any animation.
        switch (mode) {
            case 1: // closed
                collapseToolbar();
                break;
            case 5: // pen
                expandToolbar();
                break;
            case 6: // eraser
                slideOutPenButtons();
                break;
        }
        this.mode = mode;
    }
}
