package com.taldaro.wrapper;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class VolleySingleton {

	private static RequestQueue queue;

	/**
	 * The queue is built on the first call, from that call's context. Later contexts are ignored.
	 */
	public static RequestQueue getRequestQueue( Context context ) {
		if ( queue == null ) {
			queue = Volley.newRequestQueue( context );
		}
		return queue;
	}

}
