/*
 * Edits a title and message for one entry named by intent extras, pre-filling them from
 * TempInfoManager or from the default title. Save stores both back into TempInfoManager and
 * rewrites two HTML files in the customize folder, a 360px-wide pad page and a 260px-wide phone
 * page. A blank message leaves both files deleted. Delete resets the fields and saves that state.
 */
package tw.garnetix.visionlens.customize;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import tw.garnetix.visionlens.R;
import tw.garnetix.visionlens.Util;

public class MessageEditorActivity extends Activity implements View.OnClickListener {

	private String fileName = null;
	private String defaultTitle = "";
	private TextView txtMsg, txtTitle;
	private String iphoneInfoFileName, ipadInfoFileName;
	private TextView labTitleWarning;
	private TempInfoManager infoManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		infoManager = TempInfoManager.getInstance();
		Bundle bundle = getIntent().getExtras();
		// fileName is the TempInfoManager key. The phone and pad names are the two HTML files that
		// saveToFile writes.
		fileName = bundle.getString("fileName");
		defaultTitle = bundle.getString("defaultTitle");
		iphoneInfoFileName = bundle.getString("phoneFileName");
		ipadInfoFileName = bundle.getString("padFileName");
		initUI();
	}

	private void initUI() {
		setContentView(R.layout.activity_message_editor);
		JSONObject infoObj = null;
		if (fileName != null) {
			infoObj = infoManager.getMessageInfo(fileName);
		}

		txtTitle = (TextView)findViewById(R.id.txtTitle);
		txtTitle.setText(defaultTitle);
		txtMsg = (TextView)findViewById(R.id.txtMessage);
		String title = "";
		if (infoObj != null && infoObj.has("title")) {
			try {
				title = infoObj.getString("title");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else {
			title = defaultTitle;
		}
		txtTitle.setText(title);

		String msg = "";
		// A stored message shows only under the key spelled "messsage" as here; otherwise the box
		// starts empty.
		if (infoObj != null && infoObj.has("messsage")) {
			try {
				msg = infoObj.getString("messsage");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else {
			msg = "";
		}
		txtMsg.setText(msg);

		Button btnSave = (Button)findViewById(R.id.btnSave);
		btnSave.setOnClickListener(this);

		Button btnDelete = (Button)findViewById(R.id.btnDelete);
		btnDelete.setOnClickListener(this);

		labTitleWarning = (TextView)findViewById(R.id.labTitleWarning);

		// 依照Focus來顯示Title文字的警告訊息
		TextView txtTitle = (TextView)findViewById(R.id.txtTitle);
		txtTitle.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					labTitleWarning.setVisibility(View.VISIBLE);
				}
				else {
					labTitleWarning.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	/**
	 * Stores the texts in TempInfoManager first, then deletes both files, and writes them again
	 * only if the message has a character other than a space. The pad file is written first, and
	 * the phone file is skipped if that fails. Returns false on either failure, and true for a
	 * blank message.
	 */
	private boolean saveToFile() {
		File informationIphone = Util.getFile(Util.FOLDER_CUSTOMIZE, iphoneInfoFileName);
		File informationIpad = Util.getFile(Util.FOLDER_CUSTOMIZE, ipadInfoFileName);
		TextView txtMessage = (TextView)findViewById(R.id.txtMessage);
		TextView txtTitle = (TextView)findViewById(R.id.txtTitle);
		infoManager.putMessageInfo(fileName, txtTitle.getText().toString(), txtMessage.getText().toString());

		//當內容有文字才建立檔案
		if (informationIphone.exists()) {
			informationIphone.delete();
		}
		if (informationIpad.exists()) {
			informationIpad.delete();
		}
		String content = txtMessage.getText().toString();
		if (content.length() > 0 && content.replaceAll(" ", "").length() > 0) {
			// & is escaped first so that the & of the later entities is not escaped again.
			// Example: "a  b<c" becomes "a&nbsp;&nbsp;b&lt;c".
			content = content.replaceAll("&", "&amp;").replaceAll("<", "&lt;")
					.replaceAll("\n", "<br>").replaceAll(" ", "&nbsp;");
			String htmSourceIpad = "<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">" +
								"    <html><head><meta content=\"text/html; charset=UTF8\" http-equiv=\"content-type\">" +
								"    <title>MoneyGod</title></head>" +
								"<body style=\"width: 360px;\">" +
								"    <big><big>";
			htmSourceIpad += content;
			htmSourceIpad += "    </big></big></body></html>";
			String htmSourceIphone = "<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">" +
					"    <html><head><meta content=\"text/html; charset=UTF8\" http-equiv=\"content-type\">" +
					"    <title>MoneyGod</title></head>" +
					"<body style=\"width: 260px;\">";
			htmSourceIphone += content;
			htmSourceIphone += "    </body></html>";
			if (Util.saveContentToFile(htmSourceIpad, informationIpad)) {
				if (!Util.saveContentToFile(htmSourceIphone, informationIphone)) {
					return false;
				}
			}
			else {
				return false;
			}
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btnSave:
			// 成功才結束
			if (saveToFile()) {
				Toast.makeText(this, getString(R.string.toast_message_saved),
						Toast.LENGTH_SHORT).show();
				finish();
			}
			else {
				Toast.makeText(this, getString(R.string.toast_message_failed),
						Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.btnDelete:
			txtTitle.setText(defaultTitle);
			txtMsg.setText("");
			// The result is ignored here, so a failed write shows no toast and the activity stays
			// open.
			saveToFile();
			break;
		}
	}
}
