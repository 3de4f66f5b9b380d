package com.taldaro.wrapper;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

public class VolleySingleton {

	private static RequestQueue queue;

	/**
	 * The queue is built on the first call, from that call's context. Later contexts are ignored.
	 * It is built as Volley.newRequestQueue builds it on API 9+, without naming the Apache HTTP
	 * stack of older platforms, which newer platforms (and Robolectric) no longer carry.
	 */
	public static RequestQueue getRequestQueue( Context context ) {
		if ( queue == null ) {
			queue = new RequestQueue( new DiskBasedCache( new File( context.getCacheDir(), "volley" ) ), new BasicNetwork( new HurlStack() ) );
			queue.start();
		}
		return queue;
	}

}
