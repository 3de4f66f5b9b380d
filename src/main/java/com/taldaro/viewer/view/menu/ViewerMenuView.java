/*
 * Coordinates the viewer's overlay menus: a touchable menu panel, a toggle area, an audio control,
 * a page menu and a bottom menu. Two flags hold its state: panelOpen for the slid-in panels moved
 * by PanelSlideAnimator, and menuOpen for the expanded menu with audio. In landscape the two are
 * exclusive: openMenu hides an open panel, and showPanel hides an open menu. In portrait,
 * closeMenu also slides the panel out. Each transition posts a ViewerMarkers event. Pages selected
 * by the BitmapLoader are clamped and passed to the page menu, bottom menu and check listener.
 * initViews must run after inflation before the panel can move, since showPanel and hidePanel
 * return early while panelSlider is null.
 */
package com.taldaro.viewer.view.menu;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.taldaro.event.EventBus;
import com.taldaro.viewer.BookConfig;
import com.taldaro.viewer.cache.BitmapLoader;
import com.taldaro.viewer.event.Overlays;
import com.taldaro.viewer.event.ViewerMarkers;
import com.taldaro.viewer.event.VideoArgs;
import com.taldaro.viewer.res.R;
import com.taldaro.viewer.view.audio.AudioControlView;

public abstract class ViewerMenuView extends FrameLayout implements View.OnClickListener, View.OnTouchListener {
    /**
     * True once the page and bottom menus are slid in, either by showPanel or by layoutPanels.
     */
    private boolean panelOpen = false;
    /**
     * True while the menu panel is expanded with the audio control showing.
     */
    private boolean menuOpen = false;
    private int orientation = Configuration.ORIENTATION_PORTRAIT;
    private ImageView handleButton;
    private FrameLayout menuPanel;
    private RelativeLayout infoPanel;
    private AudioControlView audioControl;
    private PageMenuView pageMenu;
    private MenuLayout bottomMenu;
    private PanelSlideAnimator panelSlider;
    private MenuCheckListener pageController;
    private View audioHandleView;
    private FrameLayout toggleArea;
    private ImageView handleArrow;

    public ViewerMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Every page the loader selects goes through setPage, so the menus follow page changes
        // made elsewhere.
        BitmapLoader.getInstance(context).addStateListener(new BitmapLoader.LoadStateListener() {
            @Override
            public void onPageSelected(int page) {
                setPage(page);
            }

            @Override
            public void onPageStart(int page) {
            }

            @Override
            public void onPaused() {
            }
        });
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBus.register(this);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.unregister(this);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        audioControl = (AudioControlView)findViewById(R.id.audio_control);
        pageMenu = (PageMenuView)findViewById(R.id.page_menu);
        bottomMenu = (MenuLayout)findViewById(R.id.bottom_menu);
        pageController = new MenuCheckListener(getContext(), this);
        Context context = getContext();
        // The handle view is looked up only if the package defines that id; otherwise
        // audioHandleView stays null, and each animation on it is guarded.
        int id = getResources().getIdentifier("menu_audio_handle", "id",
                context.getPackageName());
        if(id != 0) {
            audioHandleView = findViewById(R.id.menu_audio_handle);
        }
        // Set up handle button
        handleButton = (ImageView)findViewById(R.id.menu_handle_button);
        handleButton.setOnClickListener(this);
        // Set up menu panel
        menuPanel = (FrameLayout)findViewById(R.id.menu_panel);
        menuPanel.setOnTouchListener(this);
        // The selected flags track open state: the menu panel is selected while the menu is open,
        // and the toggle area is selected while it is closed.
        menuPanel.setSelected(false);
        // Set up info panel
        infoPanel = (RelativeLayout)findViewById(R.id.info_panel);
        // Set up handle area
        handleArrow = (ImageView)findViewById(R.id.handle_arrow);
        toggleArea = (FrameLayout)findViewById(R.id.toggle_area);
        toggleArea.setOnTouchListener(this);
        toggleArea.setSelected(true);
    }

    /**
     * Stores the orientation and forwards it to each child that exists, including the check boxes.
     */
    protected void setOrientation(int currentOrientation) {
        orientation = currentOrientation;
        if(pageMenu != null) {
            pageMenu.setMenuOrientation(currentOrientation);
        }
        if(bottomMenu != null) {
            bottomMenu.setMenuOrientation(orientation);
        }
        if(pageController != null) {
            pageController.configureCheckBoxes(orientation);
        }
    }

    /**
     * Needs the views found in onFinishInflate; the page menu is the primary panel and the bottom
     * menu the secondary one.
     */
    protected void initViews(int currentOrientation) {
        pageMenu.bindJumpMenu(currentOrientation);
        bottomMenu.bindPanels(currentOrientation);
        panelSlider = new PanelSlideAnimator(getContext(), pageMenu, bottomMenu);
    }

    protected int getOrientation() {
        return orientation;
    }

    /**
     * Only ACTION_DOWN acts, and true is always returned, so these views consume the whole
     * gesture. In portrait with the menu open, the toggle area closes the menu instead of sliding
     * the panel.
     */
    public boolean onTouch(View v, MotionEvent event) {
        int id = v.getId();
        int action = event.getAction();
        if(action == MotionEvent.ACTION_DOWN) {
            if(id == R.id.toggle_area) {
                if (this.getOrientation() == Configuration.ORIENTATION_PORTRAIT && menuOpen) {
                    hideMenu();
                } else {
                    togglePanel();
                }
            } else if(id == R.id.menu_panel) {
                toggleMenu();
            }
        }
        return true;
    }

    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.menu_handle_button) {
            // The handle only acts while the menu is open; dismissMenu then hides it and sets the
            // panel to GONE.
            if(menuOpen) {
                EventBus.post(new VideoArgs.EmptyHolder());
                dismissMenu();
            }
        }
    }

    public abstract void onOptionEvent(Overlays.HighlightOverlay event);

    public void onPageChanged(Overlays.OverlayMode event) {
        if(pageController != null) {
            pageController.updateVisibility(event.mode);
        }
    }

    public void onBackPressed() {
        if(pageMenu != null) pageMenu.onBackPressed();
        if(bottomMenu != null) bottomMenu.reload();
    }

    public abstract void onPanelEvent(VideoArgs.SessionSnapshot event);



    public void onMenuShown(VideoArgs.AudioState event) {
        if(menuPanel != null) menuPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Clamps to 0 through totalPages inclusive. Example: with 120 pages, 130 becomes 120 and -3
     * becomes 0.
     */
    public void setPage(int page) {
        page = Math.max(0, Math.min(BookConfig.totalPages, page));
        pageMenu.onPageChanged(page);
        bottomMenu.onPageChanged(page);
        pageController.refreshChecks(page);
    }

    /**
     * Runs layoutPanels on a later turn of the UI thread instead of inside openMenu.
     */
    private void postLayout() {
        this.post(new Runnable() {
            public void run() {
                layoutPanels();
            }
        });
    }

    protected boolean isPortrait() {
        return orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    protected boolean isLandscape() {
        return orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    protected boolean isPanelOpen() {
        return panelOpen;
    }
    /**
     * Toggle the page menu.
     */
    public void toggleMenu() {
        if (menuOpen) {
            closeMenu();
        } else {
            openMenu();
        }
    }

    /**
     * With handleVisible false, it proceeds only if menuPanel exists and is GONE; with true, it
     * always opens and shows the panel.
     */
    public void setMenuVisible(boolean handleVisible) {
        if(!handleVisible && (menuPanel == null || menuPanel.getVisibility() != GONE)) return;
        openMenu();
        menuPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Unlike hideMenu, this posts no marker, and in portrait it also slides the panel out.
     */
    public void closeMenu() {
        if(menuOpen) {
            menuOpen = false;
            audioControl.stopLooping();
            if(isLandscape()) {
                audioControl.setVisibility(View.GONE);
                menuPanel.setSelected(false);
                if(audioHandleView != null) audioHandleView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.menu_close));
            } else {
                audioControl.setVisibility(View.GONE);
                toggleArea.setSelected(true);
                menuPanel.setSelected(false);
                if(audioHandleView != null) audioHandleView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.menu_close));
                hidePanel();
            }
        }
    }

    /**
     * Closes the page menu.
     */
    public void hideMenu() {
        if(menuOpen) {
            menuOpen = false;
            menuPanel.setSelected(false);
            if(audioHandleView != null) audioHandleView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.menu_close));
            audioControl.setVisibility(View.GONE);
            audioControl.stopLooping();
            // Portrait only: the toggle area and info panel return to their closed-menu look.
            if(isPortrait()) {
                toggleArea.setSelected(true);
                infoPanel.setVisibility(View.VISIBLE);
            }
            EventBus.post(new ViewerMarkers.MarkerTwo());
        }
    }

    /**
     * Open page menu.
     */
    public void openMenu() {
        if(!menuOpen) {
            menuOpen = true;
            menuPanel.setSelected(true);
            if(audioHandleView != null) audioHandleView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.menu_open));
            audioControl.setVisibility(View.VISIBLE);
            audioControl.startLooping();
            // In portrait the info panel gives way to the menu, and layoutPanels is queued to
            // place the bottom menu.
            if(isPortrait()) {
                toggleArea.setSelected(false);
                infoPanel.setVisibility(View.GONE);
            }
            bottomMenu.setupViews();
            if(isPortrait()) {
                postLayout();
            }
            // In landscape the menu and the slid panel cannot be open together.
            if(isLandscape() && panelOpen) {
                hidePanel();
            }
            EventBus.post(new ViewerMarkers.MarkerOne());
        }
    }

    /**
     * Checks if pageMenu or any page submenu is still open.
     */
    public boolean isAnySubmenuOpen() {
        // True if the jump menu is active or the bottom menu reports an open panel.
        if((pageMenu != null && pageMenu.isJumpMenuActive()) ||
           (bottomMenu != null && bottomMenu.isAnyPanelOpen())) {
            return true;
        }
        return false;
    }

    public void dismissSubmenus() {
        if (pageMenu != null) pageMenu.hideJumpMenu();
        // setupViews doubles as the bottom menu's reset here.
        if (bottomMenu != null) bottomMenu.setupViews();
    }

    public void showMenuLayout() {
        if(menuPanel != null) menuPanel.setVisibility(View.VISIBLE);
    }

    private void layoutPanels() {
        if(isPortrait()) {
            // Puts the bottom menu flush with the bottom edge: screen height 1920 with a 300-pixel
            // menu gives y 1620.
            bottomMenu.setY(panelSlider.getScreenHeight() - bottomMenu.getHeight());
            // Marks the panel open and places the page menu at 0 directly, without running the
            // slide animation.
            if(!panelOpen) {
                pageMenu.setY(0);
                handleArrow.startAnimation(AnimationUtils.loadAnimation(getContext(),
                        R.anim.menu_open));
                panelOpen = true;
            }
            // Make button visible
            if(pageMenu != null && pageMenu.findViewById(R.id.page_menu_button) != null)
                pageMenu.findViewById(R.id.page_menu_button).setVisibility(View.VISIBLE);
        }
    }
    /**
     * Toggle the panel.
     */
    private void togglePanel() {
        if (isPanelOpen()) {
            hidePanel();
        } else {
            showPanel();
        }
    }

    /**
     * Shows the panel.
     */
    protected void showPanel() {
        // Returns early until initViews has created the slider.
        if (handleArrow == null || panelSlider == null) return;
        handleArrow.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.menu_open));
        toggleArea.setSelected(true);
        infoPanel.setVisibility(View.VISIBLE);
        menuPanel.setSelected(false);
        audioControl.setVisibility(View.GONE);
        panelSlider.slideIn();
        panelOpen = true;
        if (isLandscape() && menuOpen) {
            hideMenu();
        }
        EventBus.post(new ViewerMarkers.MarkerFour());
    }

    /**
     * Hides the panel.
     */
    protected void hidePanel() {
        if (handleArrow == null || panelSlider == null) return;
        handleArrow.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.menu_close));
        panelSlider.slideOut();
        panelOpen = false;
        // Sliding the panel away also closes any jump menu or bottom-menu panel.
        if (isAnySubmenuOpen()) {
            dismissSubmenus();
        }
        EventBus.post(new ViewerMarkers.MarkerThree());
    }

    /**
     * Closes the page menu via its button.
     */
    public void dismissMenu() {
        hideMenu();
        // Unlike hideMenu, this also removes the panel, and setMenuVisible(false) then re-opens
        // it.
        menuPanel.setVisibility(View.GONE);
    }

    public boolean isMenuOpen() {
        return menuOpen;
    }
}
