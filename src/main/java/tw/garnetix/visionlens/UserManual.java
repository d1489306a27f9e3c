/*
 * Shows a transparent screen whose layout and optional background image come from the launching
 * intent's extras. Either button finishes with RESULT_OK and a boolean "Manual_Result": true for
 * btnOK, false for btnNoAgain.
 */
package tw.garnetix.visionlens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

public class UserManual extends Activity implements View.OnClickListener {
	public static final String BUNDLE_CONTENT_SOURCE = "contentSource";
	public static final String BUNDLE_IMAGE_SOURCE = "imageSource";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.Transparent);
		Bundle data = getIntent().getExtras();
		if (data != null) {
			// A missing content extra reads as 0 and means no layout; a missing image extra reads
			// as -1 and leaves the image view as the layout defines it.
			int contentSourceId = data.getInt(BUNDLE_CONTENT_SOURCE);
			int imgSourceId = data.getInt(BUNDLE_IMAGE_SOURCE,-1);
			if (contentSourceId != 0) {
				setContentView(contentSourceId);
				if (imgSourceId != -1) {
					ImageView imgBg = (ImageView) findViewById(R.id.imageManual);
					imgBg.setImageBitmap(Util.getRescourceBitmap(getResources(), imgSourceId));
					imgBg.refreshDrawableState();
				}
			}
		}

		// Without a content layout there is nothing to show or answer.
		if (findViewById(R.id.btnOK) == null) {
			finish();
			return;
		}
		Button btnNoAgain = (Button) findViewById(R.id.btnNoAgain);
		btnNoAgain.setOnClickListener(this);
		Button btnOK = (Button) findViewById(R.id.btnOK);
		btnOK.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Bundle bundle = new Bundle();
		Intent intent = new Intent();
		// Both buttons report RESULT_OK, so the caller tells them apart only through the
		// "Manual_Result" value. Leaving by Back sends no result of this kind.
		switch (v.getId()) {
		case R.id.btnNoAgain:
			bundle.putBoolean("Manual_Result", false);
			intent.putExtras(bundle);
			setResult(RESULT_OK, intent);
			finish();
			break;
		case R.id.btnOK:
			bundle.putBoolean("Manual_Result", true);
			intent.putExtras(bundle);
			setResult(RESULT_OK, intent);
			finish();
			break;

		default:
			break;
		}
	}
}
