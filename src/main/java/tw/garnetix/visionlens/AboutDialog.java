/*
 * Shows a styled dialog with the version name inserted into a string pattern and a fixed designer
 * text. Of its three buttons, two open a URL from string resources with ACTION_VIEW, and one
 * closes the dialog.
 */
package tw.garnetix.visionlens;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Shows the app's version and designer, with links to the web site and the Facebook page.
 */
public class AboutDialog extends Dialog implements View.OnClickListener {

	public AboutDialog(Context context) {
		super(context, R.style.AboutDialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_about);

		Context context = getContext();
		String versionName = Util.getApplicationVersionName(context);
		TextView labVersion = (TextView) findViewById(R.id.labVersion);
		// The version comes from Util and fills txt_version_pattern's placeholder.
		labVersion.setText(context.getString(R.string.txt_version_pattern, versionName));
		TextView labDesigned = (TextView) findViewById(R.id.labDesigned);
		labDesigned.setText(R.string.txt_designer);

		((FeedbackImageButton) findViewById(R.id.btnMore3d)).setOnClickListener(this);
		((FeedbackImageButton) findViewById(R.id.btnGoFB)).setOnClickListener(this);
		((FeedbackImageButton) findViewById(R.id.btnOk)).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btnMore3d:
				openLink(R.string.txt_website);
				break;
			case R.id.btnGoFB:
				openLink(R.string.txt_fbsite);
				break;
			case R.id.btnOk:
				dismiss();
				break;
		}
	}

	private void openLink(int urlRes) {
		Context context = getContext();
		// The links live in string resources, so changing them needs no code change.
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(urlRes))));
	}
}
