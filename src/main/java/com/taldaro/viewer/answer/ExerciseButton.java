/*
 * Link-styled element that, when tapped, starts an activity in the app's own package, passing the
 * page number, exercise order and exercise unique id taken from setData, and then posts an
 * EmptyMarker event.
 */
package com.taldaro.viewer.answer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.taldaro.event.EventBus;
import com.taldaro.viewer.event.ViewerState;
import com.taldaro.viewer.res.R;

import lib.xmlparser.LObject;

@SuppressLint("ViewConstructor")
public class ExerciseButton extends ElementView implements View.OnClickListener {
	private String exerciseUid;
	private int order;

	public ExerciseButton(Context context, int pageNumber) {
		super(context, pageNumber);
		this.order = 0;

		setBackgroundResource(R.drawable.bg_link_button);
		setOnClickListener(this);
	}


	@Override
	public void onClick(View view) {
		Intent exerciseIntent = new Intent("spindle.intent.action.Exercise");
		exerciseIntent.setPackage(view.getContext().getPackageName());
		exerciseIntent.putExtra("page", getPageNumber());
		exerciseIntent.putExtra("order", order);
		exerciseIntent.putExtra("exerciseUID", exerciseUid);

		getContext().startActivity(exerciseIntent);
		EventBus.post(new ViewerState.EmptyMarker());
	}


	@Override
	public void setData(LObject object) {
		super.setData(object);
		this.exerciseUid = object.getValue("UniqueID");
		// Order stays 0 when the attribute is missing or empty.
		if (!TextUtils.isEmpty(object.getValue("Order"))) {
			this.order = Integer.parseInt(object.getValue("Order"));
		}
	}
}
