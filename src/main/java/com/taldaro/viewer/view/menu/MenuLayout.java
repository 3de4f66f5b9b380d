/*
 * Base for a viewer menu bar that links its buttons to panels living elsewhere in the hosting
 * activity, and opens, closes and reports on those panels. bindPanels looks each panel up by id in
 * the activity, gives it the matching menu button and background color, and keeps it in a field.
 * The toggle, close and query methods check that field for null, so a panel missing from the
 * layout is skipped. Subclasses build their views in setupViews, which reload calls again. The two
 * Otto-annotated methods receive events only once the instance is registered with the bus.
 */
package com.taldaro.viewer.view.menu;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.taldaro.event.EventBus;
import com.taldaro.event.ViewEvents;
import com.taldaro.viewer.BookConfig;
import com.taldaro.viewer.event.ViewerLayout.HeightHolder;
import com.taldaro.viewer.event.layout.LayoutChangeEvent;
import com.taldaro.viewer.event.ViewerLayout.PaddingHolder;
import com.taldaro.viewer.event.Overlays.OverlayMode;
import com.taldaro.viewer.res.R;
import com.taldaro.viewer.view.AlignedLayout;
import com.taldaro.viewer.view.NoteTagView;
import com.taldaro.viewer.view.PenDrawerView;
import com.taldaro.viewer.view.ReadToMeView;
import com.taldaro.viewer.view.SearchPanel;
import com.taldaro.viewer.view.TocPanel;

public abstract class MenuLayout extends LinearLayout {

  /**
   * Set by bindPanels: panelOne and panelTwo are pen drawers, panelThree the table of contents,
   * panelFour search, panelFive the note tag, panelSix the aligned card store, and panelSeven
   * read-to-me.
   */
  private PenDrawerView panelOne, panelTwo;
  private TocPanel panelThree;
  private SearchPanel panelFour;
  private NoteTagView panelFive;
  private AlignedLayout panelSix;
  private ReadToMeView panelSeven;
  /**
   * Created only for edu books whose layout has both the check and answer buttons; otherwise null.
   */
  private CheckButtonController menuController;
  /**
   * Passed to each panel's activate or markPositioned call; defaults to 1.
   */
  private int menuOrientation = 1;

  public MenuLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public abstract void setupViews();

  @com.squareup.otto.Subscribe
  protected void onMenuEvent(LayoutChangeEvent event) {
  }

  @com.squareup.otto.Subscribe
  protected void onModeChanged(OverlayMode event) {
    // Any overlay mode other than 1 hides the pen panels that are active.
    if (event.mode != 1) {
      if (panelOne != null && panelOne.isActive()) {
        panelOne.hide(true);
      }

      if (panelTwo != null && panelTwo.isActive()) {
        panelTwo.hide(true);
      }
    }
  }

  /**
   * Deactivates rather than hides the panel.
   */
  protected void resetPanelOne() {
    if(panelOne != null) {
      panelOne.deactivate();
    }
  }

  protected void resetPanelTwo() {
    if(panelTwo != null) {
      panelTwo.deactivate();
    }
  }

  protected void closePanelOne() {
    if (this.panelOne != null) {
      this.panelOne.hide(true);
    }
  }

  protected void closePanelTwo() {
    if (this.panelTwo != null) {
      this.panelTwo.hide(true);
    }
  }

  /**
   * Acts on the note-tag panel, panelFive.
   */
  protected void closePanelThree() {
    if (this.panelFive != null) {
      this.panelFive.hide(true);
    }
  }

  /**
   * Acts on the card store, panelSix, by clearing its positioned state.
   */
  protected void closePanelFive() {
    if (this.panelSix != null) {
      this.panelSix.resetPositioned(true);
    }
  }

  /**
   * Acts on the read-to-me panel, panelSeven.
   */
  protected void closePanelSeven() {
    if (this.panelSeven != null) {
      this.panelSeven.hide(true);
    }
  }

  /**
   * Acts on the search panel, panelFour.
   */
  protected void closePanelFour() {
    if (this.panelFour != null) {
      this.panelFour.hide(true);
    }
  }

  /**
   * Acts on the table of contents, panelThree.
   */
  protected void closePanelSix() {
    if (this.panelThree != null) {
      this.panelThree.hide(true);
    }
  }

  /**
   * The card store counts as open when positioned, and the controller counts as open when it is in
   * its selected state.
   */
  public boolean isAnyPanelOpen() {
    return (this.panelThree != null && this.panelThree.isActive())
        || (this.panelFour != null && this.panelFour.isActive())
        || (this.panelFive != null && this.panelFive.isActive())
        || (this.panelSix != null && this.panelSix.isPositioned())
        || (this.panelOne != null && this.panelOne.isActive())
        || (this.panelTwo != null && this.panelTwo.isActive())
        || (this.panelSeven != null && this.panelSeven.isActive())
        || (this.menuController != null && this.menuController.isSelectedState());
  }

  /**
   * The context must be an Activity, or the cast throws ClassCastException. The table of contents
   * and search panels are used without a null check, so the activity layout must contain both.
   */
  protected void bindPanels(int backgroundColor) {
    Activity parentViewer = (Activity) this.getContext();

    // The check/answer controller exists only for edu books whose layout has both buttons.
    if (BookConfig.isEduBook() &&
        getResources().getIdentifier("function_menu_check", "id", getContext().getPackageName()) != 0 &&
        getResources().getIdentifier("function_menu_answer", "id", getContext().getPackageName()) != 0 &&
        findViewById(R.id.function_menu_check) != null &&
        findViewById(R.id.function_menu_answer) != null) {
      TypedArray attrs = getContext().obtainStyledAttributes(
          new int[]{
              R.attr.menu_check_style,
              R.attr.menu_answer_style});

      menuController = new CheckButtonController(getContext(), attrs);
      menuController.setButton(findViewById(R.id.function_menu_check));
      menuController.setRadioButton(findViewById(R.id.function_menu_answer));
    }

    this.panelThree = parentViewer.findViewById(R.id.opt_toc_panel);
    this.panelThree.attachToc(findViewById(R.id.function_menu_toc), backgroundColor);

    this.panelFour = parentViewer.findViewById(R.id.opt_search_panel);
    this.panelFour.attachSearch(findViewById(R.id.function_menu_search), backgroundColor);

    // The instanceof test guards the field assignment, which would otherwise throw
    // ClassCastException if a view with this id had another type.
    if (parentViewer.findViewById(R.id.hp_note_tag) != null &&
        parentViewer.findViewById(R.id.hp_note_tag) instanceof NoteTagView) {
      this.panelFive = parentViewer.findViewById(R.id.hp_note_tag);
      this.panelFive.showMark(findViewById(R.id.function_menu_mark), backgroundColor);
    }

    if (parentViewer.findViewById(R.id.mp_card_store) != null &&
        parentViewer.findViewById(R.id.mp_card_store) instanceof AlignedLayout) {
      this.panelSix = parentViewer.findViewById(R.id.mp_card_store);
      this.panelSix.setAligner(findViewById(R.id.function_menu_morphing), backgroundColor);
    }

    if (parentViewer.findViewById(R.id.op_read_to_me) != null &&
        parentViewer.findViewById(R.id.op_read_to_me) instanceof ReadToMeView) {
      this.panelSeven = parentViewer.findViewById(R.id.op_read_to_me);
      this.panelSeven.attachReadToMe(findViewById(R.id.function_menu_read_to_me), backgroundColor);
    }

    if (parentViewer.findViewById(R.id.pd_draw_pad) != null &&
        parentViewer.findViewById(R.id.pd_draw_pad) instanceof PenDrawerView) {
      this.panelOne = parentViewer.findViewById(R.id.pd_draw_pad);
      this.panelOne.bindPage(findViewById(R.id.function_menu_pen_one), backgroundColor);
    }

    if (parentViewer.findViewById(R.id.pd_pen_drawer) != null &&
        parentViewer.findViewById(R.id.pd_pen_drawer) instanceof PenDrawerView) {
      this.panelTwo = parentViewer.findViewById(R.id.pd_pen_drawer);
      this.panelTwo.bindPage(findViewById(R.id.function_menu_pen_two), backgroundColor);
    }
  }

  public boolean isPanelOneOpen() {
    return this.panelOne != null && this.panelOne.isActive();
  }

  /**
   * Reports on panelSix, the card store.
   */
  protected boolean isPanelFiveOpen() {
    return this.panelSix != null && this.panelSix.isPositioned();
  }

  public void reload() {
    setupViews();
  }

  @Override public void onDetachedFromWindow() {
    super.onDetachedFromWindow();

    if (menuController != null) {
      menuController.release();
    }
  }

  public void onPageChanged(int page) {
    // Only edu books with a controller are updated on a page change.
    if (BookConfig.isEduBook() && menuController != null) {
      menuController.updateForPage(page);
    }
  }

  protected void setMenuEnabled(boolean enabled) {
    if (menuController != null) {
      menuController.onNavigate(enabled);
    }
  }

  protected void setMenuVisible(boolean visible) {
    if (menuController != null) {
      menuController.toggleAnswer(visible);
    }
  }

  /**
   * Only the two pen panels post ViewShown when opened.
   */
  protected void togglePanelOne() {
    if (this.panelOne != null) {
      if (this.panelOne.isActive()) {
        this.panelOne.hide(true);
      } else {
        this.panelOne.activate(menuOrientation);
        EventBus.post(new ViewEvents.ViewShown(this.panelOne));
      }
    }
  }

  public void setMenuOrientation(int value) {
    this.menuOrientation = value;
  }

  protected void togglePanelTwo() {
    if (this.panelTwo != null) {
      if (this.panelTwo.isActive()) {
        this.panelTwo.hide(true);
      } else {
        this.panelTwo.activate(menuOrientation);
        EventBus.post(new ViewEvents.ViewShown(this.panelTwo));
      }
    }
  }

  /**
   * Acts on panelFive, the note tag.
   */
  protected void togglePanelThree() {
    if (this.panelFive != null) {
      if (this.panelFive.isActive()) {
        this.panelFive.hide(true);
      } else {
        this.panelFive.activate(menuOrientation);
      }
    }
  }

  /**
   * A hidden toolbar posts PaddingHolder and a shown one posts HeightHolder, both carrying the
   * same height.
   */
  protected void postPanelEvent(boolean hidden, int toolbarHeight) {
    if (hidden) {
      EventBus.post(new PaddingHolder(toolbarHeight));
    } else {
      EventBus.post(new HeightHolder(toolbarHeight));
    }
  }

  /**
   * Acts on panelSix, the card store, by switching its positioned state.
   */
  protected void togglePanelFour() {
    if (this.panelSix != null) {
      if (this.panelSix.isPositioned()) {
        this.panelSix.resetPositioned(true);
      } else {
        this.panelSix.markPositioned(menuOrientation);
      }
    }
  }

  /**
   * Acts on panelSeven, read-to-me.
   */
  protected void togglePanelSix() {
    if (this.panelSeven != null) {
      if (this.panelSeven.isActive()) {
        this.panelSeven.hide(true);
      } else {
        this.panelSeven.activate(menuOrientation);
      }
    }
  }

  /**
   * Acts on panelFour, search.
   */
  protected void togglePanelFive() {
    if (this.panelFour != null) {
      if (this.panelFour.isActive()) {
        this.panelFour.hide(true);
      } else {
        this.panelFour.activate(menuOrientation);
      }
    }
  }

  /**
   * Acts on panelThree, the table of contents.
   */
  protected void togglePanelSeven() {
    if (this.panelThree != null) {
      if (this.panelThree.isActive()) {
        this.panelThree.hide(true);
      } else {
        this.panelThree.activate(menuOrientation);
      }
    }
  }
}
