/*
 * Plays page audio for the pages on screen and, when automatic turning is on, moves to the next
 * page or spread after the audio ends. refreshPageTags loads the audio paths for the current page,
 * or the left and right pages, and starts the first one. onAudioPlayingCompleted receives bus
 * events while the view is attached, then hands off from left to right audio or posts a
 * VideoPosition to turn. Both switches are read from default shared preferences at construction
 * and written back by their setters, and a paging-interrupted event stops turning until the next
 * refresh.
 */
package com.taldaro.viewer.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;

import com.taldaro.event.EventBus;
import com.taldaro.viewer.BookConfig;
import com.taldaro.viewer.cache.BookPageIndex;
import com.taldaro.viewer.cache.ContentLauncher;
import com.taldaro.viewer.cache.PageCache;
import com.taldaro.viewer.event.ViewerFlags.FlagNone;
import com.taldaro.viewer.event.VideoArgs.Caption;
import com.taldaro.viewer.event.VideoArgs.VideoPosition;
import com.taldaro.viewer.res.R;
import com.taldaro.viewer.view.audio.AudioFragment;

import java.util.ArrayList;

public abstract class ReadToMeView extends ToolPanel {

    public static final String READ_TO_ME_KEY = "read_to_me";
    public static final String AUTO_PAGE_TURN_KEY = "auto_page_turn";

    private SharedPreferences prefs;

    /**
     * Mirrors READ_TO_ME_KEY; when false, completed audio is ignored and isEnabled reports false.
     */
    private boolean readToMe;
    private boolean autoTurn;

    private static final int AUTO_TURN_DELAY_MS = 3000;

    /**
     * Audio paths for the left (or only) page and the right page, compared with completed audio
     * after resolvePath.
     */
    private ArrayList<String> leftPageTags;
    private ArrayList<String> rightPageTags;

    // Turns to the page in arg1 after the delay, unless paging was interrupted meanwhile.
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 < BookConfig.totalPages && !paused) {
                EventBus.post(new VideoPosition(msg.arg1, msg.arg2));
            }
        }
    };

    /**
     * Set by onPagingInterrupted and cleared only in refreshPageTags; checked both when audio
     * completes and when a delayed turn message arrives.
     */
    private boolean paused = false;

    public ReadToMeView( Context context, AttributeSet attrs ) {
        super( context, attrs );
        prefs = PreferenceManager.getDefaultSharedPreferences( context );

        readToMe = prefs.getBoolean( READ_TO_ME_KEY, false );
        autoTurn = prefs.getBoolean( AUTO_PAGE_TURN_KEY, false );
    }

    /**
     * True when any non-null left tag resolves to exactly the given path; a null list or no match
     * gives false.
     */
    private boolean matchesLeftTag( String path ) {
        if ( leftPageTags != null ) {
            for ( String leftPageTag : leftPageTags ) {
                if ( leftPageTag != null ) {
                    String tag = ContentLauncher.resolvePath( leftPageTag );
                    if ( tag.equals( path ) ) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean matchesRightTag( String path ) {
        if ( rightPageTags != null ) {
            for ( String rightPageTag : rightPageTags ) {
                if ( rightPageTag != null ) {
                    String tag = ContentLauncher.resolvePath( rightPageTag );
                    if ( tag.equals( path ) ) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /**
     * Opens only the first non-null entry and returns, so later tags in the list are not started
     * here.
     */
    private void playFirstTag( ArrayList<String> list ) {
        if ( list == null || list.size() <= 0 ) {
            return;
        }
        for ( String tag : list ) {
            if ( tag != null ) {
                ContentLauncher.openFile( getContext(), tag, false );
                return;
            }
        }
    }

    @Override
    public boolean isEnabled() {
        return readToMe;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBus.register( this );
    }

    /**
     * Chooses the next step from which page's audio just ended; with step-one paging at page 4,
     * finishing left audio posts page 5, while in a spread with no right audio it posts page 6,
     * each only if below totalPages.
     */
    @com.squareup.otto.Subscribe
    public void onAudioPlayingCompleted( Caption cmd ) {
        if ( !readToMe ) {
            return;
        }

        PageCache pageCache = PageCache.getInstance( getContext() );
        // With turning off or paused, only the left-to-right handoff inside a double spread still
        // happens.
        if ( !autoTurn || paused ) {

            if ( pageCache == null || !pageCache.isDoubleSpread() ) {
                return;
            }

            //When auto turn is off
            //Play the right page's audio when the left page's audio completes.
            if ( matchesLeftTag( cmd.text ) ) {
                playFirstTag( rightPageTags );
            }
            return;
        }

        if ( pageCache == null ) {
            return;
        }

        int current = pageCache.getCurrentPage();
        if ( pageCache.isStepOne()
                && matchesLeftTag( cmd.text ) ) {
            current++;
            if ( current < BookConfig.totalPages ) {
                EventBus.post( new VideoPosition( current, -1 ) );
            }
        } else if ( matchesLeftTag( cmd.text ) ) {
            //When the right page also has audio, play it.
            if ( rightPageTags != null && rightPageTags.size() > 0 ) {
                playFirstTag( rightPageTags );
            } else {
                current += 2;
                if ( current < BookConfig.totalPages ) {
                    EventBus.post( new VideoPosition( current, -1 ) );
                }
            }
        } else if ( matchesRightTag( cmd.text ) ) {
            //Finished with the right page's audio,
            //automatically go to the next spread if available.
            current += 2;
            if ( current < BookConfig.totalPages ) {
                EventBus.post( new VideoPosition( current, -1 ) );
            }
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.unregister( this );
    }

    /**
     * Marks paging as paused so pending and later automatic turns are skipped until the tags are
     * refreshed.
     */
    @com.squareup.otto.Subscribe
    public void onPagingInterrupted( FlagNone none ) {
        paused = true;
    }

    public void attachReadToMe( View v, int position ) {
        super.attachTool( v, position, R.id.readtome_wrapper, -1 );
    }

    public void attachReadToMeWithTag( View v, int position, boolean topBar ) {
        super.attachTool( v, position, R.id.readtome_wrapper, topBar
                ? findTagId( "readtome_tag" )
                : -1 );
    }

    public boolean isAutoTurnEnabled() {
        return autoTurn;
    }

    /**
     * commit writes the preference synchronously before the in-memory flag changes;
     * refreshPageTags reads the flag through isAutoTurnEnabled when a page has no audio.
     */
    public void setAutoTurn( boolean checked ) {
        if ( prefs != null ) {
            prefs.edit().putBoolean( AUTO_PAGE_TURN_KEY, checked ).commit();
        }
        autoTurn = checked;
    }

    /**
     * Enabling reloads the tags for the current page right away, which also starts its first audio
     * unless playback was recently paused.
     */
    @Override
    public void setEnabled( boolean checked ) {
        if ( prefs != null ) {
            prefs.edit().putBoolean( READ_TO_ME_KEY, checked ).commit();
        }

        readToMe = checked;
        if ( readToMe ) {
            PageCache cache = PageCache.getInstance( getContext() );
            refreshPageTags( cache, cache.getCurrentPage() );
        }
    }

    /**
     * Resets paused and cancels any pending delayed turn before loading, so a turn scheduled for
     * the old page cannot fire on the new one.
     */
    public void refreshPageTags( PageCache cache, int current ) {
        boolean isEbook = getContext().getResources().getBoolean( R.bool.is_ebook );
        ArrayList<String> tags = new ArrayList<>();
        paused = false;
        handler.removeMessages( 0 );
        if ( leftPageTags != null ) {
            leftPageTags.clear();
        }
        if ( rightPageTags != null ) {
            rightPageTags.clear();
        }

        // In step-one mode only the left list is reassigned; the right list keeps its cleared
        // contents, so right-page matching finds nothing.
        if ( cache.isStepOne() ) {
            leftPageTags = BookPageIndex.getAudioPaths( isEbook, current + 1 );
            tags.addAll( leftPageTags );
        } else {
            int left = cache.getAlignedCurrent();
            int right = cache.getNextPage();

            leftPageTags = BookPageIndex.getAudioPaths( isEbook, left + 1 );
            rightPageTags = BookPageIndex.getAudioPaths( isEbook, right + 1 );
            tags.addAll( leftPageTags );
            tags.addAll( rightPageTags );
        }

        // Returns after the tags are loaded, so matching still works but nothing plays and no turn
        // is scheduled.
        if ( AudioFragment.isRecentlyPaused() ) {
            return;
        }

        if ( tags.size() > 0 ) {
            playFirstTag( tags );
        } else if ( isAutoTurnEnabled() ) {

            if ( PageCache.getInstance( getContext() ).isStepOne() ) {
                handler.sendMessageDelayed(
                        Message.obtain( handler, 0, current + 1, -1 ),
                        AUTO_TURN_DELAY_MS );
            } else {
                handler.sendMessageDelayed(
                        Message.obtain( handler, 0, current + 2, -1 ),
                        AUTO_TURN_DELAY_MS );
            }
        }
    }

}
