/*
 * Table of contents panel holding the item entries read from the book's content root; loadToc must
 * run before pageOf can resolve a position, and a missing root shows a failure toast instead.
 */
package com.taldaro.viewer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import com.taldaro.viewer.cache.BookPageIndex;
import com.taldaro.viewer.res.R;

import java.util.ArrayList;

import lib.xmlparser.LObject;

public abstract class TocPanel extends ToolPanel {

    private ArrayList<LObject> tocData;

    public TocPanel( Context context, AttributeSet attrs ) {
        super( context, attrs );
    }

    protected ArrayList<LObject> getTocData() {
        return tocData;
    }

    /**
     * Reads the page child of the entry at position and subtracts one; before loading it returns
     * page 0 for any position.
     */
    protected int pageOf( int position ) {
        if ( tocData != null ) {
            LObject e = tocData.get( position );
            return Integer.parseInt( e.getChildObject( "page" ).value ) - 1;
        } else {
            return 0;
        }
    }

    public void attachToc( View align, int position ) {
        super.attachTool( align, position, R.id.toc_wrapper, -1 );
    }

    public void attachTocWithTag( View align, int position, boolean topBar ) {
        super.attachTool( align, position, R.id.toc_wrapper, topBar
                ? findTagId( "toc_tag" )
                : -1 );
    }

    /**
     * Follows spindlebook then toc under the content root; if toc is absent the previous list
     * stays.
     */
    protected void loadToc() {
        LObject content = BookPageIndex.getContentRoot();
        if ( content != null ) {
            LObject spindle = content.getChildObject( "spindlebook" );
            LObject toc = spindle.getChildObject( "toc" );
            if ( toc != null ) {
                tocData = toc.getChildArray( "item" );
            }
        } else {
            Toast.makeText( getContext(), R.string.toc_load_failed, Toast.LENGTH_LONG ).show();
        }
    }

}
