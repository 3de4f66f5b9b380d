/*
 * A grid cell that, once setupClick has been called, opens the purchase screen through
 * ActivityLauncher on each tap; before that call it ignores taps.
 */
package com.belsalin.bookshelf.viewholders;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.belsalin.ActivityLauncher;

public class ButtonViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
	protected Context context;
	protected ImageView placeholder;

	public ButtonViewHolder(Context context, View itemView) {
		super(itemView);
		this.context = context;

	}

	public void setupClick() {
		itemView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		ActivityLauncher.openPurchase(context);
	}
}
