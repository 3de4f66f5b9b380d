/*
 * Link-styled element that, when tapped, starts an activity in the app's own package with its
 * group id, page number and rect, and then posts an EmptyMarker event.
 */
package com.taldaro.viewer.answer;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.taldaro.event.EventBus;
import com.taldaro.viewer.event.ViewerState;
import com.taldaro.viewer.res.R;

import lib.xmlparser.LObject;

public class FocusButton extends ElementView implements View.OnClickListener {

	private int groupId;

	public FocusButton(Context context, int pageNumber) {
		super(context, pageNumber);

		setBackgroundResource(R.drawable.bg_link_button);
		setOnClickListener(this);
	}


	@Override
	public void onClick(View view) {
		Intent intent = new Intent("spindle.intent.action.Focus");
		intent.setPackage(view.getContext().getPackageName());
		intent.putExtra("group_id", groupId);
		intent.putExtra("page", getPageNumber());
		intent.putExtra("rect", getRect());

		getContext().startActivity(intent);
		EventBus.post(new ViewerState.EmptyMarker());
	}


	@Override
	public void setData(LObject object) {
		super.setData(object);
		if (object != null && object.getValue("Group") != null) {
			// A non-numeric Group prints the stack trace and leaves groupId at its previous value,
			// 0 if it was never set.
			try {
				groupId = Integer.parseInt(object.getValue("Group"));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
	}

}
