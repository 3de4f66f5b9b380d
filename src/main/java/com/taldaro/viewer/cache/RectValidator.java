package com.taldaro.viewer.cache;

import java.util.regex.Pattern;

import lib.xmlparser.LObject;

/**
 * Validates points and rectangle of interactive to show.
 */
class RectValidator {
    /**
     * @return true if Rect has 4 elements and Icon has 1 or more elements, the first being numeric
     */
    static boolean hasValidRectAndIcon(LObject interlrBq) {
        boolean hasValidRectAndIcon = false;
        if (interlrBq != null) {
            // An empty value splits to one empty element, which fails the checks below.
            final String[] boxElements = interlrBq.getValue("Rect").split(",");
            final String[] icons = interlrBq.getValue("Icon").split(",");


            // For example, "1,2,3,4" passes and "1,2,3" fails. split drops trailing empty
            // elements, so "1,2,," yields only 2. Only the first icon must be digits, so "12,a"
            // passes.
            if (boxElements != null && boxElements.length == 4
                    && icons != null && icons.length >= 1
                    && Pattern.matches("^[0-9]+$", icons[0])) {

                hasValidRectAndIcon = true;
            }
        }

        return hasValidRectAndIcon;
    }

    /**
     * Checks if coordinates of cbq style box can be extracted or not.
     *
     * @return true if coordinates was extracted and had 4 elements, otherwise false.
     */
    static boolean hasRectOrCheckRect(final LObject object) {
        boolean hasCBQBox = false;

        if (object != null) {
            final String[] boxElements;
            // For a cbq object, CheckRect is used only when Rect is null or empty.
            if ("cbq".equals(object.name)) {
                if (object.getValue("Rect") != null && !object.getValue("Rect").equals("")) {
                    boxElements = object.getValue("Rect").split(",");
                } else {
                    boxElements = object.getValue("CheckRect").split(",");
                }
            } else {
                boxElements = object.getValue("Rect").split(",");
            }

            if (boxElements != null && boxElements.length == 4) {
                hasCBQBox = true;
            }
        }

        return hasCBQBox;
    }

    /**
     * @return true if coordinates exist and has 4 elements.
     */
    static boolean hasRect(final LObject object) {
        boolean hasRect = false;

        if (object != null) {
            // Only the element count is checked, not that the elements are numbers.
            final String[] boxElements = object.getValue("Rect").split(",");

            if (boxElements != null && boxElements.length == 4) {
                hasRect = true;
            }
        }

        return hasRect;
    }
}
