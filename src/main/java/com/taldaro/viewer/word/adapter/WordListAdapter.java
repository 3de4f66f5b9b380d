/*
 * Backs a RecyclerView of Word entries and shows one placeholder row while the list is null or
 * empty. Tapping a word row opens its detail screen through Navigator. Tapping the placeholder
 * posts a WordListHolder wrapping the current list on the EventBus. The add, remove, replace and
 * memory-update methods change only the data and send no change notifications, so callers must
 * notify the adapter themselves.
 */
package com.taldaro.viewer.word.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belsalin.event.WordList.WordListHolder;
import com.belsalin.rest.response.dao.Word;
import com.taldaro.event.EventBus;
import com.taldaro.viewer.R;
import com.taldaro.viewer.navigation.Navigator;

import java.util.ArrayList;

public class WordListAdapter extends RecyclerView.Adapter< RecyclerView.ViewHolder > {

	private static final int VIEW_TYPE_ITEM = 1;
	private static final int VIEW_TYPE_EMPTY = 0;

	private Context context;
	private ArrayList< Word > words;

	public WordListAdapter( Context context, ArrayList< Word > words ) {
		this.context = context;
		this.words = words;
	}

	public void addWord( Word word ) {
		words.add( word );
	}

	/**
	 * Linear scan that returns the first index whose id matches, or -1 when none does or the list
	 * is null. That -1 can go straight to removeWord or setWordMemory, which ignore any
	 * out-of-range index.
	 */
	public int indexOfWordId( int id ) {
		if ( words != null ) {
			for ( int i = 0; i < words.size(); i++ ) {
				if ( words.get( i ).id == id ) {
					return i;
				}
			}
		}
		return -1;
	}

	public ArrayList< Word > getWords() {
		return words;
	}

	public boolean isEmpty() {
		return words == null || words.size() == 0;
	}

	public void removeWord( int index ) {
		if ( index >= 0 && index < words.size() ) {
			words.remove( index );
		}
	}

	public void setWords( ArrayList< Word > words ) {
		this.words = words;
	}

	public void setWordMemory( int index, int memory ) {
		if ( index >= 0 && index < words.size() ) {
			words.get( index ).memory = memory;
		}
	}

	@Override
	public int getItemCount() {
		// An empty or null list still yields one row, the placeholder, so the count is never zero.
		return isEmpty() ? 1 : words.size();
	}

	@Override
	public int getItemViewType( int position ) {
		// Position 0 is the placeholder only while the list is empty; with entries, every position
		// is a word row.
		if ( position == 0 && isEmpty() ) {
			return VIEW_TYPE_EMPTY;
		} else {
			return VIEW_TYPE_ITEM;
		}
	}

	@Override
	public void onBindViewHolder( RecyclerView.ViewHolder holder, int position ) {
		if ( holder instanceof WordItemViewHolder ) {
			( (WordItemViewHolder) holder ).bind( words.get( position ) );
		}
		// nothing to bind for the EmptyViewHolder
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder( ViewGroup parent, int viewType ) {
		if ( viewType == VIEW_TYPE_EMPTY ) {
			return new EmptyViewHolder( LayoutInflater.from( context ).inflate( R.layout.tools_word_list_empty, parent, false ) );
		} else {
			return new WordItemViewHolder( LayoutInflater.from( context ).inflate( R.layout.tools_word_list_item, parent, false ) );
		}
	}

	public class WordItemViewHolder extends RecyclerView.ViewHolder {

		public TextView wordView;

		public WordItemViewHolder( View view ) {
			super( view );
			// The item layout's root view must itself be a TextView, since it is cast directly.
			wordView = (TextView) view;
		}

        private void openWord( Word word, View view ) {
            Navigator.openWordDetail( context, word, false );
        }

	    public void bind( Word word ) {
			wordView.setText( word.word );
			// The listener is replaced on every bind, so a recycled row opens the word it now
			// shows rather than the one it held before.
			itemView.setOnClickListener( view -> openWord( word, view ) );
	    }

	}

	public class EmptyViewHolder extends RecyclerView.ViewHolder {

		public EmptyViewHolder( View view ) {
			super( view );
			view.setOnClickListener( view1 -> onClick( view1 ) );
		}

		private void onClick( View view ) {
			// Posts the adapter's current list, which is null or empty whenever this row is on
			// screen.
			EventBus.post( new WordListHolder( words ) );
		}

	}

}
