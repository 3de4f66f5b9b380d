/*
 * Tool panel that attaches a mark view at a position under the mark anchor. It passes the note tag
 * id as the last argument only when hasNote is true, and -1 otherwise.
 */
package com.taldaro.viewer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.taldaro.viewer.res.R;

public abstract class NoteTagView extends ToolPanel {

  public NoteTagView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void showMark(View mark, int position) {
    super.attachTool(mark, position, R.id.mark_anchor, -1);
  }

  public void showMarkWithTag(View mark, int position, boolean hasNote) {
    super.attachTool(mark, position, R.id.mark_anchor, hasNote ? findTagId("note_tag") : -1);
  }


}
