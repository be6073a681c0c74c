package com.tibco.tibbr.android.controllers.helpers;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tibco.tibbr.android.R;

import java.util.ArrayList;

/**
 * Adapter that shows the images picked for a post in a gallery, each with a remove button.
 */
public final class GalleryImageAdapter extends BaseAdapter {

	/** Context for this Adapter. */
	private Context context;

	/** ArrayList of filePath of all Images. */
	ArrayList<String> imagePaths = new ArrayList<String>();

	ArrayList<Object> itemIndexes = new ArrayList<Object>();

	/**
	 * Instantiates a new image adapter.
	 * 
	 * @param c
	 *            the context
	 * @param pathList
	 *            the image file paths
	 * @param itemIndexes
	 *            the indexes sent when an image is removed
	 */
	public GalleryImageAdapter(Context c, ArrayList<String> pathList, ArrayList<Object> itemIndexes) {
		context = c;
		imagePaths = pathList;
		this.itemIndexes = itemIndexes;
	}

	/**
	 * Converts the image size of 260dp to pixels for this device.
	 * 
	 * @return the dimension
	 */
	private int getImageSize() {
		// 260dp in pixels. Example: at density 2.0 this is 520px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				260, context.getResources().getDisplayMetrics());
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return imagePaths.size();
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int arg0) {
		return null;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View changeView, ViewGroup parent) {
		GalleryItemHolder holder;

		if (changeView == null) {
			LayoutInflater layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			changeView = layoutInflater.inflate(
					R.layout.view_row_gallery_post_section, parent, false);

			holder = new GalleryItemHolder();
			holder.container = (RelativeLayout) changeView
					.findViewById(R.id.rowContainer);
			holder.image = (ImageView) changeView.findViewById(R.id.rowImage);
			holder.closeButton = (ImageButton) changeView
					.findViewById(R.id.closeButton);
			holder.closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View viewObj) {

					Intent intent = new Intent();
					// The removed image's index travels in the "index" extra of this broadcast.
					// The click does not change this adapter's lists.
					intent.setAction("com.raweng.ui.PostImageAdapter.REMOVEIMAGE");
					intent.putExtra("index", (Integer) viewObj.getTag());
					context.sendBroadcast(intent);
				}
			});

			changeView.setTag(holder);
		} else {
			holder = (GalleryItemHolder) changeView.getTag();
		}
		// Views are recycled, so the remove index is set again on every call. itemIndexes must
		// hold an Integer for every position in imagePaths.
		holder.closeButton.setTag((Integer) itemIndexes.get(position));
		/* Display image In imageview. */
		ImageView imageView = holder.image;
		int reqWidth = getImageSize();
		int reqHeight = getImageSize();
		String imagePath = imagePaths.get(position);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first decode reads only the image size and allocates no pixels. The real decode
		// follows once inSampleSize is set.
		options.inJustDecodeBounds = true;
		options.inPurgeable = true;
		BitmapFactory.decodeFile(imagePath, options);
		int height = options.outHeight;
		int width = options.outWidth;
		// Scale down only when the image is larger than the gallery cell
		int inSampleSize = height <= reqHeight && width <= reqWidth ? 0
				: width > height ? Math.round((float) height / reqHeight) : Math.round((float) width / reqWidth);
		options.inJustDecodeBounds = false;
		options.inSampleSize = inSampleSize;
		imageView.setImageBitmap(BitmapFactory.decodeFile(imagePath, options));
		
		holder.image.setScaleType(ImageView.ScaleType.FIT_XY);
		holder.image.setPadding(5, 5, 5, 5);

		// Adding height,width for the Image.
		holder.container.setLayoutParams(new Gallery.LayoutParams(
				getImageSize(), getImageSize()));

		holder.image.setBackgroundResource(R.drawable.bg_gallery_image);

		return holder.container;
	}

	/**
	 * Holds the views of one gallery row.
	 */
	private static final class GalleryItemHolder {
		RelativeLayout container;
		ImageView image;
		ImageButton closeButton;
	}
}
