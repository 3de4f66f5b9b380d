/*
 * Displays a list of WordSentence items in a RecyclerView using two row layouts. Items whose type
 * is 1 become header rows showing the word. Every other type becomes a sentence row showing the
 * sentence and a formatted source line. getItemViewType hands each item's type to
 * onCreateViewHolder, which picks the layout, and onBindViewHolder then fills the row according to
 * which holder class it received. A null list is shown as zero rows.
 */
package com.belsalin.words;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belsalin.rest.response.dao.WordSentence;
import com.taldaro.brc.R;

import java.util.ArrayList;

public class SentenceAdapter extends RecyclerView.Adapter {

	private LayoutInflater inflater;
	private Context context;
	private ArrayList<WordSentence> sentences;

	public SentenceAdapter(Context context, ArrayList<WordSentence> sentences) {
		this.context = context;
		this.sentences = sentences;
		this.inflater = LayoutInflater.from(context);
	}

	/**
	 * There is no bounds check; the callers here pass positions supplied by RecyclerView, which
	 * stay below getItemCount.
	 */
	public WordSentence getSentence(int position) {
		return sentences.get(position);
	}

	@Override
	public int getItemCount() {
		return sentences != null ? sentences.size() : 0;
	}

	@Override
	public int getItemViewType(int position) {
		// The item's type field is returned unchanged, so type 1 selects the header layout and any
		// other value selects the sentence layout.
		WordSentence sentence = getSentence(position);
		return sentence.type;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		if (viewHolder instanceof SentenceViewHolder) {
			WordSentence sentence = getSentence(position);
			SentenceViewHolder holder = (SentenceViewHolder) viewHolder;
			holder.bindSentence(sentence);
		} else if (viewHolder instanceof WordHeaderViewHolder) {
			WordSentence sentence = getSentence(position);
			WordHeaderViewHolder holder = (WordHeaderViewHolder) viewHolder;
			holder.bindWord(sentence);
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		switch (viewType) {
			case 1:
				return new WordHeaderViewHolder(inflater.inflate(R.layout.note_header_item, parent, false));
			default:
				return new SentenceViewHolder(inflater.inflate(R.layout.note_keyword_item, parent, false));
		}
	}

	public class WordHeaderViewHolder extends RecyclerView.ViewHolder {

		private TextView wordText;

		public WordHeaderViewHolder(View itemView) {
			super(itemView);

			wordText = itemView.findViewById(R.id.word);
		}

		public void bindWord(WordSentence sentence) {
			wordText.setText(sentence.word);
		}
	}

	/**
	 * This is an inner (non-static) class because bindSentence reads the adapter's context to
	 * format the source line.
	 */
	public class SentenceViewHolder extends RecyclerView.ViewHolder {

		private TextView sentenceText;
		private TextView sentenceFromText;

		public SentenceViewHolder(View itemView) {
			super(itemView);

			sentenceText = itemView.findViewById(R.id.sentence);
			sentenceFromText = itemView.findViewById(R.id.sentence_from);
		}

		public void bindSentence(WordSentence sentence) {
			sentenceText.setText(sentence.sentence);
			// The source line is the note_sentence_from string with ser_title, lev_title and
			// book_title filled into its format arguments in that order.
			sentenceFromText.setText(context.getString(R.string.note_sentence_from, sentence.ser_title, sentence.lev_title, sentence.book_title));
		}
	}
}
