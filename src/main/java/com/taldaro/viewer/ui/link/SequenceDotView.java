/*
 * Dot for sequence items that, on load, also reads a comma-separated Answer attribute into an int
 * array of allowed indices; the dot whose index is 1 counts as the first.
 */
package com.taldaro.viewer.ui.link;

import android.content.Context;

import com.taldaro.viewer.layer.ItemRect;
import com.taldaro.viewer.res.R;

import lib.xmlparser.LObject;

import org.apache.commons.lang3.ArrayUtils;

public class SequenceDotView extends DotView {

    public static final int FIRST_INDEX = 1;

    public int[] answers;

    public SequenceDotView(Context context) {
        super(context);
        setBackgroundResource(R.drawable.sequence_dot);
    }

    /**
     * False when no answers were loaded, since ArrayUtils.contains treats a null array as empty.
     */
    public boolean isAnswer(int index) {
        return ArrayUtils.contains(answers, index);
    }

    public boolean isFirst() {
        return FIRST_INDEX == getIndex();
    }

    @Override
    public void load(LObject dot, ItemRect.Transform transform) {

        // Base loading sets position and index first; answer parsing below runs whether or not the
        // index parsed.
        super.load(dot, transform);

        if (dot != null) {

            try {
                if (dot.getValue("Answer") != null) {

                    // Items are parsed as plain integers; e.g. "2,3" gives {2,3}.
                    String[] list = dot.getValue("Answer").split(",");
                    if (list != null && list.length > 0) {
                        answers = new int[list.length];
                        for (int i = 0; i < list.length; ++i) {
                            answers[i] = Integer.parseInt(list[i]);
                        }
                    }
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns 0 when no Answer attribute has been loaded.
     */
    public int getSequenceSize() {
        return answers != null ? answers.length : 0;
    }
}
