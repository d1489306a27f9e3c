/*
 * Lets the user pick a photo from the camera or gallery, shows it in a FaceChangerImageView, and
 * walks the user through paint, clip and save steps in that order by enabling one button after
 * another. The clipped result is written as a PNG into the customize folder under the name passed
 * in the launching intent, and RESULT_OK is then returned. Five one-time hint overlays guide the
 * steps. At most one hint is attached at a time, tracked by viewHint. The highest hint index shown
 * is kept in indexHintShowed and written to SharedPreferences on the next button click or hint-2
 * touch, so a hint whose step gets no further interaction appears again next time.
 */
package tw.garnetix.visionlens.customize;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import tw.garnetix.visionlens.FeedbackImageButton;
import tw.garnetix.visionlens.R;
import tw.garnetix.visionlens.Util;

public class FaceChangerActivity extends Activity implements OnClickListener {
   
	/**
	 * Set to this in onCreate; the inner listeners use it as the Context and to call
	 * startActivityForResult.
	 */
	private FaceChangerActivity instance;
	private FeedbackImageButton btnPaint;
	private FeedbackImageButton btnClip;
	private FeedbackImageButton btnSave;
	private RelativeLayout layChangeFace;
	/**
	 * Null until the first successful photo result and replaced on every new one; the paint, clip
	 * and save branches call it directly, so they assume a photo has been loaded.
	 */
	private FaceChangerImageView fcImgView;
	
	private SharedPreferences settingPref;
	
	/**
	 * The single hint overlay currently attached to layChangeFace, or null; each new hint removes
	 * the previous one first.
	 */
	private View viewHint = null;
	
	/**
	 * Name of the PNG written on save, read from the "fileName" extra; the launching intent must
	 * carry extras or getExtras() returns null here.
	 */
	private String fileName = null;
	
	/**
	 * Request codes that tell onActivityResult whether the photo came from the camera or the
	 * gallery.
	 */
	private final int REQUEST_PHOTO_FROM_CAMERA = 100;
	private final int REQUEST_PHOTO_FROM_GALLERY = 101;
	
	/**
	 * 目前 hint 顯示 index, 將儲存至 SharedPreference <br/>
	 * -1: 初始狀態 <br/>
	 * 1:  顯示 hint 1, 提示選取照相或圖片 <br/>
	 * 2:  顯示 hint 2, 提示調整人臉邊框 <br/>
	 * 3:  顯示 hint 3, 提示畫筆使用方式 <br/>
	 * 4:  顯示 hint 4, 提示畫筆粗細 <br/>
	 * 5:  顯示 hint 5, 提示執行裁切 <br/>
	 */
	private int indexHintShowed = -1;
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        this.instance = this;
  
        this.settingPref = this.getSharedPreferences("VISIONLENS",MODE_PRIVATE);
        // Returns -1 when nothing has been stored yet, which makes initUI show hint 1.
        this.indexHintShowed = this.settingPref.getInt("CHANGE_FACE_HINT_INDEX", -1);

        this.initUI();
        
        fileName = this.getIntent().getExtras().getString("fileName");
    }
	
	
	private void initUI() {
		setContentView(R.layout.activity_face_changer);
		
		this.btnPaint = (FeedbackImageButton) this.findViewById(R.id.btnPaint);
		this.btnPaint.setOnClickListener(this);
		
		this.btnClip = (FeedbackImageButton) this.findViewById(R.id.btnClip);
		this.btnClip.setOnClickListener(this);
		
		this.btnSave = (FeedbackImageButton) this.findViewById(R.id.btnSave);
		this.btnSave.setOnClickListener(this);
		
		FeedbackImageButton btnAdd = (FeedbackImageButton) this.findViewById(R.id.btnAdd);
		btnAdd.setOnClickListener(this);
		
		this.layChangeFace = (RelativeLayout) this.findViewById(R.id.layoutChangeFaceImage);
	
		// 依據歷史使用記錄與目前情況顯示 hint
		// 狀態初始, 顯示 hint 1, 提示選取照相或圖片
		if (this.indexHintShowed < 1) {
			// Hint 1 is pinned to the right edge of the photo area, 10 px in; the new index 1
			// lives only in memory until updateHintPreference runs on the next click.
			LayoutInflater inflater = (LayoutInflater) FaceChangerActivity.this.
					getSystemService(LAYOUT_INFLATER_SERVICE);
			
			this.viewHint = inflater.inflate(R.layout.view_change_face_hint_01, null);
			
			int hintWidth = (int) this.getResources().getDimension(R.dimen.change_face_hint_width);
			
			LayoutParams params = new LayoutParams(hintWidth, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.rightMargin = 10;
            
			this.layChangeFace.addView(this.viewHint, params);
					
			this.indexHintShowed = 1;
		}
	}
	
	
	@Override
	public void onClick(View view) {
		
		AlertDialog.Builder menuDialogBuilder;
		
		String[] menuItems;
		
		switch (view.getId()) {
		
		// 新增照片
		case R.id.btnAdd:
			// Each click first stores the index the previous step reached, before this step may
			// raise it; with hint 1 showing, tapping Add stores 1.
			this.updateHintPreference();
			
			this.removeRecentlyHintViewIfShowing();
			
			menuItems = getResources().getStringArray(R.array.add_photo_from_menu);
			
			menuDialogBuilder = new AlertDialog.Builder(this);
			
			// Item positions map to MenuItemClickListener's constants, 0 for camera and 1 for
			// gallery, so the string array order must match.
			menuDialogBuilder.setItems(menuItems, new MenuItemClickListener());
			
			menuDialogBuilder.setTitle(this.getString(R.string.menu_change_face_title));
			
			AlertDialog menuDialog = menuDialogBuilder.create();
			
			menuDialog.show();
			
			break;
			
		case R.id.btnPaint:
			this.updateHintPreference();
			
			// Paint disables itself and enables Clip, and Clip in turn enables Save, keeping the
			// order paint, clip, save.
			this.btnPaint.setEnabled(false);
			this.btnClip.setEnabled(true);
			// 畫筆模式
			this.fcImgView.setMode(FaceChangerImageView.MODE_PAINT);
			
			// Hint 4 is shown only once, centred along the bottom of the photo area.
			if (this.indexHintShowed < 4) {
				this.removeRecentlyHintViewIfShowing();
								
				LayoutInflater inflater = (LayoutInflater) FaceChangerActivity.this.
						getSystemService(LAYOUT_INFLATER_SERVICE);
				
				this.viewHint = inflater.inflate(R.layout.view_change_face_hint_04, null);
				
				int hintWidth = (int) this.getResources().getDimension(R.dimen.change_face_hint_width);
				
				LayoutParams params = new LayoutParams(hintWidth, LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				
				this.layChangeFace.addView(this.viewHint, params);
				
				this.indexHintShowed = 4;				
			}
						
			break;
			
		case R.id.btnClip:
			this.updateHintPreference();
			
			this.btnClip.setEnabled(false);
			this.btnSave.setEnabled(true);
			// 裁切模式
			this.fcImgView.setMode(FaceChangerImageView.MODE_CLIP);
			
			if (this.indexHintShowed < 5) {
				this.removeRecentlyHintViewIfShowing();
				
				// The left edge of the process layout becomes the right margin; if it is at 200
				// px, hint 5 sits 200 px in from the right edge.
				View viewStartAction = (View) this.findViewById(R.id.layoutChangeFaceProcess);
				int offsetX = viewStartAction.getLeft();
				
				LayoutInflater inflater = (LayoutInflater) FaceChangerActivity.this.
						getSystemService(LAYOUT_INFLATER_SERVICE);
				
				this.viewHint = inflater.inflate(R.layout.view_change_face_hint_05, null);
				
				int hintWidth = (int) this.getResources().getDimension(R.dimen.change_face_hint_width);
				
				LayoutParams params = new LayoutParams(hintWidth, LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				params.rightMargin = offsetX;
				
				this.layChangeFace.addView(this.viewHint, params);
				
				this.indexHintShowed = 5;
			}
					
			break;
			
		case R.id.btnSave:
			this.updateHintPreference();
			
			FileOutputStream fos = null;
			boolean isSuccess = false;
			Bitmap bitmap = this.fcImgView.getClippedBitmap();
			// Nothing is saved when the outline or the photo has no area in the view.
			if (bitmap == null)
				break;

			try {
				// On FileNotFoundException isSuccess stays false, so the activity stays open with
				// no message.
				fos = new FileOutputStream(Util.getFile(Util.FOLDER_CUSTOMIZE, this.fileName));
				
				// PNG is lossless, so the quality argument of 100 has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				isSuccess = true;
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				// The clipped bitmap is recycled whether or not the write succeeded, so it must
				// not be used after this block.
				if (bitmap != null) {
					bitmap.recycle();
					bitmap = null;
				}
			}
			
			if (isSuccess) {
				Toast.makeText(this, this.getString(R.string.toast_face_image_saved), 
						Toast.LENGTH_SHORT).show();
				
				// The launching intent is handed back as the result data, so the caller gets its
				// own extras, including fileName.
				this.setResult(Activity.RESULT_OK, this.getIntent());
				
				this.finish();
			}
			
			break;
		}
		
	}
	
	
	/**
	 * commit() writes synchronously, so the stored index is on disk before the click continues.
	 */
	private void updateHintPreference() {
		this.settingPref.edit()
			.putInt("CHANGE_FACE_HINT_INDEX", this.indexHintShowed)
			.commit();		
	}
	
	
	/**
	 * Removes the hint from whatever parent holds it and clears the field, so repeated calls do
	 * nothing.
	 */
	private void removeRecentlyHintViewIfShowing() {
		if (this.viewHint != null) {
			ViewGroup parent = (ViewGroup) this.viewHint.getParent();
			parent.removeView(this.viewHint);
			this.viewHint = null;
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// A cancelled camera or gallery leaves the current photo and step state untouched.
		if (resultCode != RESULT_OK)
			return;

		// The old view is detached and released before a new one replaces it, so only one image
		// view is ever in the layout.
		if (this.fcImgView != null) {
			this.layChangeFace.removeView(this.fcImgView);
			
			this.fcImgView.release();
			this.fcImgView = null;
		}
		
		this.fcImgView = new FaceChangerImageView(this.instance);
		this.fcImgView.setDrawingCacheEnabled(true);
		this.fcImgView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
		this.fcImgView.setOnTouchListener(new FaceChangerImageTouchListener());
		

		// 取得選取的照片
		switch (requestCode) {
		case REQUEST_PHOTO_FROM_CAMERA:
            // Same temp path the menu listener passed to the camera as EXTRA_OUTPUT, where the
            // captured image was written.
            File tmpPhotoFile = Util.getFile(Util.FOLDER_UPDATE_TEMP, "photo.jpg");
            // The current size of the photo area is passed so the image can be fitted to it.
            this.fcImgView.setImagePath(tmpPhotoFile.getPath(), 
					this.layChangeFace.getWidth(), this.layChangeFace.getHeight());
			break;
			
		case REQUEST_PHOTO_FROM_GALLERY:
			// The gallery returns a content Uri, which Util turns into a file path.
			String photoPath = Util.getFilePathByUri(this.instance, data.getData());
			this.fcImgView.setImagePath(photoPath, 
					this.layChangeFace.getWidth(), this.layChangeFace.getHeight());
			break;
		}		
		
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		this.layChangeFace.addView(this.fcImgView, rlp);

		// A new photo restarts the steps: only Paint is enabled.
		this.btnPaint.setEnabled(true);
		this.btnClip.setEnabled(false);
		this.btnSave.setEnabled(false);
		
		// 尚未顯示過 hint 2, 顯示 hint 2
		if (this.indexHintShowed < 2) {
			this.removeRecentlyHintViewIfShowing();
			
			// Hint 2 is placed below and right of the adjust button; a point at (100, 50) gives
			// leftMargin 120 and topMargin 80.
			PointF pointAdjustBtn = this.fcImgView.getAdjustBtnPoint();
			
			LayoutInflater inflater = (LayoutInflater) FaceChangerActivity.this.
					getSystemService(LAYOUT_INFLATER_SERVICE);
			
			this.viewHint = inflater.inflate(R.layout.view_change_face_hint_02, null);
			
			int hintWidth = (int) this.getResources().getDimension(R.dimen.change_face_hint_width);
			
			LayoutParams params = new LayoutParams(hintWidth, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.topMargin = (int) pointAdjustBtn.y + 30;
            params.leftMargin = (int) pointAdjustBtn.x + 20;

			this.layChangeFace.addView(this.viewHint, params);
					
			this.indexHintShowed = 2;
		}
		
	}
	
	
	private class FaceChangerImageTouchListener implements OnTouchListener {

		/**
		 * A move or up event while hint 2 is showing, recognized by its root id layoutHint02,
		 * removes it and stores index 2.
		 */
		@Override
		public boolean onTouch(View v, MotionEvent motionEvent) {
			
			// 若觸控動作不是解除(表示正在調整拉霸)
			// 或是手指已經離開螢幕
			if (motionEvent.getAction() == MotionEvent.ACTION_MOVE
					|| motionEvent.getAction() == MotionEvent.ACTION_UP) {
				
				// 若目前顯示 hint 2 : 提示調整人臉邊框
				if (FaceChangerActivity.this.viewHint != null &&
						FaceChangerActivity.this.viewHint.getId() == R.id.layoutHint02) {
					// 將 hint 2 移除
					FaceChangerActivity.this.removeRecentlyHintViewIfShowing();
					
					// 更新狀態
					FaceChangerActivity.this.updateHintPreference();
				}
			}
			
			// Lifting the finger shows hint 3 once, at the bottom left of the photo area.
			switch (motionEvent.getAction()) {
			
			case MotionEvent.ACTION_UP:
				// 若目前狀態小於 3 (尚未顯示過 hint 3)
				// 則顯示 hint 3 : 提示畫筆使用方式
				if (FaceChangerActivity.this.indexHintShowed < 3) {
					FaceChangerActivity.this.removeRecentlyHintViewIfShowing();
					View viewStartAction = (View) FaceChangerActivity.this.
							findViewById(R.id.layoutChangeFaceProcess);
					// The left edge of the process layout is used as the hint's left margin.
					int offsetX = viewStartAction.getLeft();

					
					LayoutInflater inflater = (LayoutInflater) FaceChangerActivity.this.instance.
							getSystemService(LAYOUT_INFLATER_SERVICE);
					
					FaceChangerActivity.this.viewHint = inflater.
							inflate(R.layout.view_change_face_hint_03, null);
					
					int hintWidth = (int) FaceChangerActivity.this.getResources().
							getDimension(R.dimen.change_face_hint_width);
					
					LayoutParams params = new LayoutParams(hintWidth, LayoutParams.WRAP_CONTENT);
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					params.leftMargin = offsetX;
					
					FaceChangerActivity.this.layChangeFace.addView(FaceChangerActivity.this.viewHint, params);
							
					FaceChangerActivity.this.indexHintShowed = 3;
				}
				break;
			}
			
			// Returning true marks every event consumed, so the view's own onTouchEvent is not
			// invoked for it.
			return true;
		}
		
	}
	
	
	/**
	 * 人臉置換相片來源選項監聽器
	 */
	private class MenuItemClickListener implements DialogInterface.OnClickListener {

		/**
		 * Positions of the two items in the add-photo menu array.
		 */
		final int PHOTO_FROM_CAMERA = 0;
		final int PHOTO_FROM_GALLERY = 1;
		
		@Override
		public void onClick(DialogInterface dialog, int witch) {
			switch (witch) {
			case PHOTO_FROM_CAMERA:
	            // A leftover photo.jpg from an earlier capture is deleted so the result can only
	            // come from this capture.
	            File tmpPhotoFile = Util.getFile(Util.FOLDER_UPDATE_TEMP, "photo.jpg");

				if (tmpPhotoFile.exists())
					tmpPhotoFile.delete();
				
				// 儲存至暫存位置
	            Uri tmpPhotoUri = Uri.fromFile(tmpPhotoFile); 
	            
	            // With EXTRA_OUTPUT set, the camera writes the full image to the temp file;
	            // onActivityResult reads it from there rather than from the returned intent.
	            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	            
	            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, tmpPhotoUri);
	            
				FaceChangerActivity.this.instance.startActivityForResult(cameraIntent, REQUEST_PHOTO_FROM_CAMERA);
				
				break;
				
			case PHOTO_FROM_GALLERY:
	            // Asks any app that can supply image content; the returned Uri is resolved in
	            // onActivityResult.
	            Intent galeryIntent = new Intent();
	            galeryIntent.setType("image/*");
	            galeryIntent.setAction(Intent.ACTION_GET_CONTENT);
	            
	            FaceChangerActivity.this.instance.startActivityForResult(galeryIntent , REQUEST_PHOTO_FROM_GALLERY);
				
				break;
			}
		}
		
	}
	
}
