package com.taldaro.viewer.panel;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.h0;

import b.p.b.a_2;

import com.taldaro.util.ui.ImageUtils;
import com.taldaro.view.LockableScrollView;
import com.taldaro.view.PinchZoomLayout;
import com.taldaro.view.ZoomLayoutBase;
import com.taldaro.viewer.cache.PageImages;
import com.taldaro.viewer.res.ResourceIds;

import java.util.ArrayList;

public class ImagePagerAdapter extends a_2 {

	private AssetManager assets;
	private ArrayList<PanelItem> items;

	private Context context;

	public ImagePagerAdapter(Context ctx, ArrayList<PanelItem> items) {
		this.assets = ctx.getAssets();
		this.context = ctx;
		this.items = items;
	}

	@Override
	public int g() {
		// A null item list counts as zero pages.
		return items != null ? items.size() : 0;
	}

	public Object l(@h0 ViewGroup container, int position) {
		// Inflated without a root and added to the container by hand. The returned layout is the
		// key that m compares by equality.
		View layout = LayoutInflater.from(context).inflate(ResourceIds.LayoutIds.item_panel_page, null);
		final LockableScrollView scrollview = (LockableScrollView) layout.findViewById(ResourceIds.IdResources.panel_page_scroll);
		final PinchZoomLayout zoomLayout = (PinchZoomLayout) layout.findViewById(ResourceIds.IdResources.panel_page_zoom);
		final ImageView view = (ImageView) layout.findViewById(ResourceIds.IdResources.panel_page_image);

		// Starts with a hardware layer. The zoom listener sets one when a zoom starts and drops it
		// when the zoom ends.
		view.setLayerType(View.LAYER_TYPE_HARDWARE, null);


		zoomLayout.setOnZoomListener(new ZoomLayoutBase.OnZoomListener() {
			@Override
			public void onZoomStart() {
				view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			}
			@Override
			public void onZoomEnd() {
				view.setLayerType(View.LAYER_TYPE_NONE, null);
			}
		});

		scrollview.setScrollEnabled(true);
		container.addView(layout);

        // The bitmap loads off the main thread, so the page shows empty until it arrives.
        new BitmapLoadTask(view).execute(position);
		return layout;
	}

	@Override
	public void d(ViewGroup container, int position, Object view) {
		View layout = (View) view;
		if (container != null && layout != null) {
			ImageView imageView = (ImageView) layout.findViewById(ResourceIds.IdResources.panel_page_image);
			// Releases the page's image before the view leaves the container.
			ImageUtils.releaseImage(imageView);
		}

		container.removeView(layout);
	}

	@Override
	public int h(Object view) {
		return -2;
	}

	@Override
	public boolean m(View view, Object object) {
		return view.equals(object);
	}

    class BitmapLoadTask extends AsyncTask<Integer, Void, Void> {

        private Bitmap bitmap;
        private ImageView target;

        public BitmapLoadTask(ImageView target) {
            this.target = target;
        }

        @Override
        protected Void doInBackground(Integer... params) {
            // The position indexes items directly, so items must not shrink while a load is
            // pending.
            PanelItem item = items.get(params[0]);
            // The item type picks the loader: 100 by page index, 101 answer file, 102 resource
            // path. Any other type leaves bitmap null and nothing is shown.
            switch (item.type) {
                case 100:
                    bitmap = PageImages.loadImageByIndex(item.pageIndex);
                    break;
                case 101:
                    bitmap = PageImages.decodeAnswerImage(item.path);
                    break;
                case 102:
                    bitmap = PageImages.loadResourceBitmap(item.path);
                    break;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // A recycled bitmap is skipped, because drawing it would throw.
            if (target != null && bitmap != null && !bitmap.isRecycled()) {
                target.setImageBitmap(bitmap);
            }
        }
    }
}
