/*
 * Search panel that finds matches in the book's indexed page text and in saved notes, returning
 * both as PageNote entries. The page text is loaded once in the constructor. A global layout
 * listener registered there slides the wrapper up while the window shrinks and back afterwards; it
 * is removed on detach or through removeLayoutListener. search picks the sources by a numeric type
 * and puts database results before text results.
 */
package com.taldaro.viewer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.taldaro.database.NoteDao;
import com.taldaro.database.PageNote;
import com.taldaro.device.ScreenUtils;
import com.taldaro.util.ui.AnimationUtil;
import com.taldaro.viewer.BookConfig;
import com.taldaro.viewer.PageLayout;
import com.taldaro.viewer.cache.SearchIndex;
import com.taldaro.viewer.res.R;

import java.util.ArrayList;

import lib.xmlparser.LObject;

public abstract class SearchPanel extends ToolPanel {

    /**
     * Page entries loaded once at construction; each value holds page text and a num child parsed
     * as the page number.
     */
    private ArrayList<LObject> searchData;
    private static final int SLIDE_THRESHOLD = 150;

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener
            = new ViewTreeObserver.OnGlobalLayoutListener() {

        // Listener state: whether the wrapper is currently raised, by how much, and the y it
        // returns to.
        private boolean shifted = false;
        private int shiftDistance = 0;
        private float originalY = 0f;

        @Override
        public void onGlobalLayout() {
            int activityHeight = ScreenUtils.getActivityHeight( getContext() );

            //Move the wrapper up while the keyboard is shown
            if ( !shifted && PageLayout.pageHeight - activityHeight > SLIDE_THRESHOLD &&
                    getOrientation() == LinearLayout.VERTICAL ) {

                // The raise amount is reduced by the tag height, or by the gap below the wrapper
                // when no tag height is measured; with page height 1800, activity height 1100, tag
                // 100 and y 900, y animates to 300 over 320 ms.
                int tHeight = getTag() == null ? 0 : getTag().getHeight();
                if ( tHeight == 0 && getWrapper() != null ) {
                    tHeight = PageLayout.pageHeight - getWrapper().getBottom();
                }
                shifted = true;
                shiftDistance = PageLayout.pageHeight - activityHeight;
                originalY = getWrapper() == null
                        ? 0f
                        : getWrapper().getY();

                AnimationUtil.animateProperty( getWrapper(), "y", 320, originalY,
                        originalY - shiftDistance + tHeight );
            }

            //Move it back once the keyboard is hidden
            if ( shifted && PageLayout.pageHeight - activityHeight < SLIDE_THRESHOLD ) {
                // A difference of exactly SLIDE_THRESHOLD triggers neither branch; restoring
                // returns to the y saved when shifting.
                float y = getWrapper() == null
                        ? 0
                        : getWrapper().getY();
                shifted = false;
                AnimationUtil.animateProperty( getWrapper(), "y", 320, y, originalY );
            }

        }
    };

    public SearchPanel( Context context, AttributeSet attrs ) {
        super( context, attrs );
        getViewTreeObserver().addOnGlobalLayoutListener( layoutListener );
        searchData = SearchIndex.getPages();
    }

    /**
     * Full text search.
     */
    protected ArrayList<PageNote> searchText( String query ) {
        ArrayList<PageNote> notes = new ArrayList<>();
        boolean ignoreCase = getResources().getBoolean( R.bool.search_ignore_case );
        if ( searchData != null && query != null ) {
            for ( LObject obj : searchData ) {
                int index = -1;
                // Newlines are removed before matching, so a query can match across line breaks,
                // and the snippet positions refer to the joined text.
                String text = obj.value.replace( "\n", "" );
                if ( ignoreCase ) {
                    if ( text != null ) {
                        index = text.toLowerCase().indexOf( query.toLowerCase() );
                    }
                } else {
                    if ( text != null ) {
                        index = text.indexOf( query );
                    }
                }

                if ( index >= 0 ) {
                    // The snippet spans 15 characters either side of the match start, clipped to
                    // the text; a match at 20 in 25 characters gives 5 to 25 plus an ellipsis.
                    int begin = index - 15;
                    begin = begin > 0
                            ? begin
                            : 0;
                    int end = index + 15;
                    end = end < text.length()
                            ? end
                            : text.length();
                    PageNote note = new PageNote();
                    // Type 100 marks a text hit, the same code search uses to request text
                    // results; the page is stored as num minus one.
                    note.type = 100;
                    note.page = Integer.parseInt( obj.getChildObject( "num" ).value ) - 1;
                    note.noteText = text.substring( begin, end ) + "...";
                    notes.add( note );
                }
            }
        }

        return notes;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getViewTreeObserver().removeGlobalOnLayoutListener( layoutListener );
    }

    /**
     * Searching in the database.
     *
     * @param query The search query.
     * @return The list of {@link PageNote}s
     */
    protected ArrayList<PageNote> searchDatabase( String query ) {
        return NoteDao.getInstance( getContext() )
                .getNoteSummaries( BookConfig.bookId, query, 1 );
    }

    /**
     * Type 101 asks the database, 100 the page text and 102 both; any other type, or a null or
     * empty query, returns an empty list.
     */
    protected ArrayList<PageNote> search( int type, String query ) {
        ArrayList<PageNote> notes = new ArrayList<>();
        if ( query == null || query.equals( "" ) ) {
            return notes;
        }

        //Search data from database
        if ( type == 101 || type == 102 ) {
            notes.addAll( searchDatabase( query ) );
        }

        //Search from xml
        if ( type == 100 || type == 102 ) {
            notes.addAll( searchText( query ) );
        }

        return notes;
    }

    public void attachSearch( View align, int position ) {
        super.attachTool( align, position, R.id.search_wrapper, -1 );
    }

    public void attachSearchWithTag( View align, int position, boolean topBar ) {
        super.attachTool( align, position, R.id.search_wrapper, topBar
                ? findTagId( "search_tag" )
                : -1 );
    }

    protected void removeLayoutListener() {
        getViewTreeObserver().removeGlobalOnLayoutListener( layoutListener );
    }

}
