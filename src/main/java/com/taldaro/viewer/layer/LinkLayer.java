/*
 * Turns a page's media items into LayerButton children and routes a tap on one to an action chosen
 * by the item's element name: local or streamed video, browser, dialer or in-app web view, page
 * jump, image playlist, audio, widget archive or game activity. setPageNumber and setFocusPage
 * choose which item list and coordinate transform to use and set touchMode, which the content
 * launcher calls receive. The handlers read each item back as an LObject from the tapped view's
 * tag. Audio items with a "group" attribute share that number as their view id, so pressing one
 * button highlights every button of the group.
 */
package com.taldaro.viewer.layer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.taldaro.event.EventBus;
import com.taldaro.util.IntentUtils;
import com.taldaro.util.ZipExtractTask;
import com.taldaro.device.NetworkUtils;
import com.taldaro.viewer.PageLayout;
import com.taldaro.viewer.cache.BookPageIndex;
import com.taldaro.viewer.cache.ContentLauncher;
import com.taldaro.viewer.cache.PageCache;
import com.taldaro.viewer.cache.PageImages;
import com.taldaro.viewer.event.VideoArgs;
import com.taldaro.viewer.focus.FocusPage;
import com.taldaro.viewer.res.R;
import com.taldaro.viewer.video.SubtitleTrack;
import com.taldaro.viewer.widget.GameRuntimeActivity;
import com.taldaro.viewer.widget.WidgetActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import lib.xmlparser.LObject;

public class LinkLayer extends PageLayer {

    /**
     * 1 while a focus page is shown, 2 otherwise; passed on to the content launcher.
     */
    private int touchMode = 2;

    public LinkLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the pressed state on every child whose id matches, which works because bindGroupTouch
     * gives each grouped audio button its group number as id.
     */
    private void setPressedById(int id, boolean pressed) {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getId() == id) {
                getChildAt(i).setPressed(pressed);
            }
        }
    }

    /**
     * Opens a video file from the book content.
     *
     * @param path video's path
     */
    private void openVideo(String path, ArrayList<SubtitleTrack> subtitles,
                           boolean mustWatch, boolean embedded) {
        // The embedded resource flag picks the in-app player; subtitles are only passed on the
        // non-embedded path.
        if (embedded) {
            ContentLauncher.startVideo(getContext(), path, mustWatch, true);
        } else {
            ContentLauncher.openVideoFile(getContext(), path, subtitles, touchMode, mustWatch);
        }
    }

    /**
     * Opens a video from a URL when the network is available.
     */
    private void openWeb(String path, boolean mustWatch, boolean embedded) {
        // Only URL videos require a network; local files in openVideo open without this check.
        if (NetworkUtils.isNetworkAvailable(getContext())) {
            if (embedded) {
                ContentLauncher.startVideo(getContext(), path, mustWatch, false);
            } else {
                ContentLauncher.playVideo(path, touchMode, mustWatch);
            }
        } else {
            Toast.makeText(getContext(), R.string.network_error_video, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Each item is bound through the transform; a NumberFormatException from binding or from the
     * group parse drops only that item. Buttons that report not clickable are still added, just
     * without a listener.
     */
    private void addLinks(ArrayList<LObject> items, ItemRect.Transform transform) {
        if (items != null) {
            for (int i = 0, size = items.size(); i < size; ++i) {
                LObject media = items.get(i);
                try {
                    LayerButton mediaButton = new LayerButton(getContext(), null);
                    mediaButton.bindWithTransform(media, getPageNumber(), transform);
                    if (mediaButton.isClickable()) {
                        // Audio with a non-empty group uses the touch listener for shared
                        // highlighting; every other clickable item uses a plain click listener.
                        if ("audio".equals(media.name)
                                && !TextUtils.isEmpty(media.getValue("group"))) {
                            bindGroupTouch(mediaButton, Integer.parseInt(media.getValue("group")));
                        } else {
                            bindClick(mediaButton);
                        }
                    }
                    addView(mediaButton);
                } catch (NumberFormatException ignored) {
                    ignored.printStackTrace();
                }
            }
        }
    }

    private void bindClick(View v) {
        v.setOnClickListener(v1 -> onLinkClick(v1));
    }

    private void bindGroupTouch(View v, int group) {
        // The group number doubles as view id so setPressedById can find every button of the
        // group.
        v.setId(group);
        v.setOnTouchListener(new OnTouchListener() {

            private Rect rect;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int x;
                int y;
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Bounds are captured in parent coordinates on touch down; later events
                        // are in view-local coordinates, so left and top are added: an event at
                        // (10, 5) on a view at left 100, top 200 tests point (110, 205).
                        rect = new Rect(view.getLeft(), view.getTop(),
                                view.getRight(), view.getBottom());
                        setPressedById(group, true);
                        break;

                    case MotionEvent.ACTION_UP:
                        x = view.getLeft() + (int) event.getX();
                        y = view.getTop() + (int) event.getY();
                        // Audio plays only if the finger is released inside the bounds captured at
                        // touch down.
                        if (rect.contains(x, y)) {
                            playAudio(view, (LObject) view.getTag());
                        }
                        setPressedById(group, false);
                        break;

                    case MotionEvent.ACTION_MOVE:
                        x = view.getLeft() + (int) event.getX();
                        y = view.getTop() + (int) event.getY();
                        // Leaving the bounds clears the highlight for the whole group; moving back
                        // inside does not set it again.
                        if (!rect.contains(x, y)) {
                            setPressedById(group, false);
                        }
                        break;

                    case MotionEvent.ACTION_CANCEL:
                        setPressedById(group, false);
                        break;
                }
                // Returning false lets the view's own touch handling still run after this
                // listener.
                return false;
            }
        });
    }

    /**
     * Drops, in place, entries whose Path is null or empty, so the list returned by getChildArray
     * is changed and then returned.
     */
    private ArrayList<LObject> removeEmptyPaths(ArrayList<LObject> files) {
        if (files != null) {
            Iterator<LObject> iterator = files.iterator();
            while (iterator != null && iterator.hasNext()) {
                LObject file = iterator.next();
                String path = file.getValue("Path");
                if (TextUtils.isEmpty(path)) {
                    iterator.remove();
                }
            }
        }
        return files;
    }

    /**
     * Always returns a list, empty when the item has no subtitle children.
     */
    private ArrayList<SubtitleTrack> getSubtitles(LObject media) {
        ArrayList<SubtitleTrack> tracks = new ArrayList<>();
        ArrayList<LObject> subtitles = media.getChildArray("subtitle");
        if (subtitles != null) {
            for (LObject subtitle : subtitles) {
                tracks.add(new SubtitleTrack(subtitle));
            }
        }
        return tracks;
    }

    private void onLinkClick(View v) {
        LObject link = (LObject) v.getTag();
        // Element names not listed here are ignored.
        switch (link.name) {
            case "video":
                openVideoLink(link);
                break;

            case "web":
            case "map":
                // Web and map items pass the element's text value as the URL, not an attribute.
                openMapOrWeb(link.value);
                break;

            case "pen":
                openPen(link);
                break;

            case "pagelink":
                // Index is 1-based in the item data; Index "5" jumps to page 4.
                gotoPage(Integer.parseInt(link.getValue("Index")) - 1);
                break;

            case "image":
                showImages(link.getChildArray("file"));
                break;

            case "audio":
                playAudio(v, link);
                break;

            case "widget":
                openWidgetLink(link);
                break;

            case "game":
                handleGame(link);
                break;
        }
    }

    /**
     * Extraction callback; when extraction reports failure nothing is opened.
     */
    private void openWidgetWhenReady(String index, boolean ok, String dstDirPath) {
        if (ok) {
            openWidget(dstDirPath, index);
        }
    }

    private void openGame(String contentId) {
        Intent intent = new Intent(getContext(), GameRuntimeActivity.class);
        intent.putExtra("content_id", contentId);
        getContext().startActivity(intent);
    }

    private void openWidget(String zipPath, String index) {
        Intent intent = new Intent(getContext(), WidgetActivity.class);
        intent.putExtra("path", zipPath);
        intent.putExtra("index", index);
        getContext().startActivity(intent);
    }

    /**
     * After empty paths are removed, the first remaining file is started and the whole list is
     * passed along as the playlist; stopDimming runs whenever at least one file remains.
     */
    private void playAudio(View view, LObject link) {
        ArrayList<LObject> files = removeEmptyPaths(link.getChildArray("file"));
        if (files != null && files.size() > 0) {
            LObject file = files.get(0);
            if (file != null && file.getValue("Path") != null) {
                ContentLauncher.openBook(getContext(), file.getValue("Path"), files,
                        getSubtitles(link), touchMode);
            }
            if (view instanceof LayerButton) {
                ((LayerButton) view).stopDimming();
            }
        }
    }

    private void handleGame(LObject game) {
        if (game != null && game.getValue("content_id") != null) {
            openGame(game.getValue("content_id"));
        }
    }

    private void showImages(ArrayList<LObject> files) {
        ContentLauncher.playPlaylist(files, touchMode);
    }

    /**
     * Requests a jump from the current page to the given one.
     *
     * @param pageNumber page number
     */
    private void gotoPage(int pageNumber) {
        // Posts the target page together with the current page number minus one, matching the
        // shift applied to the target in onLinkClick.
        EventBus.post(new VideoArgs.VideoPosition(pageNumber, getPageNumber() - 1));
    }

    /**
     * Posts a pen request while the page is at step one.
     */
    private void openPen(LObject link) {
        PageCache page = PageCache.getInstance(getContext());

        // Outside step one the tap does nothing.
        if (page.isStepOne()) {
            EventBus.post(new VideoArgs.PlayerEmpty());
        }
    }

    /**
     * Path is checked in order to play the video
     */
    private void openVideoLink(LObject link) {
        if (link == null) {
            return;
        }

        // MustWatch counts as true only for "true" in any letter case; an absent attribute means
        // false. A file child takes precedence over a url child.
        boolean embedded = getContext().getResources().getBoolean(R.bool.use_embedded_video_player);
        boolean mustWatch = "true".equalsIgnoreCase(link.getValue("MustWatch"));
        if (link.getChildObject("file") != null) {
            String path = link.getChildObject("file").getValue("Path");
            if (path != null) {
                openVideo(path, getSubtitles(link), mustWatch, embedded);
            }
        } else if (link.getChildObject("url") != null) {
            String path = link.getChildObject("url").value;
            if (path != null) {
                openWeb(path, mustWatch, embedded);
            }
        }
    }

    private void openMapOrWeb(String url) {
        // The resource flag chooses between device apps and an in-app view via the event bus;
        // "tel:" is matched case-insensitively, so "TEL:123" also dials, and dialing skips the
        // network check.
        boolean device = getContext().getResources().getBoolean(R.bool.open_links_externally);
        if (device) {
            if (url != null && url.toLowerCase(Locale.US).startsWith("tel:")) {
                IntentUtils.dial(getContext(), url);
            } else {
                if (NetworkUtils.isNetworkAvailable(getContext())) {
                    IntentUtils.openBrowser(getContext(), url);
                } else {
                    Toast.makeText(getContext(), R.string.network_error_web, Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            EventBus.post(new VideoArgs.VideoPath(url));
        }
    }

    private void openWidgetLink(LObject link) {
        LObject file = link.getChildObject("file");
        if (file != null && file.getValue("Path") != null
                && link.getValue("dir") != null) {
            // Both the file Path and the "dir" attribute are required; the archive is read from
            // resourceDir plus Path and extracted into the subdirectory named by "dir".
            String zipPath = PageImages.resourceDir + file.getValue("Path");
            String dstDirPath = ContentLauncher.getSubdirPath(link.getValue("dir"));
            String index = file.getValue("Index");
            // An already extracted directory is opened directly, so the archive is unpacked only
            // on the first tap.
            if (ZipExtractTask.fileExists(dstDirPath)) {
                openWidget(dstDirPath, index);
            } else {
                // Extraction runs through execute and the widget opens from the callback once it
                // reports success.
                new ZipExtractTask(getContext(), zipPath, dstDirPath,
                        true, (ok, dirPath) -> openWidgetWhenReady(index, ok, dirPath))
                        .execute();
            }
        }
    }

    public void setFocusPage(int pageNumber, FocusPage focusPage) {
        // Same guard as setPageNumber, and it calls super so the override below does not also add
        // the plain page items; touchMode is set to 1 even when the guard skips loading.
        if (getPageNumber() != pageNumber || isPageReady()) {
            super.setPageNumber(pageNumber);
            addLinks(BookPageIndex.getMediaItemsForFocus(pageNumber, focusPage), focusPage.toLayerData());
        }
        touchMode = 1;
    }

    @Override
    public void setPageNumber(int pageNumber) {
        if (getPageNumber() != pageNumber || isPageReady()) {
            super.setPageNumber(pageNumber);
            // The plain page uses a transform built only from the shared scale; touchMode becomes
            // 2 whether or not items were loaded.
            addLinks(BookPageIndex.getMediaItems(pageNumber), new ItemRect.Transform(PageLayout.scale));
        }
        touchMode = 2;
    }
}
