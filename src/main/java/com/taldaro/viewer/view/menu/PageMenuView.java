/*
 * Base layout for a page menu that remembers previously visited pages on a stack for back
 * navigation. Subclasses push pages through pushPage, guarded by shouldTracePage. popPage removes
 * the top page, posts it as a VideoPosition with -1 and records it in poppedPage, so arriving on
 * that page is not pushed again. The jump menu view is looked up from the hosting activity by
 * bindJumpMenu; until then, every jump-menu call does nothing. Bus registration follows window
 * attachment, and pageCount takes BookConfig.beginningPage once the layout is inflated.
 */
package com.taldaro.viewer.view.menu;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.taldaro.event.EventBus;
import com.taldaro.viewer.BookConfig;
import com.taldaro.viewer.event.VideoArgs;
import com.taldaro.viewer.res.R;
import com.taldaro.viewer.view.PageJumpView;

import java.util.Stack;

public abstract class PageMenuView extends RelativeLayout {
    private Activity activity;
    private PageJumpView menuView;
    private Stack<Integer> pageStack;
    /**
     * Last page taken off the stack; -1 until the first pop.
     */
    private int poppedPage = -1;
    /**
     * Holds BookConfig.beginningPage after inflation; 1 before that.
     */
    private int pageCount = 1;
    private int menuOrientation = Configuration.ORIENTATION_PORTRAIT;

    public PageMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The context must be an Activity, or this cast throws ClassCastException.
        activity = ((Activity)context);
        pageStack = new Stack<Integer>();
    }

    protected boolean canGoPrevious() {
        return (pageStack != null && pageStack.size() > 0);
    }

    // Pages from the beginning page on get the prefix plus their number, earlier pages the fallback
    protected String getPageLabel(int page, String previousString, String nowString) {
        // Example with pageCount 3: page 2 gives extra 2 + 2 - 3 = 1, so previousString + "1";
        // page 1 fails 2 >= 3 and returns nowString.
        if(page + 1 >= pageCount) {
            int extra = page + 2 - pageCount;
            String str = previousString + extra;
            return str;
        } else {
            return nowString;
        }
    }
    protected boolean shouldTracePage(int prevPage, int page) {
        // False when there is no previous page (-1), when the page did not change, or when the
        // page is the one just popped, so going back does not push it again.
        return prevPage != -1 && prevPage != page && page != poppedPage;
    }
    protected void popPage() {
        // An empty stack is a no-op, and poppedPage keeps its old value.
        if(pageStack.size() > 0) {
            poppedPage = pageStack.pop();
            EventBus.post(new VideoArgs.VideoPosition(poppedPage, -1));
        }
    }

    public boolean isJumpMenuActive() {
        return (menuView != null) && menuView.isActive();
    }

    public void hideJumpMenu() {
        if(menuView != null) {
            if(menuView.isActive()) menuView.hide(true);
        }
    }

    public void finishActivity() {
        if(activity != null) activity.finish();
    }
    protected boolean isJumpMenuShowing() {
        return (menuView != null) && menuView.isActive();
    }

    public void onBackPressed() {
        hideJumpMenu();
    }
    /**
     * The orientation argument is not used; the orientation for activate comes from
     * setMenuOrientation.
     */
    public void bindJumpMenu(int orientation) {
        menuView = (PageJumpView)activity.findViewById(R.id.page_jump);
    }

    protected int getPageToTrace() {
        // lastElement throws NoSuchElementException on an empty stack, so this needs
        // canGoPrevious() to be true first.
        return (pageStack != null) ? pageStack.lastElement() : -1;
    }

    protected void pushPage(int page) {
        if(pageStack != null) {
            pageStack.push(page);
        }
    }

    protected void toggleJumpMenu() {
        if(menuView != null) {
            if(menuView.isActive()) {
                menuView.hide(true);
            } else {
                menuView.activate(menuOrientation);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBus.register(this);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.unregister(this);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // From here on getPageLabel compares against the configured beginning page instead of the
        // default 1.
        pageCount = BookConfig.beginningPage;
    }

    public abstract void onPageEvent(VideoArgs.VideoPosition event);

    public abstract void onPageChanged(int page);

    public void setMenuOrientation(int orientation) {
        menuOrientation = orientation;
    }
}
