/*
 * Tests whether item rectangles from the parsed book data lie fully inside a FocusPage crop. Rects
 * are comma-separated x, y, width and height strings, parsed as floats and cut to ints. Edges
 * touching the crop border still count as inside. isQuizSolved picks which child rects to test
 * from the quiz element's name.
 */
package com.taldaro.viewer.focus;

import java.util.ArrayList;

import lib.xmlparser.LObject;

public class FocusHitTest {

    public static boolean hasRevealAnswer(LObject linkObj) {
        // True when the link has a revealanswer child, which revealAnswerInside needs.
        return linkObj != null && linkObj.getChildObject("revealanswer") != null;
    }

    private static boolean allRectsInside(ArrayList<LObject> linkList, FocusPage focusPage) {
        // False for a null or empty list, so a quiz without such children never passes.
        if (linkList != null && linkList.size() > 0) {
            for (LObject tempObject : linkList) {
                String[] coords = tempObject.getValue("Rect").split(",");
                if (!rectInside(coords, focusPage)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public static boolean revealAnswerInside(FocusPage focusPage, LObject linkObj) {
        LObject revealObj = linkObj.getChildObject("revealanswer");
        String[] coords = revealObj.getValue("Rect").split(",");
        return rectInside(coords, focusPage);
    }

    // Coordinates are x, y, width, height; the rect must lie fully within the page crop.
    private static boolean rectInside(String[] coords, FocusPage page) {
        // Example: a crop with left 100, top 50, width 400 and height 300, and rect
        // "120.7,60,380,290", gives x 120, a right edge of 500 and a bottom of 350, all within
        // bounds, so the result is true.
        int x = (int) Float.parseFloat(coords[0]);
        int y = (int) Float.parseFloat(coords[1]);
        int width = (int) Float.parseFloat(coords[2]);
        int height = (int) Float.parseFloat(coords[3]);

        return x >= page.left && y >= page.top
                && x + width <= page.left + page.width
                && y + height <= page.top + page.height;
    }

    public static boolean objectRectInside(FocusPage focusPage, LObject objectNode) {
        String[] coords = objectNode.getValue("Rect").split(",");
        return rectInside(coords, focusPage);
    }

    public static boolean isMediaType(LObject object) {
        switch (object.name) {
            case "audio":
            case "image":
            case "video":
            case "web":
                return true;
        }
        return false;
    }

    public static boolean isQuizSolved(FocusPage focusPage, LObject quizObject) {
        // cdq needs every startdot and enddot rect inside, ddq every dot, and cbq every option.
        // mcq, saq and woq need only their own Rect, and any other name gives false.
        switch (quizObject.name) {
            case "cdq":
                return allRectsInside(quizObject.getChildArray("startdot"), focusPage)
                        && allRectsInside(quizObject.getChildArray("enddot"), focusPage);

            case "ddq":
                return allRectsInside(quizObject.getChildArray("dot"), focusPage);

            case "mcq":
            case "saq":
            case "woq":
                String[] coords = quizObject.getValue("Rect").split(",");
                return rectInside(coords, focusPage);

            case "cbq":
                return allRectsInside(quizObject.getChildArray("option"), focusPage);
        }
        return false;
    }
}
