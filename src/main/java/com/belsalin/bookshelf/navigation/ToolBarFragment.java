/*
 * Toolbar fragment that inflates the bookshelf toolbar layout and handles its two buttons itself.
 * Search opens the book search screen, and sort shows a SortOptionPopup anchored below the tapped
 * button.
 */
package com.belsalin.bookshelf.navigation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.belsalin.ActivityLauncher;
import com.belsalin.bookshelf.SortOptionPopup;
import com.taldaro.brc.R;

public class ToolBarFragment extends Fragment implements View.OnClickListener {
    @Override
    public void onViewCreated (View v, @Nullable Bundle b) {
        // Listeners are attached here because onCreateView has already returned the inflated
        // layout, so both ids can be found.
        super.onViewCreated(v, b);

        v.findViewById(R.id.header_search_book).setOnClickListener(this);
        v.findViewById(R.id.header_sort_select).setOnClickListener(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bookshelf_toolbar_fragment, container, false);
    }


    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.header_search_book: {
                ActivityLauncher.openSearchBook(getContext());
            } break;
            case R.id.header_sort_select: {
                new SortOptionPopup(getContext()).showAsDropDown(v);
            } break;
        }
    }
}
