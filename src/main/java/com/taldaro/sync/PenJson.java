/*
 * Writes each page's saved pen strokes into the drawing JSON sketched above buildDrawingJson, and
 * provides parseColor, penWidth and isEraser for reading it back. Colors are matched against
 * static fields that start as PenCanvasView constants and are overwritten by loadColorResources.
 * Both colorName and parseColor therefore give resource-based results only after that call. Stroke
 * widths map to sizes 1, 3, 5 and 7, and points are written as "x,y" strings.
 */
package com.taldaro.sync;

import android.content.Context;

import com.taldaro.StoragePaths;
import com.taldaro.database.DownloadDao;
import com.taldaro.database.DrawingDao;
import androidx.core.content.ContextCompat;
import com.taldaro.viewer.cache.CachePaths;
import com.taldaro.viewer.pen.CanvasStorage;
import com.taldaro.viewer.pen.CanvasStorage.LineInfo;
import com.taldaro.viewer.pen.CanvasStorage.PathPoint;
import com.taldaro.viewer.pen.PenCanvasView;
import com.taldaro.viewer.res.R;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PenJson extends JsonKeys {


	/**
	 * Mutable color table shared by colorName and parseColor; loadColorResources replaces every
	 * entry.
	 */
	private static int penRed = PenCanvasView.redPenColor;
	private static int penOrange = PenCanvasView.orangePenColor;
	private static int penYellow = PenCanvasView.yellowPenColor;
	private static int penPink = PenCanvasView.pinkPenColor;
	private static int penGreen = PenCanvasView.darkGreenPenColor;
	private static int penBlue = PenCanvasView.bluePenColor;
	private static int penNavy = PenCanvasView.navyPenColor;
	private static int penPurple = PenCanvasView.purplePenColor;
	private static int penBrown = PenCanvasView.olivePenColor;
	private static int penBlack = PenCanvasView.blackPenColor;
	private static int penWhite = PenCanvasView.whitePenColor;
	private static int penGrey = PenCanvasView.darkGrayPenColor;

	private static int highlightOrange = PenCanvasView.orangeHltColor;
	private static int highlightYellow = PenCanvasView.yellowHltColor;
	private static int highlightDefault = PenCanvasView.pinkHltColor;
	private static int highlightGreen = PenCanvasView.greenHltColor;
	private static int highlightBlue = PenCanvasView.blueHltColor;
	private static int highlightPurple = PenCanvasView.purpleHltColor;

	/**
	 * toolName treats a color as a highlight when its eight-digit hex form starts with this.
	 */
	private static final String HIGHLIGHT_PREFIX = "50";


	/*
    {
	    "device": { ... },
        "version": 2,
        "timestamp": 123456,
        "drawings": [
            {
                "page": 2,
                "lines": [
                    {     // pen and highlighter
                        "color": "blue",   // string for pens
                        "type": "pen",       // "pen", "highlight", "eraser"
                        "thick": 3,          // low to high(7), 1, 3, 5, 7
                        "paths": ["44,55", "55,66", "77,99"]
                    }
                ]
            },
            {
                "page": 3,
                "lines" : [ {
                   "color": "blue",
                        "type": "pen",
                        "thick": 3,
                        "paths": ["44,55", "55,66", "77,99"]
                } ]
            }
        ]
    }
     */
	public static JSONObject buildDrawingJson(Context context, String bookId, long time) {
		// Pages that have drawings come from DrawingDao. The device, version and timestamp header
		// matches the note backup. A JSONException leaves the object holding the fields put before
		// it.
		ArrayList<Integer> pageDrawings = DrawingDao.getInstance(context)
				.getPages(bookId);
		JSONObject json = new JSONObject();
		try {
			json.put("device", JsonKeys.createDeviceJson(context));
			json.put("version", 2);
			json.put("timestamp", time);

			json.put("drawings", drawingsJson(context, bookId, pageDrawings));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	private static JSONArray drawingsJson(Context context,
	                                      String bookId, ArrayList<Integer> pageDrawings) {
		JSONArray jsonArray = new JSONArray();

		if (pageDrawings == null || pageDrawings.size() <= 0) {
			return jsonArray;
		}
		// The book folder is resolved once, and each page's drawing file path is built from it and
		// the 0-based page.
		String bookHomePath = StoragePaths.getItemPath(
				DownloadDao.getInstance(context).getUserDownload(bookId));
		for (int page : pageDrawings) {
			try {
				ArrayList<LineInfo> lines = CanvasStorage.loadDrawing(
						CachePaths.getBookPageFilePath(context, bookHomePath, page), false);
				// Pages whose file yields no lines are left out. A JSONException skips only the
				// page it occurs on.
				if (lines == null || lines.size() <= 0) {
					continue;
				}
				JSONObject aPage = new JSONObject();
				// Stored pages are 0-based; JSON pages start at 1.
				aPage.put("page", page + 1);
				aPage.put("lines", linesJson(lines));
				jsonArray.put(aPage);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return jsonArray;
	}

	private static JSONObject lineJson(LineInfo line) {
		JSONObject json = new JSONObject();
		try {
			json.put("color", PenJson.colorName(line.color, line.xfermode));
			json.put("type", PenJson.toolName(line.color, line.xfermode));
			// widthToSize turns the width into one of the sizes 1, 3, 5 or 7.
			json.put("thick", widthToSize(line.width.floatValue()));
			json.put("paths", pathPointsJson(line.pathpoints));

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	private static JSONArray linesJson(ArrayList<LineInfo> lines) {
		JSONArray jsonArray = new JSONArray();

		if (lines == null || lines.size() <= 0) {
			return jsonArray;
		}
		for (LineInfo line : lines) {
			jsonArray.put(lineJson(line));
		}
		return jsonArray;
	}

	/**
	 * Coordinates are truncated to int and formatted with Locale.US so the digits stay ASCII;
	 * (44.7, 55.2) becomes "44,55". A point is dropped only when neither x nor y is above zero. So
	 * (0, 0) and (-3, -1) are dropped, but (0, 5) is kept.
	 */
	private static JSONArray pathPointsJson(ArrayList<PathPoint> points) {
		JSONArray jsonArray = new JSONArray();

		if (points == null || points.size() <= 0) {
			return jsonArray;
		}
		for (PathPoint point : points) {
			int x = (int) point.x;
			int y = (int) point.y;
			if (point.x > 0 || point.y > 0) {
				jsonArray.put(String.format(Locale.US, "%d,%d", x, y));
			}
		}
		return jsonArray;
	}

	/**
	 * xfermode 1 reads as "white" whatever the color. Other colors are tested in order and the
	 * first match wins, so a value shared by two constants gets the earlier name. An unmatched
	 * color becomes "black".
	 */
	private static String colorName(int color, int xfermode) {
		if (1 == xfermode) {
			return "white";
		}

		if (penRed == color) {
			return "red";
		}
		if (penOrange == color || highlightOrange == color) {
			return "orange";
		}
		if (penYellow == color || highlightYellow == color) {
			return "yellow";
		}
		if (penPink == color || highlightDefault == color) {
			return "pink";
		}
		if (penGreen == color || highlightGreen == color) {
			return "green";
		}
		if (penBlue == color || highlightBlue == color) {
			return "blue";
		}
		if (penNavy == color) {
			return "navy";
		}
		if (penPurple == color || highlightPurple == color) {
			return "purple";
		}
		if (penBrown == color) {
			return "brown";
		}
		if (penBlack == color) {
			return "black";
		}
		if (penWhite == color) {
			return "white";
		}
		if (penGrey == color) {
			return "grey";
		}
		return "black";
	}

	/**
	 * xfermode 1 is reported as "eraser" before the color is looked at.
	 */
	private static String toolName(int color, int xfermode) {
		if (1 == xfermode) {
			return "eraser";
		}
		// Example: 0x50F5DE01 formats as "50F5DE01" and counts as a highlight.
		String colorHex = String.format("%08X", color);
		// For a negative int, %08X gives its two's-complement digits. The test therefore looks at
		// the top byte, the alpha in Android's ARGB color ints: an alpha of 0x50 means highlight.
		if (colorHex != null && colorHex.startsWith(HIGHLIGHT_PREFIX)) {
			return "highlight";
		}
		return "pen";
	}

	/**
	 * Only exact float matches count: 5 gives 1, 13 gives 3 and 38 gives 7. Anything else becomes
	 * 5, including penWidth's 25 and a width such as 13.5.
	 */
	private static int widthToSize(float width) {
		if (5 == width) {
			return 1;
		}

		if (13 == width) {
			return 3;
		}

		if (38 == width) {
			return 7;
		}

		return 5;  //as default
	}


	/**
	 * Must run with a valid context before drawings are built or parsed; otherwise colors compare
	 * against the PenCanvasView defaults rather than the resource values.
	 */
	public static void loadColorResources(Context context) {
		penRed = ContextCompat.getColor(context, R.color.pen_red);
		penOrange = ContextCompat.getColor(context, R.color.pen_orange);
		penYellow = ContextCompat.getColor(context, R.color.pen_yellow);
		penPink = ContextCompat.getColor(context, R.color.pen_pink);
		penGreen = ContextCompat.getColor(context, R.color.pen_green);
		penBlue = ContextCompat.getColor(context, R.color.pen_blue);
		penNavy = ContextCompat.getColor(context, R.color.pen_navy);
		penPurple = ContextCompat.getColor(context, R.color.pen_purple);
		penBrown = ContextCompat.getColor(context, R.color.pen_brown);
		penBlack = ContextCompat.getColor(context, R.color.pen_black);
		penWhite = ContextCompat.getColor(context, R.color.pen_white);
		penGrey = ContextCompat.getColor(context, R.color.pen_grey);
		highlightOrange = ContextCompat.getColor(context, R.color.highlight_orange);
		highlightYellow = ContextCompat.getColor(context, R.color.highlight_yellow);
		highlightDefault = ContextCompat.getColor(context, R.color.highlight_pink);
		highlightGreen = ContextCompat.getColor(context, R.color.highlight_green);
		highlightBlue = ContextCompat.getColor(context, R.color.highlight_blue);
		highlightPurple = ContextCompat.getColor(context, R.color.highlight_purple);
	}

	/**
	 * Reverses widthToSize for sizes 1, 5 and 7; size 3 and any unknown size give 13. So width 25
	 * goes to size 5 and back to 25, but width 20 also goes to 5 and returns as 25.
	 */
	public static float penWidth(int sizeValue) {
		switch (sizeValue) {
			case 1:
				return 5.0F;
			case 5:
				return 25.0F;
			case 7:
				return 38.0F;
		}
		return 13.0F;
	}

	public static boolean isEraser(String type) {
		return "eraser".equals(type);
	}

	/**
	 * A "#..." value is decoded as hex and cast to int, so "#FF0000FF" gives -16776961; a
	 * malformed value throws NumberFormatException from Long.decode. Otherwise the type picks the
	 * table. "highlight" in any case uses the highlight colors, and an unknown name gives the pink
	 * highlight. Every other type, "eraser" included, uses the pen colors, and an unknown or null
	 * color gives black.
	 */
	public static int parseColor(String type, String color) {
		if (color != null && color.startsWith("#")) {
			long value = Long.decode(color.replace("#", "0x"));
			return (int) value;
		}

		if ("highlight".equalsIgnoreCase(type)) {
			if ("orange".equals(color)) {
				return highlightOrange;
			} else if ("yellow".equals(color)) {
				return highlightYellow;
			} else if ("green".equals(color)) {
				return highlightGreen;
			} else if ("blue".equals(color)) {
				return highlightBlue;
			} else if ("purple".equals(color)) {
				return highlightPurple;
			}

			return highlightDefault;
		} else {
			// pen
			if ("red".equals(color)) {
				return penRed;
			} else if ("orange".equals(color)) {
				return penOrange;
			} else if ("yellow".equals(color)) {
				return penYellow;
			} else if ("pink".equals(color)) {
				return penPink;
			} else if ("green".equals(color)) {
				return penGreen;
			} else if ("blue".equals(color)) {
				return penBlue;
			} else if ("navy".equals(color)) {
				return penNavy;
			} else if ("purple".equals(color)) {
				return penPurple;
			} else if ("brown".equals(color)) {
				return penBrown;
			} else if ("white".equals(color)) {
				return penWhite;
			} else if ("grey".equals(color)) {
				return penGrey;
			} else {
				return penBlack;
			}
		}
	}

	/**
	 * Builds the whole drawings array again, loading every page file. Returns true when DrawingDao
	 * lists pages but none of them produced lines; an empty or null page list gives false.
	 */
	public static boolean hasMissingDrawings(Context context, String bookId) {
		ArrayList<Integer> pageDrawings = DrawingDao.getInstance(context)
				.getPages(bookId);
		JSONArray wantJson = drawingsJson(context, bookId, pageDrawings);

		if (pageDrawings != null && pageDrawings.size() > 0
				&& (wantJson == null || wantJson.length() == 0)) {
			return true;
		}
		return false;
	}


}
