/*
 * Each time the dialog is created, it parses the how-to XML file into two video ids and copies its
 * manual version into shared preferences. Each how-to button is enabled only when its id is
 * non-empty, and a click starts YouTubeActivity with that id. The third button closes the dialog
 * and runs the activity's own scan click.
 */
package tw.garnetix.visionlens;

import java.io.File;
import java.util.HashMap;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import tw.garnetix.visionlens.xmlparser.XMLParser;
import tw.garnetix.visionlens.youtube.YouTubeActivity;

/**
 * Offers the how-to videos named in the how-to file that VisionLensActivity saves at start
 * (manualversion, howToPlay, howToEdit), and a shortcut to the scan.
 */
public class InfoDialog extends Dialog implements View.OnClickListener {

	private VisionLensActivity activity;
	private String howToPlay = null;
	private String howToEdit = null;

	public InfoDialog(VisionLensActivity activity) {
		super(activity, R.style.AboutDialog);
		this.activity = activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_info);

		File infoFile = Util.getHowToInfoFile(activity);
		// Without the file both ids stay null, so both how-to buttons are disabled.
		if (infoFile.exists()) {
			try {
				HashMap<String, Object> info = new XMLParser().parse(infoFile);
				// A non-string value throws ClassCastException, which the catch below handles.
				howToPlay = (String) info.get("howToPlay");
				howToEdit = (String) info.get("howToEdit");
				// The stored version goes back to the server with the next manual request.
				String manualVersion = (String) info.get("manualversion");
				if (manualVersion != null) {
					activity.getSharedPreferences("VISIONLENS", Context.MODE_PRIVATE).edit()
							.putString("manualversion", manualVersion).commit();
				}
			} catch (Exception e) {
				// A failure is only logged; any id read before it is kept.
				Debug.log("InfoDialog: unreadable how-to file " + e);
			}
		}

		FeedbackImageButton btnHowToPlay = (FeedbackImageButton) findViewById(R.id.btnHowToPlay);
		btnHowToPlay.setOnClickListener(this);
		// An empty id also disables the button, and FeedbackImageButton shows it greyed.
		btnHowToPlay.setEnabled(howToPlay != null && howToPlay.length() > 0);
		FeedbackImageButton btnHowToEdit = (FeedbackImageButton) findViewById(R.id.btnHowToEdit);
		btnHowToEdit.setOnClickListener(this);
		btnHowToEdit.setEnabled(howToEdit != null && howToEdit.length() > 0);
		((FeedbackImageButton) findViewById(R.id.btnPlayNow)).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btnHowToPlay:
				playVideo(howToPlay);
				break;
			case R.id.btnHowToEdit:
				playVideo(howToEdit);
				break;
			case R.id.btnPlayNow:
				// The dialog is dismissed before the scan starts.
				dismiss();
				// The same path as the main screen's Scan button.
				activity.onClick(activity.findViewById(R.id.btnScan));
				break;
		}
	}

	private void playVideo(String videoId) {
		Intent intent = new Intent(activity, YouTubeActivity.class);
		// Buttons with no id are disabled, so this is reached only with a non-empty id.
		intent.putExtra("videoId", videoId);
		activity.startActivity(intent);
	}
}
