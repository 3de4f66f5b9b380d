/*
 * Base relative layout that remembers one aligner view and a positioned flag, and leaves placement
 * at an x coordinate to subclasses. markPositioned sets the flag and resetPositioned clears it.
 */
package com.taldaro.viewer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public abstract class AlignedLayout extends RelativeLayout {

  private boolean positioned = false;
  private View aligner;

  abstract public void setPosition(int x);

  public AlignedLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void resetPositioned(boolean force) {
    positioned = false;
  }

  public void setAligner(View view, int contentGravity) {
    aligner = view;
  }

  public boolean isPositioned() {
    return positioned;
  }

  public void markPositioned(int x) {
    positioned = true;
  }

  public View getAligner() {
    return aligner;
  }


}
