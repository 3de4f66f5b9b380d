/*
 * Shows keyword example sentences in a RecyclerView, grouped under word header rows. The
 * constructor sorts the list and interleaves header entries once. Every later lookup indexes that
 * combined list, so positions count headers and sentences alike. Each entry's type field picks the
 * layout, and the holder's class picks which fields are written.
 */
package com.belsalin.note;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belsalin.rest.response.dao.Keyword;
import com.taldaro.brc.R;

import java.util.ArrayList;

public class KeywordAdapter extends RecyclerView.Adapter {

    private Context context;
    private LayoutInflater inflater;
    private ArrayList<Keyword> keywords;

    public KeywordAdapter(Context context, ArrayList<Keyword> keywords) {
        this.context = context;
        // The adapter keeps the sorted, header-augmented list rather than the one passed in, so
        // getKeyword positions refer to this combined order.
        this.keywords = Keyword.addHeaders(Keyword.sort(keywords));
        inflater = LayoutInflater.from(context);
    }

    public Keyword getKeyword(int position) {
        return keywords.get(position);
    }

    @Override
    public int getItemCount() {
        return keywords.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The view type comes straight from the Keyword's type field, so it must agree with the
        // value onCreateViewHolder treats as a header.
        return getKeyword(position).type;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof KeywordViewHolder) {
            ((KeywordViewHolder) holder).bind(getKeyword(position));
        } else if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).bind(getKeyword(position));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // view type 1 is a header row
        if (viewType != 1) {
            // Any type other than 1 falls through to the sentence layout, so unexpected types
            // still render as sentence rows.
            return new KeywordViewHolder(inflater.inflate(R.layout.note_keyword_item, parent, false));
        }
        return new HeaderViewHolder(inflater.inflate(R.layout.note_header_item, parent, false));
    }

    public class KeywordViewHolder extends RecyclerView.ViewHolder {

        private TextView sentenceView;
        private TextView fromView;

        public KeywordViewHolder(View view) {
            super(view);
            sentenceView = (TextView) view.findViewById(R.id.sentence);
            fromView = (TextView) view.findViewById(R.id.sentence_from);
        }

        public void bind(Keyword keyword) {
            sentenceView.setText(keyword.sentence);
            // The source line fills the note_sentence_from format with series, level and book
            // titles, in that order, taken from this keyword.
            fromView.setText(context.getString(R.string.note_sentence_from, keyword.ser_title, keyword.lev_title, keyword.book_title));
        }
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {

        private TextView wordView;

        public HeaderViewHolder(View view) {
            super(view);
            wordView = (TextView) view.findViewById(R.id.word);
        }

        public void bind(Keyword keyword) {
            wordView.setText(keyword.word);
        }
    }
}
