package com.taldaro.viewer.panel;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import androidx.viewpager.widget.PagerAdapter;

import com.taldaro.util.ui.ImageUtils;
import com.taldaro.view.LockableScrollView;
import com.taldaro.view.PinchZoomLayout;
import com.taldaro.view.ZoomLayoutBase;
import com.taldaro.viewer.cache.PageImages;
import com.taldaro.viewer.res.R;

import java.util.ArrayList;

public class ImagePagerAdapter extends PagerAdapter {

	private AssetManager assets;
	private ArrayList<PanelItem> items;

	private Context context;

	public ImagePagerAdapter(Context ctx, ArrayList<PanelItem> items) {
		this.assets = ctx.getAssets();
		this.context = ctx;
		this.items = items;
	}

	@Override
	public int getCount() {
		// A null item list counts as zero pages.
		return items != null ? items.size() : 0;
	}

	public Object instantiateItem(@NonNull ViewGroup container, int position) {
		// Inflated without a root and added to the container by hand. The returned layout is the
		// key that isViewFromObject compares by equality.
		View layout = LayoutInflater.from(context).inflate(R.layout.item_panel_page, null);
		final LockableScrollView scrollview = (LockableScrollView) layout.findViewById(R.id.panel_page_scroll);
		final PinchZoomLayout zoomLayout = (PinchZoomLayout) layout.findViewById(R.id.panel_page_zoom);
		final ImageView view = (ImageView) layout.findViewById(R.id.panel_page_image);

		// Starts with a hardware layer. The zoom listener sets one when a zoom starts and drops it
		// when the zoom ends.
		view.setLayerType(View.LAYER_TYPE_HARDWARE, null);


		zoomLayout.setOnZoomListener(new ZoomLayoutBase.OnZoomListener() {
			@Override
			public void onZoomStarted() {
				view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			}
			@Override
			public void onZoomEnded() {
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
	public void destroyItem(ViewGroup container, int position, Object view) {
		View layout = (View) view;
		if (container != null && layout != null) {
			ImageView imageView = (ImageView) layout.findViewById(R.id.panel_page_image);
			// Releases the page's image before the view leaves the container.
			ImageUtils.recycleImage(imageView);
		}

		container.removeView(layout);
	}

	@Override
	public int getItemPosition(Object view) {
		return -2;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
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
