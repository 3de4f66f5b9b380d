/*
 * Shows WordSentence records in a RecyclerView as two kinds of row, chosen by each record's own
 * type field. getItemViewType passes that type to onCreateViewHolder, which inflates the word
 * layout for 1 and the sentence layout for anything else. onBindViewHolder then fills whichever
 * holder it gets from the record at that position.
 */
package com.taldaro.viewer.word.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belsalin.rest.response.dao.WordSentence;
import com.taldaro.viewer.R;

import java.util.ArrayList;

public class SentenceAdapter extends RecyclerView.Adapter {

	private Context context;
	private LayoutInflater inflater;
	private ArrayList<WordSentence> sentences;

	public SentenceAdapter( Context context, ArrayList<WordSentence> sentences ) {
		this.inflater = LayoutInflater.from( context );
		this.context = context;
		this.sentences = sentences;
	}

	public WordSentence getSentence( int position ) {
		return sentences.get( position );
	}

	@Override
	public int getItemCount() {
		// A null list counts as zero rows, so RecyclerView never asks getSentence for a position
		// in it.
		return sentences != null ? sentences.size() : 0;
	}

	@Override
	public int getItemViewType( int position ) {
		return getSentence( position ).type;
	}

	@Override
	public void onBindViewHolder( RecyclerView.ViewHolder holder, int position ) {
		if ( holder instanceof SentenceViewHolder ) {
			((SentenceViewHolder) holder).bind( getSentence( position ) );
		} else if ( holder instanceof WordViewHolder ) {
			((WordViewHolder) holder).bind( getSentence( position ) );
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder( ViewGroup parent, int viewType ) {
		// Only 1 selects the word layout; 0, 2 or any other type falls through to the sentence
		// layout.
		if ( viewType == 1 ) {
			return new WordViewHolder( inflater.inflate( R.layout.tools_sentences_type_word, parent, false ) );
		} else {
			return new SentenceViewHolder( inflater.inflate( R.layout.tools_sentences_type_sentence, parent, false ) );
		}
	}

	public class SentenceViewHolder extends RecyclerView.ViewHolder {

		private TextView sentenceView;
		private TextView sourceView;

		public SentenceViewHolder( View v ) {
			super( v );
			sentenceView = (TextView) v.findViewById( R.id.tools_sentence );
			sourceView = (TextView) v.findViewById( R.id.tools_sentence_source );
		}

		public void bind( WordSentence sentence ) {
			// Curly single quotes become straight apostrophes, so a text quoted with ‘ and ’ shows
			// with plain ' marks on both sides.
			sentenceView.setText( sentence.sentence.replaceAll( "‘", "'" ).replaceAll( "’", "'" ) );
			// The source line fills the sentence_source_format string with ser_title, lev_title
			// and book_title, passed in that order.
			sourceView.setText(
					context.getString( R.string.sentence_source_format,
					                   sentence.ser_title, sentence.lev_title, sentence.book_title
					                 )
			);
		}

	}

	public class WordViewHolder extends RecyclerView.ViewHolder {

		private TextView wordView;

		public WordViewHolder( View v ) {
			super( v );
			wordView = (TextView) v.findViewById( R.id.tools_sentence_word );
		}

		public void bind( WordSentence sentence ) {
			wordView.setText( sentence.word );
		}

	}

}
