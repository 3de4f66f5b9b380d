/*
 * Records finger strokes as LineInfo entries that hold both a Path for drawing and a list of typed
 * PathPoints. onDraw replays each entry with that line's own colour, width, blur and erase
 * settings. onTouchEvent drives startStroke, continueStroke and finishStroke in that order, and
 * each of them appends points to the last entry of lines, so a stroke must begin with ACTION_DOWN.
 * Undo and redo move whole lines between lines and redoLines and stamp lineTimes; starting a new
 * stroke empties redoLines. When setSourceSize reports a changed source size, the next
 * onSizeChanged rescales every stored point and rebuilds the paths.
 */
package com.taldaro.viewer.pen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.taldaro.event.EventBus;
import com.taldaro.viewer.event.Gestures;
import com.taldaro.viewer.pen.CanvasStorage.LineInfo;
import com.taldaro.viewer.pen.CanvasStorage.PathPoint;
import com.taldaro.viewer.res.R;

import java.util.ArrayList;

public class DrawingCanvasView extends View {
    /**
     * These integer codes are stored in LineInfo.blur and LineInfo.xfermode; onDraw maps 1 back to
     * the shared blurFilter or eraseMode and maps 0 to no filter or mode.
     */
    public static final int BLUR_NONE = 0;
    public static final int XFER_NONE = 0;
    public static final int BLUR_ON = 1;
    public static final int XFER_CLEAR = 1;

    private CanvasInterface.CanvasListener canvasListener;
    private PorterDuffXfermode eraseMode;
    private MaskFilter blurFilter;
    private Paint paint;
    /**
     * Holds the time of the last create, undo or redo for each line, keyed by the LineInfo's
     * hashCode, and is read by getUndoTime and getRedoTime.
     */
    private SparseArray<Long> lineTimes = new SparseArray<>();
    private Path currentPath;
    private PointF lastPoint;
    /**
     * lines is drawn in order, so later lines paint over earlier ones and erase lines clear what
     * lies beneath them; redoLines is a stack whose last entry is redone first.
     */
    private ArrayList<LineInfo> lines = new ArrayList<>();
    private ArrayList<LineInfo> redoLines = new ArrayList<>();
    /**
     * Scale factor waiting for the next onSizeChanged; -1 means no rescale is pending.
     */
    private float pendingScale = -1;
    /**
     * Margins that centre the source content in the current view size; they are never negative.
     */
    private int offsetX;
    private int offsetY;
    private int sourceWidth = -1;
    private int sourceHeight = -1;
    /**
     * Counts points added since ACTION_DOWN; onTouchEvent only throttles moves once this exceeds
     * 2.
     */
    private int pointCount;
    private long lastPointTime;
    private boolean viewEnabled = true;
    private boolean previewEnabled;

    public DrawingCanvasView(final Context context) {
        super(context);

        currentPath = new Path();
        // A normal blur with radius 8, shared by every line whose blur code is BLUR_ON.
        blurFilter = new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL);
        eraseMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
        lastPoint = new PointF();

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(0xFF000000);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(20);

        previewEnabled = getResources().getBoolean(R.bool.preview_enabled);
    }

    /**
     * 포인트를 배율과 오프셋에 맞춰 다시 계산하고 Path 를 재구성한다.
     */
    private void rescalePoints(final ArrayList<LineInfo> lines, final float scale, final int offsetY, final int offsetX) {
        if (lines == null || lines.size() == 0) {
            return;
        }

        for (final LineInfo lineInfo : lines) {
            // Null or empty input returns at once; entries without a path or point list are
            // skipped.
            if (lineInfo == null || lineInfo.path == null || lineInfo.pathpoints == null) {
                continue;
            }

            // Points are rescaled in place and the path is rebuilt with the same rules the touch
            // handlers use: type 0 calls moveTo, type 1 adds a quad curve to the midpoint of the
            // previous and current point, and type 2 calls lineTo on the previous point, so a type
            // 2 point's own coordinates are ignored.
            lineInfo.path = new Path();

            float prevX = -1;
            float prevY = -1;

            for (final PathPoint pathPoint : lineInfo.pathpoints) {
                // Example: with scale 1.5 and offsetX -40, x 140 becomes 140*1.5+40 = 250.
                pathPoint.x = pathPoint.x * scale - offsetX;
                pathPoint.y = pathPoint.y * scale - offsetY;

                switch (pathPoint.type) {
                    case 0:
                        lineInfo.path.reset();
                        lineInfo.path.moveTo(pathPoint.x, pathPoint.y);
                        break;
                    case 1:
                        lineInfo.path.quadTo(prevX, prevY,
                                (pathPoint.x + prevX) / 2, (pathPoint.y + prevY) / 2);
                        break;
                    case 2:
                        lineInfo.path.lineTo(prevX, prevY);
                }

                prevX = pathPoint.x;
                prevY = pathPoint.y;
            }
        }
    }

    /**
     * 빈 라인 객체를 만든다.
     */
    private LineInfo getEmptyLine() {
        // The new line shares currentPath, so the path built during the stroke is the one that
        // gets drawn; the line also captures the pen's current colour, width, blur and erase
        // codes.
        final LineInfo info = new LineInfo();
        info.path = currentPath;
        info.color = paint.getColor();
        info.width = paint.getStrokeWidth();
        info.blur = getBlur();
        info.xfermode = getXfermode();
        info.pathpoints = new ArrayList<PathPoint>();
        return info;
    }

    private void finishStroke(final float x, final float y) {
        // The end marker's coordinates are placeholders, because rescalePoints ends a type 2 point
        // at the preceding point; this matches the lineTo to lastPoint below.
        addPoint(new PathPoint(0, 0, 2));
        currentPath.lineTo(lastPoint.x, lastPoint.y);
        pointCount = 0;
        // A fresh Path keeps the finished line's path separate from the next stroke.
        currentPath = new Path();

        if (canvasListener != null) {
            canvasListener.onStateChanged(hasUndo(), hasRedo());
        }

        EventBus.post(new Gestures.PanGesture());
    }

    /**
     * 터치된 위치의 좌표를 획득한다.
     */
    private void continueStroke(float x, float y) {
        // If the first moves land exactly on the start point, the point is nudged by one pixel so
        // the segment has length and a simple tap still leaves a dot.
        if (pointCount < 2 && lastPoint.x == x && lastPoint.y == y) {
            x++;
            y++;
        }

        addPoint(new PathPoint(x, y, 1));
        // The curve ends at the midpoint of the previous and new point, with the previous point as
        // control. Example: previous (10,10) and new (20,30) give control (10,10) and end (15,20).
        currentPath.quadTo(lastPoint.x, lastPoint.y,
            (x + lastPoint.x) / 2, (y + lastPoint.y) / 2);
        lastPoint.set(x, y);
        pointCount++;
        lastPointTime = System.currentTimeMillis();
    }

    /**
     * 새 선 그리기를 시작한다.
     */
    private void startStroke(final float x, final float y) {
        final LineInfo lineInfo = getEmptyLine();
        // A new stroke discards redo history. The line is added before addPoint is called, because
        // addPoint always writes to the last entry of lines.
        redoLines.clear();
        lines.add(lineInfo);
        addPoint(new PathPoint(x, y, 0));
        currentPath.reset();
        currentPath.moveTo(x, y);
        lastPoint.set(x, y);
        pointCount = 0;
        lastPointTime = System.currentTimeMillis();
        lineTimes.append(lineInfo.hashCode(), lastPointTime);

        EventBus.post(new Gestures.PinchGesture());
    }

    /**
     * LineInfo 에 Path 포인트를 추가한다.
     */
    protected void addPoint(final PathPoint point) {
        // This throws if lines is empty, so points may only be added after startStroke.
        final LineInfo lineInfo = lines.get(lines.size() - 1);

        if (lineInfo != null && lineInfo.pathpoints != null) {
            lineInfo.pathpoints.add(point);
        }
    }

    /**
     * 그린 정보를 삭제한다.
     */
    public void clear() {
        currentPath.reset();
        lines.clear();
        redoLines.clear();
        lineTimes.clear();
        invalidate();

        EventBus.post(new Gestures.TapGesture());
    }

    /**
     * Redo 할 내용이 있는지 확인한다.
     */
    public boolean hasRedo() {
        return redoLines.size() > 0;
    }

    /**
     * Undo 할 내용이 있는지 확인한다.
     */
    public boolean hasUndo() {
        return lines.size() > 0;
    }

    /**
     * Redo 한다.
     */
    public void redo() {
        // undo and redo both take the locks in the same order, lines first and then redoLines.
        synchronized (lines) {
            synchronized (redoLines) {
                if (redoLines.size() > 0) {
                    LineInfo info = redoLines.remove(redoLines.size() - 1);
                    lines.add(info);
                    // The redo time replaces the line's earlier stamp.
                    lineTimes.put(info.hashCode(), System.currentTimeMillis());
                    invalidate();
                }
            }
        }
    }

    public long getRedoTime() {
        // Precondition: hasRedo() is true. The result falls back to the current time if the line
        // has no stamp.
        LineInfo info = redoLines.get(redoLines.size() - 1);
        return lineTimes.get(info.hashCode(), System.currentTimeMillis());
    }

    /**
     * 그려지는 View 를 Bitmap 으로 반환한다.
     */
    public Bitmap getBitmap() {
        // Returns the drawing cache when savePreview has enabled it; otherwise renders the view
        // into a new ARGB_4444 bitmap of the current size.
        Bitmap bitmap = getDrawingCache();

        if (bitmap == null || bitmap.isRecycled()) {
            bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_4444);
            final Canvas canvas = new Canvas(bitmap);
            layout(0, 0, getWidth(), getHeight());
            draw(canvas);
        }

        return bitmap;
    }

    /**
     * Blur-On 모드인지 확인한다.
     */
    public int getBlur() {
        // Returns BLUR_ON only when a mask filter is set. None of this class's setters install
        // one, and onDraw restores the original filter, so lines record BLUR_NONE here.
        return paint.getMaskFilter() != null ? BLUR_ON : BLUR_NONE;
    }

    /**
     * 펜 색상을 반환한다.
     */
    public int getColor() {
        return paint.getColor();
    }

    protected ArrayList<LineInfo> getObjectInfos() {
        return lines;
    }

    /**
     * 펜 굵기를 반환한다.
     */
    public float getThickness() {
        return paint != null ? paint.getStrokeWidth() : 0;
    }

    /**
     * Xfermode 상태를 반환한다.
     **/
    public int getXfermode() {
        // Returns XFER_CLEAR whenever any xfermode is set; outside onDraw, which restores the
        // original, only setEraseMode sets one.
        return paint.getXfermode() != null ? XFER_CLEAR : XFER_NONE;
    }

    /**
     * 지우개 모드 로 설정한다.
     */
    public void setEraseMode() {
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        paint.setMaskFilter(null);
    }

    /**
     * 원본 크기를 설정하고, 이전 크기가 있으면 다음 크기 변경 때 쓸 배율을 계산한다.
     */
    public void setSourceSize(final int width, final int height) {
        if (sourceWidth > 0 && sourceHeight > 0) {
            // The scale follows width only. For example, an old width of 1000 and a new width of
            // 1500 give 1.5. The first call only records the size.
            pendingScale = width / (float) sourceWidth;
        }

        sourceWidth = width;
        sourceHeight = height;
    }

    /**
     * 주어진 아이디에 대한 drawing 을 로드한다.
     *
     * @param drawing drawing 아이디.
     */
    public void loadDrawing(final String drawing) {
        // Loaded lines are appended after any existing lines rather than replacing them.
        final ArrayList<LineInfo> list = CanvasStorage.loadDrawing(drawing, true);

        if (list != null && list.size() > 0) {
            lines.addAll(list);
        }

        invalidate();

        if (canvasListener != null) {
            canvasListener.onStateChanged(hasUndo(), hasRedo());
        }
    }

    /**
     * 되돌린다.
     */
    public void undo() {
        synchronized (lines) {
            synchronized (redoLines) {
                if (lines.size() > 0) {
                    // Moves the newest line onto the redo stack, and the view redraws without it.
                    LineInfo info = lines.remove(lines.size() - 1);
                    redoLines.add(info);
                    lineTimes.put(info.hashCode(), System.currentTimeMillis());
                    invalidate();
                }
            }
        }
    }

    public long getUndoTime() {
        // Precondition: hasUndo() is true.
        LineInfo info = lines.get(lines.size() - 1);
        return lineTimes.get(info.hashCode(), System.currentTimeMillis());
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        final int orginalColor = paint.getColor();
        final float orginalStrokeWidth = paint.getStrokeWidth();
        final Xfermode orginalXfermode = paint.getXfermode();
        final MaskFilter orginalMaskFilter = paint.getMaskFilter();

        canvas.drawColor(0x00FFFFFF);

        for (final LineInfo lineInfo : lines) {
            paint.setColor(lineInfo.color);
            paint.setStrokeWidth(lineInfo.width);
            // Each line's codes select the shared eraseMode or blurFilter, so CLEAR lines remove
            // pixels drawn by earlier lines.
            paint.setXfermode(lineInfo.xfermode == XFER_CLEAR ? eraseMode : null);
            paint.setMaskFilter(lineInfo.blur == BLUR_ON ? blurFilter : null);
            canvas.drawPath(lineInfo.path, paint);
        }

        // Restores the pen color, width, xfermode and mask filter that the per-line loop overwrote.
        paint.setColor(orginalColor);
        paint.setStrokeWidth(orginalStrokeWidth);
        paint.setXfermode(orginalXfermode);
        paint.setMaskFilter(orginalMaskFilter);
    }

    @Override
    protected void onSizeChanged(final int width, final int height,
                                 final int oldWidth, final int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);

        // Old view coordinates are mapped to new ones by scaling them, removing the scaled old
        // margin and adding the new margin. Example: old offsetX 40, scale 1.5, new width 1700 and
        // sourceWidth 1500 give 60 - 100 = -40, which is passed as offsetX.
        if (pendingScale > 0) {
            final int scaledOffsetY = (int) (offsetY * pendingScale);
            final int scaledOffsetX = (int) (offsetX * pendingScale);
            final int newOffsetY = Math.max((height - sourceHeight) / 2, 0);
            final int newOffsetX = Math.max((width - sourceWidth) / 2, 0);
            rescalePoints(lines, pendingScale, scaledOffsetY - newOffsetY, scaledOffsetX - newOffsetX);
            invalidate();
            pendingScale = -1;
        }

        // The margins are recomputed after rescaling so that the next rescale starts from this
        // size; before setSourceSize is called, sourceWidth is -1 and the margin is (width+1)/2.
        offsetY = Math.max((height - sourceHeight) / 2, 0);
        offsetX = Math.max((width - sourceWidth) / 2, 0);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // While the view is disabled, the event is not consumed.
        if (!viewEnabled) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startStroke(event.getX(), event.getY());
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                // Once a stroke has more than two points, moves within 32 ms of the last accepted
                // point are dropped, which thins out fast strokes; the first few moves always
                // pass.
                if (pointCount > 2 && System.currentTimeMillis() - lastPointTime <= 32) {
                    break;
                }

                continueStroke(event.getX(), event.getY());
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Cancel ends and keeps the stroke, just as lifting the finger does.
                finishStroke(event.getX(), event.getY());
                invalidate();
                break;
        }

        return true;
    }

    /**
     * 주어진 아이디에 대해 drawing 을 저장한다.
     */
    public void saveDrawing(final String drawing) {
        // Lines go through CanvasStorage.scalePath before writing, and unscalePath is called
        // afterwards on the same list that onDraw keeps drawing.
        CanvasStorage.scalePath(lines);
        CanvasStorage.saveDrawing(drawing, lines);
        CanvasStorage.unscalePath(lines);
    }

    /**
     * View 의 상태 정보를 비트맵으로 저장한다.
     */
    public void savePreview(final String preview) {
        // Does nothing unless the preview_enabled resource is true; the cache is enabled only
        // around getBitmap so that getBitmap returns the cached rendering.
        if (!previewEnabled) {
            return;
        }

        setDrawingCacheEnabled(true);
        CanvasStorage.savePreview(preview, getBitmap());
        setDrawingCacheEnabled(false);
    }

    public void setCanvasListener(final CanvasInterface.CanvasListener listener) {
        canvasListener = listener;
    }

    /**
     * 펜 색상을 설정한다.
     */
    public void setColor(final int color) {
        // Leaves erase mode and clears any mask filter, so the next line records XFER_NONE and
        // BLUR_NONE.
        paint.setXfermode(null);
        paint.setMaskFilter(null);
        paint.setColor(color);
    }

    /**
     * 하이라이트 색상을 설정한다. (Blur 필터는 적용하지 않는다.)
     */
    public void setColorBlur(final int color) {
        // The paint setup is the same as in setColor; any highlight transparency comes from the
        // colour's alpha.
        paint.setXfermode(null);
        paint.setMaskFilter(null);
        paint.setColor(color);
    }

    /**
     * 펜 굵기를 설정한다.
     */
    public void setThickness(final float thickness) {
        paint.setStrokeWidth(thickness);
    }

    public void setViewEnabled(final boolean enabled) {
        viewEnabled = enabled;
    }
}
