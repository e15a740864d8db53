/*
 * Feeds a ViewPager with full-size image pages built from the bitmaps given to setImages. When
 * there is more than one image, a copy is added at each end so paging can wrap. A tap on a page
 * looks up the BackgroundImageIndex at the same padded position. The public pager field must be
 * set for pages to take its measured size, and setImages must run before the pager asks for the
 * count.
 */
package com.lorvafen.airmobility.client.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorvafen.airmobility.client.android.activity.NewsItemActivity;
import com.lorvafen.airmobility.client.android.utils.AndroidServerUtils;
import com.lorvafen.airmobility.client.android.utils.FileUtils;
import com.lorvafen.airmobility.client.storage.BackgroundImageIndex;
import com.lorvafen.airmobility.client.utils.StringUtils;

/**
 * Pages of bitmaps sized to the pager; tapping a page opens its link or its news item.
 */
public class ImagePagerAdapter extends PagerAdapter {
	/**
	 * Supplies the measured size for pages and is the view handed over when a tap needs an
	 * activity; while it is null, pages fall back to -1.
	 */
	public HeightScaledViewPager pager = null;
	private Context mContext;
	public ImagePagerAdapter(Context context) {
		mContext = context;
	}
	private ImageView imageFromBitmap(Bitmap bitmap) {
		ImageView view = new ImageView(mContext);

		// -1 equals ViewGroup.LayoutParams.MATCH_PARENT. Measured sizes stay 0 until the pager has
		// been measured.
		final int nWidth = pager == null ? -1 : pager.getMeasuredWidth();
		final int nHeight = pager == null ? -1 : pager.getMeasuredHeight();
		
		ViewGroup.LayoutParams linearParams = view.getLayoutParams();
		if(linearParams == null)
			linearParams = new ViewGroup.LayoutParams(100, 100);
		linearParams.width = nWidth;
	    linearParams.height = nHeight;
		
		view.setAdjustViewBounds(false);
		// CENTER_CROP fills the page and cuts off whatever overflows instead of leaving bars.
		view.setScaleType(ImageView.ScaleType.CENTER_CROP);
		view.setLayoutParams(linearParams);
		view.setImageBitmap(bitmap);
		view.setVisibility(View.VISIBLE);
		return view;
	}
	
	Bitmap[] bitmaps;
	BackgroundImageIndex[] indexes;
	/**
	 * Copies element references into new arrays, and _indexes must be at least as long as
	 * _bitmaps. Example: images A, B, C become C, A, B, C, A, so position 0 opens C's target and
	 * position 4 opens A's.
	 */
	public void setImages(Bitmap[] _bitmaps, BackgroundImageIndex[] _indexes) {
		// Zero or one image is kept as is, so a single image gives one page with nothing to wrap.
		if(_bitmaps.length <= 1) {
			bitmaps = new Bitmap[_bitmaps.length];
			if(bitmaps.length > 0)
				bitmaps[0] = _bitmaps[0];
			indexes = new BackgroundImageIndex[_indexes.length];
			if(indexes.length > 0)
				indexes[0] = _indexes[0];			
		} else {
			// wrap around: the last image first and the first image again at the end
			bitmaps = new Bitmap[_bitmaps.length + 2];
			indexes = new BackgroundImageIndex[_indexes.length + 2];
			bitmaps[0] = _bitmaps[_bitmaps.length - 1];
			indexes[0] = _indexes[_bitmaps.length - 1];
			int nIndex = 1;
			for (int i = 0; i < _bitmaps.length; i++) {
				bitmaps[nIndex] = _bitmaps[i];			
				indexes[nIndex] = _indexes[i];
				++nIndex;
			}
			bitmaps[nIndex] = _bitmaps[0];
			indexes[nIndex] = _indexes[0];
		}
	}	
	
	private void onImageClick(int nPage) {
		BackgroundImageIndex index = indexes[nPage];
		Activity act = FileUtils.getActivityFromView(pager);
		// A link takes precedence over a news id; with neither, the tap does nothing.
		if(!StringUtils.isEmpty(index.m_Link)) {
			AndroidServerUtils.openUrl(act, index.m_Link);
		} else if(index.m_NewsId > 0) {
			Intent intent = new Intent(act, NewsItemActivity.class);
			// The news id is passed as a string extra named "id".
			intent.putExtra("id", Long.toString(index.m_NewsId));
			act.startActivity(intent);
		}
	}
	
	@Override
	public Object instantiateItem(final ViewGroup container, final int position) {
		// The container's layout params are cast to the RelativeLayout kind. Its size is only
		// reset to the pager's when a pager is attached.
		RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams)container.getLayoutParams();
		if(linearParams != null) {
			final int nWidth = pager == null ? -1 : pager.getMeasuredWidth();
			final int nHeight = pager == null ? -1 : pager.getMeasuredHeight();
			if(pager != null) {
				linearParams.width = nWidth;
				linearParams.height = nHeight;
				container.setLayoutParams(linearParams);
			}
		}
		
		ImageView view = imageFromBitmap(bitmaps[position]);

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// position is the padded position, which lines up with the layout that setImages
				// gave the indexes.
				onImageClick(position);
			}
		});
		container.addView(view);
		container.invalidate();
		container.forceLayout();
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		View view = (View) object;
		container.removeView(view);
	}

	@Override
	public int getCount() {
		// Throws NullPointerException until setImages has been called.
		return bitmaps.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Pages are the ImageViews that instantiateItem returns, so identity is enough.
		return view == object;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return "xxx" ;
	}
}
