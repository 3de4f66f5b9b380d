/*
 * Shows subtitle cues as a scrolling flow of tappable text fragments and highlights the cue that
 * matches a playback time. setScripts or setCaptions supplies the cues, and refreshCaptions builds
 * one TextView per cue into the flow layout. highlightAt then moves the highlight and animates the
 * scroll so the active cue comes into view. onFinishInflate must run first, because it looks up
 * the scroll view and flow layout that the other methods use.
 */
package com.taldaro.viewer.view.karaoke;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.taldaro.util.MathUtils;
import com.taldaro.view.FlowLayout;
import com.taldaro.viewer.cache.PageImages;
import com.taldaro.viewer.res.R;
import com.taldaro.viewer.video.SubtitleTrack;
import com.taldaro.viewer.video.subtitle.SubtitleCue;

import java.util.ArrayList;

public class KaraokeView extends FrameLayout {

  /**
   * Minimum pixel distance between the last highlighted cue's top and the new one's before an
   * automatic scroll is considered.
   */
  private static final int SCROLL_THRESHOLD = 15;

  private ScrollView scrollView;
  private ObjectAnimator scrollAnimator;
  private FlowLayout flowLayout;

  private ArrayList<SubtitleCue> captions;
  private SubtitleCue currentCaption;
  private int currentScrollTop = 0;

  public KaraokeView(Context context, AttributeSet attrs) {
    super(context, attrs);

  }

  private void addSpacer() {
    View spacer = new View(getContext());
    spacer.setLayoutParams(new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    flowLayout.addView(spacer);
  }

  /**
   * True only when both the top and the bottom of the view lie inside the scroll view's current
   * visible window.
   */
  private boolean isFullyVisible(TextView textView) {
    final int viewTop = scrollView.getScrollY();
    final int viewBottom = viewTop + scrollView.getHeight();

    return textView.getTop() >= viewTop && textView.getBottom() <= viewBottom;
  }

  /**
   * Clears the flow layout and rebuilds it, storing each new TextView on its cue so highlightAt
   * can reach it later.
   */
  private void renderCaptions(ArrayList<SubtitleCue> items, final KaraokeCallbacks.OnCaptionClickListener listener) {
    float textSize = getResources().getDimension(R.dimen.karaoke_text_size);
    float spacing = getResources().getDimension(R.dimen.karaoke_line_spacing);
    int textColor = Color.parseColor("#222222");
    flowLayout.removeAllViews();
    flowLayout.setRowSpacing(2);

    for (final SubtitleCue item : items) {
      item.textView = new TextView(getContext());
      // The cue's start time in milliseconds, cast to int, is kept in the tag and read back by the
      // click handler.
      item.textView.setTag((int) item.start.toMillis());
      item.textView.setTextColor(textColor);
      item.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
      item.textView.setIncludeFontPadding(false);
      item.textView.setLineSpacing(spacing, 1);
      item.textView.setText(Html.fromHtml(item.text));

      item.textView.setBackgroundResource(R.drawable.karaoke_caption_background);
      item.textView.setOnClickListener(v -> {
        if (v != null && v.getTag() != null && v.getTag() instanceof Integer) {
          int timecode = (int) v.getTag();
          if (listener != null) {
            listener.onCaptionClick(timecode);
          }

        }
      });

      // Top padding equal to the line spacing separates wrapped rows of fragments.
      item.textView.setPadding(0, (int) spacing, 0, 0);
      flowLayout.addView(item.textView);

      // A cue that ends a line is followed by a full-width spacer to force a row break.
      if (item.lineBreak == 1) {
        addSpacer();
      }
    }
  }

  public boolean hasCaptions() {
    return captions != null && captions.size() > 0;
  }

  public void refreshCaptions(KaraokeCallbacks.OnCaptionClickListener listener) {
    if (hasCaptions()) {
      renderCaptions(captions, listener);
    }
  }

  /**
   * The previous highlight is cleared first. If no cue matches, nothing new is highlighted and
   * currentCaption is left as it was.
   */
  public void highlightAt(long timecode) {
    if (currentCaption != null && currentCaption.textView != null) {
      currentCaption.clearHighlight();
    }

    SubtitleCue caption = SubtitleTrack.findCue(captions, timecode);
    if (caption != null && caption.textView != null) {
      caption.highlight();

      // Scrolls only when both tests pass: with a last top of 400 and a new top of 410, the
      // distance is 10, so no scroll happens even if the cue is off screen.
      if (MathUtils.intDistance(
          currentScrollTop, caption.textView.getTop()) > SCROLL_THRESHOLD &&
          !isFullyVisible(caption.textView)) {
        // A running animation is cancelled so that two animators do not drive scrollY at once.
        if (scrollAnimator != null && scrollAnimator.isRunning()) {
          scrollAnimator.cancel();
        }

        scrollAnimator = ObjectAnimator.ofInt(scrollView, "scrollY", caption.textView.getTop());
        scrollAnimator.setDuration(320);
        scrollAnimator.start();
      }

      currentCaption = caption;
      // The new top becomes the reference for the next distance check.
      currentScrollTop = caption.textView.getTop();
    }
  }

  public ArrayList<SubtitleCue> getCaptions() {
    return captions;
  }

  public int getScriptScrollY() {
    return scrollView.getScrollY();
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();

    if (flowLayout != null) {
      flowLayout.removeAllViews();
    }
  }

  @SuppressLint("ClickableViewAccessibility")
  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    super.setSaveEnabled(true);

    scrollView = findViewById(R.id.karaoke_scroll_view);
    scrollView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    scrollView.setSmoothScrollingEnabled(true);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // setNestedScrollingEnabled exists only from API 21, hence the version check.
      scrollView.setNestedScrollingEnabled(false);
    }

    flowLayout = findViewById(R.id.karaoke_flow_layout);
  }

  public void setCaptions(ArrayList<SubtitleCue> captions) {
    this.captions = captions;
  }

  public void setScriptScrollY(int scrollPos) {
    scrollView.smoothScrollTo(0, scrollPos);
  }

  /**
   * Loads cues from the first track only, joining its path onto PageImages.subtitleDir, and resets
   * the scroll. It does not build views, so refreshCaptions must follow. A null or empty list
   * hides the whole view, and this method never makes it visible again.
   */
  public void setScripts(ArrayList<SubtitleTrack> scripts) {
    boolean hasScripts = scripts != null && scripts.size() > 0;
    if (hasScripts) {
      captions = SubtitleTrack.loadKaraokeCues(PageImages.subtitleDir + scripts.get(0).path);
      scrollView.smoothScrollTo(0, 0);
    }
    else {
      captions = null;
      setVisibility(GONE);
    }

  }
}
