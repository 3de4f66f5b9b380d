/*
 * Base panel for freehand drawing over one page or a two-page spread. Canvas layers are registered
 * through addPenLayer into pens, along with their parent groups, and pen-wide actions loop over
 * that list. Pen, highlight and thickness choices persist in a private preferences file. Saving
 * pairs the i-th page from getCurrentPages with the i-th pen, then writes or deletes that page's
 * drawing file, preview and database row according to the canvas state. releaseViews empties both
 * lists, so layers must be added again before drawing resumes.
 */
package com.taldaro.viewer.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.taldaro.database.DrawingDao;
import com.taldaro.event.EventBus;
import com.taldaro.event.ViewEvents;
import com.taldaro.util.file.DirectoryUtils;
import com.taldaro.view.LoadingDialog;
import com.taldaro.viewer.BookConfig;
import com.taldaro.viewer.cache.CachePaths;
import com.taldaro.viewer.cache.PageCache;
import com.taldaro.viewer.cache.PageRenderer;
import com.taldaro.viewer.event.Overlays;
import com.taldaro.viewer.event.ViewerFlags;
import com.taldaro.viewer.pen.CanvasInterface;
import com.taldaro.viewer.pen.PenCanvasView;
import com.taldaro.viewer.res.R;

import java.io.File;
import java.util.ArrayList;

public abstract class PenDrawerView extends PanelLayout implements CanvasInterface.CanvasListener {

  // VARIABLES
  // private
  private SharedPreferences prefs;
  /**
   * Private preferences file holding the last pen type, highlight colour and thickness.
   */
  private static final String PREFS_NAME = "DRAWER";
  private static final String THICKNESS_KEY = "thickness";
  private static final String PEN_TYPE_KEY = "pen_type";
  private static final String HLT_TYPE_KEY = "hlt_type";

  private PageCache pageState;
  private View aligner; // Aligner view
  /**
   * Parents of the registered layers; a single-page release empties each of them.
   */
  private ArrayList<ViewGroup> groups = new ArrayList<ViewGroup>();

  /**
   * Canvas layers in registration order. Index i must line up with the i-th current page for
   * saving and spread loading.
   */
  private ArrayList<PenCanvasView> pens = new ArrayList<PenCanvasView>();

  // Option
  private boolean saveDrawing = true;

  // METHODS

  public void setSaveDrawing(boolean save) {
    this.saveDrawing = save;
  }

  // Constructor
  public PenDrawerView(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);

    prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    pageState = PageCache.getInstance(context);

    // Create directories
    DirectoryUtils.createDirectory(BookConfig.getPhotoNotesDir());
    DirectoryUtils.createDirectory(BookConfig.getPageNotesDir());
  }

  public abstract void bindPage(View layer, int pageIndex);

  // Cycles through the brush sizes 5, 13 and 25.
  protected float nextThickness(float current) {
    if (current == 5.0f) {
      return 13.0f;
    } else if (current == 13.0f) {
      return 25.0f;
    } else {
      // Any other value, including a stored custom size, restarts the cycle at 5. The comparison
      // uses exact float equality.
      return 5.0f;
    }
  }

  /**
   * Single-page variant: if the file exists, it goes to every registered pen through loadDrawing2.
   */
  private void loadSavedDrawing(int pageIndex) {
    String filePath = CachePaths.getPageFilePath(this.getContext(), pageIndex);

    if ((new File(filePath)).exists()) {
      loadDrawing2(filePath);
    }
  }

  /**
   * Spread variant: loads one page's file into the given pen and posts ViewDetached. A missing
   * file leaves the pen untouched and posts nothing.
   */
  private void loadSavedDrawing(int pageIndex, PenCanvasView pen) {
    String filePath = CachePaths.getPageFilePath(this.getContext(), pageIndex);

    if ((new File(filePath)).exists()) {
      pen.loadDrawing(filePath);
      EventBus.post(new ViewEvents.ViewDetached());
    }
  }

  // Which page should it be?
  private ArrayList<Integer> getCurrentPages() {
    ArrayList<Integer> pages = new ArrayList<Integer>();

    // A page step of 2 means a spread and gives two entries, the aligned current page and then the
    // next page. Any other step gives one entry.
    if (pageState.getPageStep() == 2) {
      pages.add(pageState.getAlignedCurrent());
      pages.add(pageState.getNextPage());
    } else {
      pages.add(pageState.getCurrentPage());
    }

    return pages;
  }

  /**
   * Only the positive button clears the drawing. All three outcomes post DimOverlay when
   * dim_background is set.
   */
  private void showSaveDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

    builder.setMessage(getContext().getString(R.string.clear_drawing_message)).setCancelable(true);

    builder.setPositiveButton(getContext().getString(R.string.dialog_positive), (dialog, which) -> onSaveConfirmed(dialog, which));

    builder.setNegativeButton(getContext().getString(R.string.dialog_negative), (dialog, which) -> onSaveDiscarded(dialog, which));

    builder.setOnCancelListener(dialog -> onSaveCancelled(dialog));

    builder.show();
  }

  private void onSaveConfirmed(DialogInterface dialog, int which) {
    clearAll();

    if (getContext().getResources().getBoolean(R.bool.dim_background)) {
      EventBus.post(new Overlays.DimOverlay());
    }

    dialog.dismiss();
  }

  private void onSaveDiscarded(DialogInterface dialog, int which) {
    if (getContext().getResources().getBoolean(R.bool.dim_background)) {
      EventBus.post(new Overlays.DimOverlay());
    }

    dialog.dismiss();
  }

  private void onSaveCancelled(DialogInterface dialog) {
    if (getContext().getResources().getBoolean(R.bool.dim_background)) {
      EventBus.post(new Overlays.DimOverlay());
    }
  }

  // Loading
  public void loadDrawing2(String filePath) {
    for (PenCanvasView pen : pens) {
      pen.loadDrawing(filePath);
    }

    // Posted once after all pens load, even when no pen is registered.
    EventBus.post(new ViewEvents.ViewDetached());
  }

  // Clear
  protected void clearAll() {
    // Trashes every layer, then lets the subclass reset its own content.
    for (PenCanvasView pen : pens) {
      pen.trash();
    }

    resetContent();
  }

  // Redo
  protected void redo() {
    PenCanvasView focus = null;

    // Among pens that can redo, the one with the largest redo time is picked, and a tie keeps the
    // earlier pen. For example, times 100 and 250 pick the second pen. With no redoable pen
    // nothing happens.
    for (PenCanvasView pen : pens) {
      if (pen.canRedo()) {
        if (focus == null) {
          focus = pen;
        } else if (focus.getRedoTime() < pen.getRedoTime()) {
          focus = pen;
        }
      }
    }

    if (focus != null) {
      focus.reDo();
    }
  }

  // Pen color
  protected void setPenColorAll(CanvasInterface.PenColor colorType, int currentAlpha) {
    for (PenCanvasView pen : pens) {
      pen.setPenColor(colorType, currentAlpha);
    }
  }

  // Saving
  public void saveDrawings() {

    // Nothing is saved with no pens registered or with saveDrawing turned off.
    if (pens == null || pens.size() == 0 || !saveDrawing) {
      return;
    }

    // Locked on the view because SaveTask calls this on a background thread, while
    // onDetachedFromWindow calls it on the main thread.
    synchronized (this) {
      // Page index
      ArrayList<Integer> pageIndices = getCurrentPages();

      int idx = 0;
      for (Integer page : pageIndices) {
        // Requires at least as many pens as current pages, since each pen is taken by position.
        PenCanvasView pen = pens.get(idx++);

        String imagePath = CachePaths.getPreviewPath(getContext(), page);
        String savePath = CachePaths.getPageFilePath(getContext(), page);

        // DRAWED writes the database row, preview and drawing file. ERASED removes all three. Any
        // other state leaves storage untouched.
        switch (pen.getCanvasState(savePath)) {
          case DRAWED:
            // Save information
            DrawingDao.getInstance(getContext()).savePage(BookConfig.bookId, page);

            // Save preview
            pen.savePreview(imagePath);

            // Save drawing
            pen.saveDrawing(savePath);

            // Clear page cache
            PageRenderer.recycleCurrent();
            break;

          case ERASED:
            // Remove info
            DrawingDao.getInstance(getContext()).deleteByBookPage(BookConfig.bookId, page);
            // Remove preview
            DirectoryUtils.deleteFile(imagePath);
            // Trash
            DirectoryUtils.deleteFile(savePath);

            // Clear page cache
            PageRenderer.recycleCurrent();
            break;

          default:
            break;
        }
      }
    }
  }

  /**
   * Treats any undoable step in any pen as an unsaved change.
   */
  protected void promptSaveIfNeeded() {
    if (hasUnsavedChanges()) {
      showSaveDialog();
    }
  }

  // Undo
  protected void undo() {
    PenCanvasView focus = null;

    // Same choice as redo, using the latest undo time among pens that can undo.
    for (PenCanvasView pen : pens) {
      if (pen.canUndo()) {
        if (focus == null) {
          focus = pen;
        } else if (focus.getUndoTime() < pen.getUndoTime()) {
          focus = pen;
        }
      }
    }

    if (focus != null) {
      focus.unDo();
    }
  }

  // User Preference
  protected int getLastHighlight() {
    // Default ARGB highlight colour
    return readHighlightPref(1358732750);
  }

  protected int getLastPen() {
    // Default opaque black
    return readPenPref(-16777216);
  }

  protected float getLastThickness() {
    // 13 is the middle size of the nextThickness cycle.
    float thickness = 13.0f; // default

    if (prefs != null) {
      thickness = prefs.getFloat(THICKNESS_KEY, thickness);
    }

    return thickness;
  }

  protected int getPageNumber() {
    return pageState.getCurrentPage();
  }

  /**
   * Reads from the first pen only, and returns 0 when no pen is registered.
   */
  protected int getPen() {
    return pens.size() > 0 ? pens.get(0).getPenType() : 0;
  }

  protected float getThickness() {
    return pens.size() > 0 ? pens.get(0).getThickness() : 0;
  }

  /**
   * Only a group whose first child implements CanvasInterface yields a pen, which is then used as
   * a PenCanvasView. The group is kept either way. In single-page mode every add reloads saved
   * drawings. Always returns true.
   */
  public boolean addPenLayer(ViewGroup group, CanvasInterface.CanvasListener listener) {

    if (group.getChildAt(0) instanceof CanvasInterface) {
      PenCanvasView layer = (PenCanvasView) group.getChildAt(0);

      layer.setViewEnabled(true);
      layer.setCanvasListener(listener);

      this.pens.add(layer);
    }

    this.groups.add(group);

    // Load for single pager
    if (BookConfig.isSinglePageMode()) {
      reloadPages();
    }

    EventBus.post(new ViewerFlags.FlagNone());
    return true;
  }

  // Availability
  protected boolean canRedo2() {
    boolean canRedo = false;

    // Stops at the first pen that can redo.
    for (PenCanvasView pen : pens) {
      if (pen.canRedo()) {
        canRedo = true;
        break;
      }
    }

    return canRedo;
  }

  protected boolean canUndo2() {
    boolean canUndo = false;

    for (PenCanvasView pen : pens) {
      if (pen.canUndo()) {
        canUndo = true;
        break;
      }
    }

    return canUndo;
  }

  // This view will be released. Clean up...
  public void releaseViews() {
    // Double-page mode only disables the pens. Single-page mode detaches them and empties their
    // parent groups. Both lists are cleared in every mode.
    if (BookConfig.isDoublePageMode()) {
      for (PenCanvasView pen : pens) {
        pen.setViewEnabled(false);
      }
    }

    if (BookConfig.isSinglePageMode()) {
      for (PenCanvasView pen : pens) {
        pen.onDetached();
      }
      for (ViewGroup group : groups) {
        group.removeAllViews();
      }
    }

    this.pens.clear();
    this.groups.clear();
  }

  // Called after the save task has finished.
  public void onSaveFinished() {

  }

  public void reloadPages() {
    ArrayList<Integer> pageIndices = getCurrentPages();

    int idx = 0;
    for (Integer page : pageIndices) {
      // With one page, its file goes to all pens. With a spread, pages beyond the pen count are
      // skipped.
      if (pageIndices.size() == 1) {
        loadSavedDrawing(page);
      } else if (idx < pens.size()) {
        // Each page of a spread loads into its own pen, in the order saveDrawings uses.
        loadSavedDrawing(page, pens.get(idx));
      }
      // idx advances for every page, so it always equals the page's position in the list.
      idx++;
    }
  }

  public abstract void resetContent();

  // Model access
  protected boolean hasUnsavedChanges() {
    return canUndo2();
  }

  public abstract void addCanvas(ViewGroup layer);

  /**
   * Saves on the calling thread, and only while the panel is active, after calling onPreDetached
   * on each pen.
   */
  @Override public void onDetachedFromWindow() {
    super.onDetachedFromWindow();

    if (isActive()) {
      for (PenCanvasView pen : pens) {
        pen.onPreDetached();
      }

      saveDrawings();
    }
  }

  /**
   * Falls back to the given default when prefs is null or holds no value under the key.
   */
  protected int readHighlightPref(int defHlt) {
    int type = defHlt;
    if (prefs != null) {
      type = prefs.getInt(HLT_TYPE_KEY, type);
    }
    return type;
  }

  protected int readPenPref(int defPen) {
    int type = defPen;
    if (prefs != null) {
      type = prefs.getInt(PEN_TYPE_KEY, type);
    }
    return type;
  }

  public void setAligner(View aligner) {
    this.aligner = aligner;
  }

  /**
   * Stores the colour under the highlight key but applies it through setPenType, the same call
   * setPen uses.
   */
  protected void setHighlight(int color) {
    if (prefs != null) {
      prefs.edit().putInt(HLT_TYPE_KEY, color).apply();
    }
    for (PenCanvasView pen : pens) {
      pen.setPenType(color);
    }
  }

  protected void setPen(int type) {
    if (prefs != null) {
      prefs.edit().putInt(PEN_TYPE_KEY, type).apply();
    }
    for (PenCanvasView pen : pens) {
      pen.setPenType(type);
    }
  }

  protected void setThickness(float thickness) {
    if (prefs != null) {
      prefs.edit().putFloat(THICKNESS_KEY, thickness).apply();
    }
    for (PenCanvasView pen : pens) {
      pen.setThickness(thickness);
    }
  }

  // Inner class
  public class SaveTask extends AsyncTask<Void, Void, Void> {

    private LoadingDialog dialog;

    private void enableAligner() {
      aligner.setEnabled(true);
    }

    @Override protected Void doInBackground(Void... params) {
      PenDrawerView.this.saveDrawings();
      return null;
    }

    @Override protected void onPostExecute(Void result) {
      if (dialog != null) {
        dialog.dismiss();
      }

      if (aligner != null) {
        aligner.postDelayed(() -> enableAligner(), 700);
      }

      // Resets the panel only if it is still active. The onSaveFinished hook runs either way.
      if (isActive()) {
        PenDrawerView.this.reset();
      }

      PenDrawerView.this.onSaveFinished();
    }

    @Override protected void onPreExecute() {
      dialog = new LoadingDialog(PenDrawerView.this.getContext(), PenDrawerView.this.getContext().getResources().getBoolean(R.bool.dim_background));
      dialog.show();

      // onPreDetached runs on the main thread for every pen before the background save starts.
      for (PenCanvasView pen : pens) {
        pen.onPreDetached();
      }

      if (aligner != null) {
        aligner.setEnabled(false);
      }
    }
  }

}
