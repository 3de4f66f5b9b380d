/*
 * Keeps a full list of Word entries plus a filtered list of them that the RecyclerView shows, one
 * tappable text row per word that opens the word's detail screen. Sorting works in place on the
 * full list and always ends by rebuilding the filtered list, so setWords, sortBy and resort leave
 * the rows matching the current sort and filter modes. The filtered list holds the same Word
 * objects as the full list. Under FILTER_ALL it is the same list object, so an edit made through
 * one shows up in the other. Several methods change only one of the two lists and send no
 * notification.
 */
package com.belsalin.words;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belsalin.ActivityLauncher;
import com.belsalin.rest.response.dao.Word;
import com.taldaro.brc.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private Context context;
	private List<Word> allWords;
	/**
	 * This is what the RecyclerView shows: either allWords itself (FILTER_ALL) or a new list built
	 * by setFilter.
	 */
	private List<Word> filteredWords;

	/**
	 * These are the current modes, reused by reapplyFilter and resort; the defaults are all words,
	 * newest first.
	 */
	private int filterMode = FILTER_ALL;
	private int sortMode = SORT_BY_DATE;

	public static final int SORT_ALPHABETICAL = 1;
	public static final int SORT_BY_DATE = 2;
	public static final int FILTER_ALL = 1;
	public static final int FILTER_NOT_MEMORIZED = 2;
	public static final int FILTER_MEMORIZED = 3;

	public WordAdapter(Context context, List<Word> words) {
		this.context = context;
		this.allWords = words;
		this.filteredWords = words;
	}

	/**
	 * Adds only to the full list and does not notify. Unless filteredWords is the same list
	 * (FILTER_ALL), the word appears only after the filter is rebuilt.
	 */
	public void addWord(Word word) {
		if (allWords != null) {
			allWords.add(word);
		}
	}

	public void reapplyFilter() {
		setFilter(filterMode);
	}

	public void setFilter(int filterMode) {
		this.filterMode = filterMode;

		// Starts from an empty list, so a null or empty allWords, or a mode other than the three
		// constants, shows no rows.
		filteredWords = new ArrayList<>();

		if (allWords != null && allWords.size() > 0) {
			if (filterMode == FILTER_ALL) {
				// Shares the list instead of copying it, so later removals from filteredWords also
				// remove from allWords.
				filteredWords = allWords;
			} else {
				for (Word w : allWords) {
					// memory is read as 1 for memorized and 0 for not memorized; any other value
					// matches neither filter.
					if (filterMode == FILTER_MEMORIZED && w.memory == 1) {
						filteredWords.add(w);
					}

					if (filterMode == FILTER_NOT_MEMORIZED && w.memory == 0) {
						filteredWords.add(w);
					}
				}
			}
		}

		notifyDataSetChanged();
	}

	/**
	 * Does a linear search by id over the shown rows and returns -1 when the id is absent or the
	 * list is null.
	 */
	public int positionOfFilteredId(int id) {
		if (filteredWords != null) {
			final int size = filteredWords.size();
			for (int i = 0; i < size; i++) {
				Word word = filteredWords.get(i);
				if (word.id == id) {
					return i;
				}
			}
		}

		return -1;
	}

	/**
	 * Counts in allWords without touching filteredWords or notifying; an unknown mode gives 0.
	 */
	public int countByFilter(int filterMode) {
		int size = 0;
		if (filterMode == FILTER_ALL) {
			size = allWords != null ? allWords.size() : 0;
		}
		else if (allWords != null && allWords.size() > 0) {
			for (Word w : allWords) {
				if (filterMode == FILTER_MEMORIZED && w.memory == 1) {
					size++;
				}

				if (filterMode == FILTER_NOT_MEMORIZED && w.memory == 0) {
					size++;
				}
			}
		}

		return size;
	}

	/**
	 * Runs the same search as positionOfFilteredId. setMemorized and updateMemory use it, so a
	 * word hidden by the current filter is not found and is left unchanged.
	 */
	public int positionOfWordId(int id) {
		if (filteredWords != null) {
			final int size = filteredWords.size();
			for (int i = 0; i < size; i++) {
				Word word = filteredWords.get(i);
				if (word.id == id) {
					return i;
				}
			}
		}

		return -1;
	}

	public Word getWordAt(int position) {
		// Returns null past the end instead of throwing.
		if (filteredWords != null && filteredWords.size() > position) {
			return filteredWords.get(position);
		}

		return null;
	}

	public List<Word> getAllWords() {
		return allWords;
	}

	/**
	 * Removes the row and animates its removal. Under FILTER_ALL this also removes the word from
	 * allWords, since both fields hold one list.
	 */
	public void removeFilteredWord(int id) {
		int position = positionOfFilteredId(id);
		if (position >= 0) {
			filteredWords.remove(position);
			notifyItemRemoved(position);
		}
	}

	/**
	 * The index is into allWords, not into the shown rows, and no notification is sent.
	 */
	public void removeWordAt(int position) {
		if (allWords != null && allWords.size() > position) {
			allWords.remove(position);
		}
	}

	public void removeWordById(int id) {
		if (allWords != null) {
			// The loop stops right after the removal, so the for-each iterator is never advanced
			// over the changed list, which would throw ConcurrentModificationException.
			for (Word word : allWords) {
				if (word.id == id) {
					allWords.remove(word);
					break;
				}
			}
		}
	}

	/**
	 * Works like removeFilteredWord but returns the removed position and leaves notifying to the
	 * caller.
	 */
	public int removeFilteredById(int id) {
		if (filteredWords != null) {
			final int len = filteredWords.size();
			for (int i = 0; i < len; i++) {
				Word word = filteredWords.get(i);
				if (word.id == id) {
					filteredWords.remove(i);
					return i;
				}
			}
		}

		return -1;
	}

	public void setMemorized(int word_id, boolean memorized) {
		int position = positionOfWordId(word_id);
		if (position >= 0) {
			Word w = filteredWords.get(position);
			w.memory = memorized ? 1 : 0;
		}
	}

	public void setWords(List<Word> allWords) {
		// Null becomes an empty list. sortBy sorts only a non-empty list, and always refilters.
		this.allWords = (allWords == null) ? new ArrayList<>() : allWords;
		sortBy(sortMode);
	}

	public void resort() {
		sortBy(sortMode);
	}

	public void sortBy(int sortMode) {
		this.sortMode = sortMode;
		if (allWords != null && allWords.size() > 0) {
			// SORT_BY_DATE puts the larger reg_time first: with 5 and 3 the comparator returns -1,
			// so 5 comes before 3. An unknown mode compares every pair as equal, and because
			// Collections.sort is stable the existing order is kept.
			Collections.sort(allWords, (w1, w2) -> {
				switch (sortMode) {
					case SORT_ALPHABETICAL:
						// The comparison ignores case, so "apple" sorts before "Banana".
						return w1.word.compareToIgnoreCase(w2.word);
					case SORT_BY_DATE:
						if (w1.reg_time == w2.reg_time) {
							return 0;
						}

						return w1.reg_time >= w2.reg_time ? -1 : 1;
				}
				return 0;
			});
		}
		// Always refilters, even when nothing was sorted, so filteredWords is rebuilt from the
		// newly ordered list.
		setFilter(filterMode);
	}

	public void updateMemory(int wordId, int memory) {
		int position = positionOfWordId(wordId);
		if (position >= 0) {
			Word word = filteredWords.get(position);
			word.memory = memory;
		}

		// In the two memory filters the changed word may no longer belong, so the list is rebuilt.
		// Under FILTER_ALL the row stays and no notification is sent.
		if (filterMode == FILTER_MEMORIZED || filterMode == FILTER_NOT_MEMORIZED) {
			reapplyFilter();
			notifyDataSetChanged();
		}
	}

	@Override
	public int getItemCount() {
		return filteredWords != null ? filteredWords.size() : 0;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		if (viewHolder instanceof WordCardViewHolder) {
			Word word = getWordAt(position);
			WordCardViewHolder holder = (WordCardViewHolder)viewHolder;
			holder.bindWord(word);
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Every row uses one layout, whose root view is itself the TextView.
		return new WordCardViewHolder(LayoutInflater.from(context).inflate(R.layout.word_card_item, parent, false));
	}

	public class WordCardViewHolder extends RecyclerView.ViewHolder {

		public TextView wordText;

		public WordCardViewHolder(View itemView) {
			super(itemView);

			// The inflated root is cast directly, so the root of word_card_item must be a
			// TextView.
			wordText = (TextView) itemView;

		}

		private void openWord(Word word, View v) {
			ActivityLauncher.openWordDetail(context, word);
		}

		public void bindWord(Word word) {
			wordText.setText(word.word);
			// A new listener is set on each bind, so a recycled row opens the word it now shows.
			itemView.setOnClickListener(v -> openWord(word, v));
		}
	}
}
