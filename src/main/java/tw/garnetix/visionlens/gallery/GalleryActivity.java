/*
 * Shows the gallery folder's images as a five-column grid of square thumbnails and opens a
 * full-screen pager on the tapped one. Each time the activity resumes, old bitmaps are recycled,
 * loadGallery rebuilds the thumbnail list and a matching array of image paths, and a new
 * ImageAdapter reads both by grid position. A thumbnail is read from a file of the same name in
 * the thumbnail folder when one exists. Otherwise it is cropped and scaled from the full image and
 * saved there for later loads.
 */
package tw.garnetix.visionlens.gallery;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import tw.garnetix.visionlens.R;
import tw.garnetix.visionlens.Util;

public class GalleryActivity extends Activity {

	public static final String BUNDLE_GALLERY_FILE = "gallery_file";
	public static final String BUNDLE_GALLERY_SELECTED_INDEX = "selected_index";
	/**
	 * Holder stored as each grid cell's tag, so a recycled cell reuses its ImageView without
	 * another lookup.
	 */
	class ImageObject
	{
		ImageView imageView;
		int       id;
	}

	/**
	 * Edge length in pixels of each square thumbnail; it is 0 until onCreate sets it from the
	 * screen width.
	 */
	private int THUMBIMAGE_SIZE = 0;
	private final int NUMBER_ROW = 5;
	@SuppressWarnings("unused")
	private final int SPACE_SIZE = 3;
	/**
	 * pathes[i] is the file shown by thumbImgs.get(i); both are filled by loadGallery and dropped
	 * together by reset.
	 */
	private String[] pathes = null;
	private ArrayList<Bitmap> thumbImgs = null;
	private GalleryActivity instance = null;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		reset();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		Point scrSize = new Point();
		getWindowManager().getDefaultDisplay().getSize(scrSize);
		// The screen width minus 18 pixels is split over five columns; a 1080-pixel-wide screen
		// gives (1080-18)/5 = 212 with integer division.
		THUMBIMAGE_SIZE = (scrSize.x-18)/NUMBER_ROW;
		initUI();
	}

	/**
	 * An image that fails to open is skipped with a printed stack trace, and the empty-gallery
	 * layout is shown when no thumbnail was made.
	 */
	public void loadGallery() {

		File[] files = Util.getFileList( Util.FOLDER_GALLERY);

		if (files != null && files.length > 0) {
			thumbImgs = new ArrayList<Bitmap>();
			ArrayList<String> tmpPathArray = new ArrayList<String>();

			for (int i = 0; i < files.length; i++) {

				try {
					// The cached thumbnail has the same file name as the gallery image, in the
					// thumbnail folder.
					File tmpThumbFile = Util.getFile( Util.FOLDER_THUMB, files[i].getName());
					FileInputStream fis;
					Bitmap thumbBitmap = null;
					if (tmpThumbFile.exists()) {
						fis = new FileInputStream(tmpThumbFile);
						thumbBitmap = BitmapFactory.decodeStream(fis);
					} else {
						fis = new FileInputStream(files[i]);
						Bitmap resBitmap = BitmapFactory.decodeStream(fis);
						Bitmap tmpBitmap = Util.createCropImage(resBitmap);
						// The cropped image is scaled to a THUMBIMAGE_SIZE square and saved, so
						// the next load reads the cached file instead.
						thumbBitmap = Bitmap.createScaledBitmap(tmpBitmap, THUMBIMAGE_SIZE, THUMBIMAGE_SIZE, false);
						if (thumbBitmap != null) {
							Util.saveThumbImage( thumbBitmap, tmpThumbFile);
						}
						// The full and cropped images are only needed to build the scaled
						// thumbnail, so they are recycled here, unless one is the thumbnail itself.
						if (resBitmap != null && resBitmap != thumbBitmap) {
							resBitmap.recycle();
						}
						if (tmpBitmap != null && tmpBitmap != thumbBitmap) {
							tmpBitmap.recycle();
						}
					}

					// A path is added only when a bitmap is added, which keeps both lists
					// index-aligned for the adapter and the click handler.
					if (thumbBitmap != null) {
						thumbImgs.add(thumbBitmap);
						tmpPathArray.add(files[i].getPath());
					}
					fis.close();

				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// If nothing decoded, pathes stays null as reset left it.
			if (tmpPathArray != null && tmpPathArray.size() != 0) {
				pathes = new String[tmpPathArray.size()];
				for (int j = 0; j < tmpPathArray.size(); j++) {
					pathes[j] = tmpPathArray.get(j);
				}
				tmpPathArray.clear();
			}
		}

		LinearLayout layEmptyGallery = (LinearLayout) findViewById(R.id.layoutEmptyGallery);
		if (thumbImgs == null || thumbImgs.size() == 0) {
			if (layEmptyGallery.getVisibility() == View.INVISIBLE) {
				layEmptyGallery.setVisibility(View.VISIBLE);
			}
		} else {
			if (layEmptyGallery.getVisibility() == View.VISIBLE) {
				layEmptyGallery.setVisibility(View.INVISIBLE);
			}
		}

	}


	private void initUI() {
		setContentView(R.layout.gallery);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Recycling first frees the previous visit's bitmaps, so images deleted in the viewer are
		// gone when the grid is rebuilt.
		reset();
		loadGallery();
		GridView imagegrid = findViewById(R.id.galleryView);
		imagegrid.setNumColumns(NUMBER_ROW);
		// A new adapter on each resume makes the grid read the freshly loaded lists.
		imagegrid.setAdapter(new ImageAdapter());
	}

	private void reset() {
		if (thumbImgs != null) {
			for (Bitmap tmpBitmap : thumbImgs) {
				if (tmpBitmap != null) {
					tmpBitmap.recycle();
				}
			}
			thumbImgs.clear();
			thumbImgs = null;
		}
		pathes = null;
	}

	public class ImageAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		public ImageAdapter() {
			mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		}
		@Override
		public int getCount() {
			// Zero before any load or when the gallery folder held no usable image.
			return thumbImgs == null ? 0 : thumbImgs.size();
		}
		@Override
		public Object getItem(int position) {
			return position;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ImageObject imgObj;
			if (convertView == null) {
				imgObj = new ImageObject();
				convertView = mInflater.inflate(R.layout.gallery_item, null);

				imgObj.imageView = convertView.findViewById( R.id.thumbImg);
				convertView.setTag(imgObj);
			} else {
				imgObj = (ImageObject) convertView.getTag();
			}

			final int index = position;

			imgObj.imageView.setId(position);
			imgObj.imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// The whole path array and the tapped index are sent, so the viewer can page
					// across every image starting at this one.
					Intent viewIntent = new Intent(instance, ImageShowActivity.class);
					viewIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					viewIntent.putExtra(BUNDLE_GALLERY_FILE, pathes);
					viewIntent.putExtra(BUNDLE_GALLERY_SELECTED_INDEX, index);
					instance.startActivityForResult(viewIntent, R.id.request_image_show);

				}
			});

			imgObj.imageView.setImageBitmap(thumbImgs.get(position));
			imgObj.id = position;
			return convertView;
		}
	}
}
