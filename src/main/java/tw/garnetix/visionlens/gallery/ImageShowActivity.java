/*
 * Shows gallery images full-screen in a swipeable pager, with an "n/total" title, a delete button,
 * and a title bar that a tap on the image shows or hides. onCreate reads the path array and
 * starting index that the gallery put in the intent, and the pager adapter decodes each page's
 * image from its path when the page is built. The page on screen is tracked through
 * onPageSelected. Deleting removes that file and its thumbnail, lowers numPhotos and the adapter's
 * list together, and finishes the activity once none remain.
 */
package tw.garnetix.visionlens.gallery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import tw.garnetix.visionlens.R;
import tw.garnetix.visionlens.Util;

public class ImageShowActivity extends Activity implements View.OnClickListener, ViewPager.OnPageChangeListener {

	private ViewPager	vpgPhoto;
	private TextView	txtTitle;
	/**
	 * Total shown in the title; each delete lowers it by one, together with the adapter's list.
	 */
	private int			numPhotos;

	private ImageShowActivity instance;
	/**
	 * Index of the page on screen as last reported to onPageSelected; the delete handler removes
	 * the photo at this index.
	 */
	private int nowPhotoIndex;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		instance = this;

		String[] filePath = null;
		Bundle data = getIntent ().getExtras ();
		if (data != null) {
			filePath =  getIntent().getStringArrayExtra( GalleryActivity.BUNDLE_GALLERY_FILE);
		}
		// Falls back to the first image when no index was sent.
		int selectedIndex = getIntent().getIntExtra(GalleryActivity.BUNDLE_GALLERY_SELECTED_INDEX, 0);
		
		numPhotos = filePath.length;

		initUI( filePath, selectedIndex);
	}

	private void initUI(String[] filePath, int selectedIndex) {
		setContentView(R.layout.imageshow);

		txtTitle = findViewById(R.id.txtImageShowTitle);
		// The title is one-based, so index 0 of 5 photos reads "1/5".
		txtTitle.setText( new StringBuilder().append(selectedIndex+1).append("/").append(numPhotos).toString());

		Button btnDelete = findViewById( R.id.btnDeletePhoto);
		btnDelete.setOnClickListener( this);

		// Copied into an ArrayList because removePageAtIndex removes entries, and the list from
		// Arrays.asList has a fixed size.
		ViewPagerAdapter vpgAdapter = new ViewPagerAdapter(this, new ArrayList<String>(Arrays.asList(filePath)));
		// Taps on a page reach this activity's onClick and take the title-bar branch, since a page
		// view does not have the delete button's id.
		vpgAdapter.setOnClickListener( this);

		vpgPhoto = findViewById( R.id.vpgPhoto);
		vpgPhoto.setAdapter( vpgAdapter);
		vpgPhoto.setOnPageChangeListener( this);
		vpgPhoto.setCurrentItem( selectedIndex);
	}

	@Override
	public void onBackPressed() {
		finish();

		// Passing 0, 0 turns off the exit animation, matching the no-animation flag the gallery
		// sets when it opens this screen.
		overridePendingTransition(0, 0);
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.btnDeletePhoto) {	// Delete photo

			ConfirmDialogBtnListener listener = new ConfirmDialogBtnListener();
			(new AlertDialog.Builder(this))
				.setTitle( R.string.dialog_photo_delete_title)
				.setMessage( R.string.dialog_photo_delete_msg)
				.setPositiveButton( R.string.confirm_dialog_btn_ok, listener)
				.setNegativeButton( R.string.confirm_dialog_btn_cancel, listener)
				.show();

		} else {	// Show/Hide title bar

			RelativeLayout layout = findViewById( R.id.layoutImageShowTitleBar);
			if (layout.getVisibility() == View.VISIBLE)
				layout.setVisibility( View.INVISIBLE);
			else
				layout.setVisibility( View.VISIBLE);
		}

	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int index) {

		nowPhotoIndex = index;
		txtTitle.setText( new StringBuilder().append(index+1).append("/").append(numPhotos).toString());

	}

	private class ConfirmDialogBtnListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:		// Delete Photo
					instance.runOnUiThread( new Runnable() {
						
						@Override
						public void run() {
							
							ViewPagerAdapter adapter = (ViewPagerAdapter)vpgPhoto.getAdapter();
							// The image and its cached thumbnail share a file name, so both
							// folders are cleared of it.
							String fileName = Util.getLastPathComponent( adapter.getPhotoPathAtIndex( nowPhotoIndex));
							Util.deleteFile( Util.FOLDER_GALLERY, fileName);
							Util.deleteFile( Util.FOLDER_THUMB, fileName);
							numPhotos--;

							if (numPhotos == 0) {	// No photo, return to gallery
								instance.finish();
							} else if (nowPhotoIndex != numPhotos) {	// Not the last photo
								instance.onPageSelected( nowPhotoIndex);	// Change counter
							}

							// The list entry is removed after the files and the count;
							// notifyDataSetChanged then rebuilds the pages from the shorter list.
							adapter.removePageAtIndex( nowPhotoIndex);
							adapter.notifyDataSetChanged();
						}
					});

					break;
					
				case DialogInterface.BUTTON_NEGATIVE:		// Cancel
					break;
			}
		}
		
	}

	/**
	 * ViewPagerAdapter
	 */
	private class ViewPagerAdapter extends PagerAdapter {

		private View.OnClickListener vpgClickListener;
		private Context mContext;
		private ArrayList<String> photoFileList;

		public ViewPagerAdapter(Context context, ArrayList<String> photos) {
			mContext = context;
			photoFileList = photos;
		}

		public void setOnClickListener(View.OnClickListener listener) {
			vpgClickListener = listener;
		}

		public void removePageAtIndex(int index) {
			photoFileList.remove(index);
		}

		@Override
		public int getCount() {
			return photoFileList.size();
		}

		public String getPhotoPathAtIndex(int index) {
			return photoFileList.get(index);
		}

		@Override
		public int getItemPosition(Object object) {
			// Reporting every page as gone makes the pager destroy and recreate all pages on
			// notifyDataSetChanged, so the deleted photo's page is not kept.
			return POSITION_NONE;
		}

		@Override
		public void startUpdate(ViewGroup container) {
		}

		@Override
		public Object instantiateItem(ViewGroup collection, int position) {
			// The image is decoded from its path each time the page is built, and the view itself
			// is returned as the page's key object.
			Bitmap imageBitmap = BitmapFactory.decodeFile(photoFileList.get(position));
			TouchImageView imgView = new TouchImageView(mContext);
			imgView.setImageBitmap( imageBitmap);
			imgView.setOnClickListener( vpgClickListener);
			
			collection.addView( imgView);
			return imgView;
		}

		@Override
		public void destroyItem(ViewGroup collection, int position, Object view) {
			collection.removeView( (TouchImageView)view);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// The key object from instantiateItem is the view, so a page matches its object by
			// identity.
			return arg0 == arg1;
		}

		@Override
		public void finishUpdate(ViewGroup container) {
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			// Returning null saves no pager state, so restoreState has nothing to restore.
			return null;
		}
	}
}
