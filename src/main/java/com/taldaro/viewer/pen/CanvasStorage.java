/*
 * Stores ink strokes on disk and rebuilds them for drawing. Each LineInfo holds a color, a width,
 * an eraser flag and a list of PathPoints. loadDrawing reads a serialized list through
 * ClassAliasObjectInputStream, drops entries that have no points, repairs missing widths and turns
 * the points into Android Path objects in loadPaths. A LineInfo can also be built from a JSON
 * stroke. saveDrawing writes the list with Java serialization, optionally on a new thread, and
 * scalePath and unscalePath change every point by PageLayout.scale in place.
 */
package com.taldaro.viewer.pen;

import android.graphics.Bitmap;
import android.graphics.Path;

import com.taldaro.sync.PenJson;
import com.taldaro.viewer.PageLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CanvasStorage {

    /**
     * One sample of a stroke. Its type decides, in loadPaths, whether the point starts, extends or
     * ends the path.
     */
    public static class PathPoint implements Serializable {
        public static final long serialVersionUID = -4849910730969996756L;

        public float x, y; // touch point
        public int type;  // type=0: down, type=1: move, type=2: up
        /**
         * 필기 액션 이벤트 타입
         * @param x 필기 x 좌표
         * @param y 필기 y 좌표
         * @param type 액션 타입
         *
         */
        public PathPoint(float x, float y, int type){
            this.x=x;
            this.y=y;
            this.type=type;
        }

        /**
         * Parses an "x,y" pair of integers and marks it as a move. If there are not exactly two
         * parts, or a part is not an integer, the fields keep whatever was set before the failure;
         * x, y and type default to 0.
         */
        public PathPoint(String pathPoint) {
            String[] points = pathPoint.split(",");
            if (points != null && points.length == 2) {
                try {
                    this.x = Integer.parseInt(points[0]);
                    this.y = Integer.parseInt(points[1]);
                    this.type = 1; // parsed points are always move points
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

        }

        /**
         * Parses the same way, then shifts the point by one in each direction when increase2x2 is
         * set, so "10,20" becomes (11,21). The shift is applied even when parsing failed.
         */
        public PathPoint(String pathPoint, boolean increase2x2) {
            String[] points = pathPoint.split(",");
            if (points != null && points.length == 2) {
                try {
                    this.x = Integer.parseInt(points[0]);
                    this.y = Integer.parseInt(points[1]);
                    this.type = 1; // parsed points are always move points
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            if (increase2x2) {
                this.x += 1f;
                this.y += 1f;
            }
        }
    }

    public static class LineInfo implements Serializable {
        public static final long serialVersionUID = -4682511828018785067L;

        public int color;  // line color
        /**
         * This is a boxed Float, so a deserialized line can carry null here;
         * restoreCrackedDataWithDefault puts 13f back.
         */
        public Float width = 13f; // line width
        /**
         * Not serialized; loadPaths rebuilds it from pathpoints after each load.
         */
        public transient Path path; // graphic path
        public int blur; // blur mask filter
        public int xfermode; // transfer mode
        public ArrayList<PathPoint> pathpoints;

        public LineInfo(){
            width=13f;//MEDIUM
            blur=0;
            xfermode=0;//0:pen,1:eraser
        }

        /**
         * Removes, in place, null entries and lines without points, so loadPaths can dereference
         * every remaining entry.
         */
        private static void filterInvalidLines(ArrayList<LineInfo> lineInfoList) {
            if (lineInfoList == null || lineInfoList.size() == 0) return;

            Iterator<LineInfo> it = lineInfoList.iterator();
            while (it != null && it.hasNext()) {
                LineInfo lineInfo = it.next();

                if (lineInfo == null || lineInfo.pathpoints == null
                        || lineInfo.pathpoints.size() == 0) {
                    it.remove();
                }
            }
        }

        private static void restoreCrackedDataWithDefault(ArrayList<LineInfo> lineInfoList) {
            if (lineInfoList == null || lineInfoList.size() == 0) return;
            
            for (LineInfo line : lineInfoList) {
                if (line != null && line.width == null) {
                    line.width = 13f; // restore to MEDIUM.
                }
            }
        }

        /**
         * Reads "paths", "color", "type" and an optional "thick" (default 3) and maps them through
         * PenJson. Fields are set only when there are at least two points. With fewer points, or a
         * missing key, color and xfermode stay 0, width stays 13f and pathpoints stays null.
         */
        public LineInfo(JSONObject obj) {
            try {
                JSONArray paths = obj.getJSONArray("paths");
                String color = obj.getString("color");
                String type = obj.getString("type");
                final boolean isEraser = PenJson.isEraser(type);
                int thick = 3;
                if (obj.has("thick")) {
                    thick = obj.getInt("thick");
                }

                if (paths != null && paths.length() > 1) {
                    final int inc = 1;
                    // lastIndex always ends as the last index of the finished list: with 2 points
                    // a third is inserted, so the index is 2; with 5 points it is 4.
                    int lastIndex = 2;
                    if (paths.length() > 2) {
                        lastIndex = paths.length() - inc;
                    }

                    this.color = PenJson.parseColor(type, color);
                    this.width = PenJson.penWidth(thick);
                    this.blur = 0;
                    this.xfermode = isEraser ? 1 : 0;
                    this.pathpoints = new ArrayList<>();
                    int len = paths.length();
                    for (int i = 0; i < len; i++) {
                        pathpoints.add(new PathPoint(paths.getString(i)));
                    }

                    // A two-point stroke gets a shifted copy of its second point inserted between
                    // the two, so ["a","b"] becomes [a, b+1, b]. Without it, loadPaths would move
                    // to a and then lineTo a again, which draws nothing.
                    if (paths.length() == 2) {
                        pathpoints.add(1, new PathPoint(paths.getString(1), true));
                    }

                    pathpoints.get(0).type = 0;
                    pathpoints.get(lastIndex).type = 2;
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns null when the file is missing or could not be read; otherwise it returns the
     * deserialized lines with their paths rebuilt. The finally block filters and repairs whatever
     * list was read, even if a later step threw.
     */
    public static ArrayList<LineInfo> loadDrawing(String loadPath, boolean isXXdpi) {
        ArrayList<LineInfo> lines = null;

        // load ink drawing
        File file = new File(loadPath);
        ClassAliasObjectInputStream ois = null;
        try {
            if (file.exists()) {
                FileInputStream in = new FileInputStream(loadPath);
                ois = new ClassAliasObjectInputStream(in);
                lines = (ArrayList<LineInfo>)ois.readObject();
                // Filtering must come before loadPaths, which sets a path on every entry and would
                // fail on a null one.
                LineInfo.filterInvalidLines(lines);
                lines = loadPaths(lines, isXXdpi);
                ois.close();
            }
        } catch(IllegalArgumentException | ClassNotFoundException | IOException e){
            e.printStackTrace();
        } finally {
            LineInfo.filterInvalidLines(lines);
            LineInfo.restoreCrackedDataWithDefault(lines);
        }

        return lines;
    }

    /**
     * When isXXdpi is set, each stored point is divided by PageLayout.scale in place. MOVE points
     * are smoothed: the previous point is the control and the midpoint is the end, so going from
     * (10,10) to (20,30) calls quadTo(10,10,15,20). UP draws a line to the previous point, not to
     * the UP point itself.
     */
    private static ArrayList<LineInfo> loadPaths(ArrayList<LineInfo> lines, boolean isXXdpi) {
        int n = lines.size();
        float lastTouchX=0, lastTouchY=0;
        for (int i = 0; i<n; i++) {
            lines.get(i).path = new Path();
            if (lines.get(i).pathpoints != null && lines.get(i).pathpoints.size() > 0) {
                for (PathPoint p:lines.get(i).pathpoints) {
                    if (isXXdpi) {
                        p.x /= PageLayout.scale;
                        p.y /= PageLayout.scale;
                    }

                    float x = p.x; // touch event x location
                    float y = p.y; // touch event y location

                    switch (p.type) {
                        case 0: // DOWN
                            lines.get(i).path.reset();
                            lines.get(i).path.moveTo(x, y);
                            break;
                        case 1: // MOVE
                            float cx = (x+lastTouchX)/2;
                            float cy = (y+lastTouchY)/2;
                            lines.get(i).path.quadTo(lastTouchX, lastTouchY, cx, cy);
                            break;
                        case 2: // UP
                            lines.get(i).path.lineTo(lastTouchX, lastTouchY);
                            break;
                        default:
                            break;
                    }

                    lastTouchX = x; // reset move x position
                    lastTouchY = y; // reset move y position
                }
            }
        }

        return lines;
    }

    /**
     * The transient path is not written, and failures are only printed.
     */
    public static void saveDrawing(String savePath, ArrayList<LineInfo> lines) {
        try {
            FileOutputStream fos = new FileOutputStream(savePath);
            ObjectOutputStream out = new ObjectOutputStream(fos);
            out.writeObject(lines);
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing for a null or recycled bitmap. The bitmap is recycled after compressing, so
     * callers cannot draw or save it again.
     */
    public static void savePreview(String savePath, Bitmap bitmap) {
        FileOutputStream fos;
        if (bitmap != null && !bitmap.isRecycled() ) {
            try {
                fos = new FileOutputStream(savePath);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                bitmap.recycle();
                fos.close();
            } catch (IOException | NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Lines that are null or empty are skipped. unscalePath divides instead, so calling both in
     * turn restores the points, up to float rounding.
     */
    public static void scalePath(ArrayList<LineInfo> lines) {
        if (lines == null || lines.size() <= 0) {
            return;
        }

        for (LineInfo lineInfo : lines) {
            if (lineInfo == null || lineInfo.pathpoints == null || lineInfo.pathpoints.size() <= 0) {
                continue;
            }

            for (PathPoint pt : lineInfo.pathpoints) {
                pt.x *= PageLayout.scale;
                pt.y *= PageLayout.scale;
            }
        }
    }

    public static void unscalePath(ArrayList<LineInfo> lines) {
        if (lines == null || lines.size() <= 0) {
            return;
        }

        for (LineInfo lineInfo : lines) {
            if (lineInfo == null || lineInfo.pathpoints == null || lineInfo.pathpoints.size() <= 0) {
                continue;
            }

            for (PathPoint pt : lineInfo.pathpoints) {
                pt.x /= PageLayout.scale;
                pt.y /= PageLayout.scale;
            }
        }
    }

    /**
     * With background set, the same list is written on a new thread after this method returns, so
     * the caller must not change the list until that write ends.
     */
    public static void saveDrawing(final String path, final ArrayList<LineInfo> lines, boolean background) {
        if (background) {
            new Thread() {
                @Override
                public void run() {
                    saveDrawing(path, lines);
                }
            }.start();
        } else {
            saveDrawing(path, lines);
        }
    }
}
