/*
 * Shows a signed-in user's list of cards loaded from a server, lets the user scan a new QR card,
 * and opens customization for a tapped item. onCreate reads the login email, wires the views, and
 * starts GetUserDataTask, which fetches and parses the user's records, flattens them through
 * transferDBtoTable, attaches an icon bitmap to each item, and installs a UserAccountListAdapter.
 * A scan result goes through onActivityResult into CheckCardIDTask, whose verdict from
 * handleCheckCardID either shows a dialog, logs out as blocked, or reloads the list. The
 * progressDialog field is shared by both tasks: each is shown with a TaskCancelListener and
 * dismissed from a task's onPostExecute.
 */
package tw.garnetix.visionlens.useraccout;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureActivity;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.message.BasicNameValuePair;

import tw.garnetix.visionlens.FeedbackImageButton;
import tw.garnetix.visionlens.R;
import tw.garnetix.visionlens.UserManual;
import tw.garnetix.visionlens.Util;
import tw.garnetix.visionlens.customize.CustomizationActivity;
import tw.garnetix.visionlens.xmlparser.XMLParser;

public class UserAccountActivity extends Activity
        implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Verdicts produced by handleCheckCardID. UNKNOWN survives only when the server answers
     * "denied" and the membership status reply contains none of "warning", "update" or "block";
     * onPostExecute has no case for it, so nothing is shown.
     */
    enum CHECK_CARD_RESULT {
        UNKNOWN,
        WARNING,
        UPDATE,
        BLOCK,
        FINISHED,
        EDITING,
        LEAGAL
    }

    /**
     * These constants serve two roles: keys of each flattened item map, and, with the item index
     * appended, keys into the parsed server map, so "PreviewBG" for item 2 is read from
     * "PreviewBG2".
     */
    public static final String EDITCARD_NUMBER = "ID";
    public static final String EDITCARD_CARDID = "CardID";
    public static final String EDITCARD_TITLE = "productName";
    public static final String EDITCARD_DATE = "modifyDate";
    public static final String EDITCARD_ICONS = "icons";
    public static final String EDITCARD_INFORMATION = "Informations";
    public static final String EDITCARD_PREVIEW_BG = "PreviewBG";
    public static final String EDITCARD_PREVIEW_BG_MASK = "previewBGmask";
    public static final String EDITCARD_PREVIEW_FACE = "PreviewFaceRect";
    /**
     * These four keys are read inside each entry of an item's PreviewFaceRect list, not from the
     * top-level server map.
     */
    public static final String EDITCARD_PREVIEW_X = "PreviewX";
    public static final String EDITCARD_PREVIEW_Y = "PreviewY";
    public static final String EDITCARD_PREVIEW_W = "PreviewW";
    public static final String EDITCARD_PREVIEW_H = "PreviewH";
    public static final String EDITCARD_BG_MUSIC = "bgMusic";
    public static final String EDITCARD_RS = "RS";
    /**
     * Output-only key: it holds the list of PreviewObject built from the PreviewFaceRect entries
     * and never appears in the server data.
     */
    public static final String EDITCARD_PREVIEW_OBJ_LIST = "PreviewObjList";

    /**
     * Keys read inside each entry of an item's contentRect list; transferDBtoTable converts every
     * one of them into a TextEditorObject field.
     */
    public static final String EDITCARD_CONTENT_RECT = "contentRect";
    public static final String EDITCARD_CONTENT_X = "contentX";
    public static final String EDITCARD_CONTENT_Y = "contentY";
    public static final String EDITCARD_CONTENT_W = "contentW";
    public static final String EDITCARD_CONTENT_H = "contentH";
    public static final String EDITCARD_FONT_SIZE = "fontSize";
    public static final String EDITCARD_FONT_SIZE_D4 = "fontSizeD4";
    public static final String EDITCARD_FONT_COLOR = "fontColor";
    public static final String EDITCARD_MAX_LINE = "maxLine";
    public static final String EDITCARD_MAX_LENGTH = "maxLength";
    /**
     * Alignment values are compared case-insensitively, so "Center" and "CENTER" both map to
     * Gravity.CENTER.
     */
    public static final String EDITCARD_ALIGNMENT_CENTER = "center";
    public static final String EDITCARD_ALIGNMENT_LEFT = "left";
    public static final String EDITCARD_ALIGNMENT_RIGHT = "right";
    public static final String EDITCARD_ALIGNMENT = "Alignment";

    /**
     * Holds the decoded Bitmap that GetUserDataTask attaches to each item; onDestroy recycles
     * these.
     */
    public static final String EDITCARD_ICON_IMG = "iconImage";

    /**
     * Carries the tapped list position to CustomizationActivity; onActivityResult reads the same
     * "custIndex" extra back to remove that item.
     */
    public static final String BUNDLE_CUST_LIST_INDEX = "custIndex";

    private UserAccountListAdapter uaListAdapter = null;
    private String loginEmail;
    /**
     * Set to this in onCreate and used as the Context from the inner task and dialog classes.
     */
    private UserAccountActivity instance = null;
    /**
     * Scanned code trimmed to start at "VLTW" on the UI thread before CheckCardIDTask reads it on
     * its background thread.
     */
    private String scanNewCardID;
    /**
     * Shared by both tasks: each start shows a new dialog here, and onPostExecute dismisses it and
     * clears the field.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Static so it outlives this activity instance: set to the tapped item just before
     * CustomizationActivity starts, cleared in onDestroy.
     */
    public static HashMap<String, Object> productData;

    /**
     * Rectangle of one preview area, filled from decimal integer strings in the server data.
     */
    public class PreviewObject {
        public int x;
        public int y;
        public int width;
        public int height;

        public String toString() {
            String description =
                    "x:" + x +
                            ", y:" + y +
                            ", width:" + width +
                            ", height:" + height;
            return description;
        }
    }

    /**
     * Text area with its text limits; minFontSize is filled from "fontSize" and maxFontSize from
     * "fontSizeD4". alignment holds a Gravity constant, and toString lists only these fields, not
     * the inherited rectangle.
     */
    public class TextEditorObject extends PreviewObject {
        public int minFontSize;
        public int maxFontSize;
        public int fontColor;
        public int maxLine;
        public int maxLength;
        public int alignment;

        public TextEditorObject() {
            super();
        }

        @Override
        public String toString() {
            String description =
                    "minFontSize:" + minFontSize +
                            ", maxFontSize:" + maxFontSize +
                            ", fontColor:" + fontColor +
                            ", maxLine:" + maxLine +
                            ", maxLength:" + maxLength +
                            ", alignment:" + alignment;
            return description;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;

        setContentView(R.layout.activity_user_account);

        Intent intent = getIntent();
        // Precondition: the starting intent must carry extras with "email", and initUI also reads
        // "name" from the same extras.
        loginEmail = intent.getExtras().getString("email");

        initUI(instance.getIntent().getExtras());

        // The dialog is cancelable; cancelling it cancels this load through TaskCancelListener and
        // finishes the activity, since no list would appear.
        GetUserDataTask getUserDataTask = new GetUserDataTask();
        getUserDataTask.execute();
        progressDialog = ProgressDialog.show(this, null,
                getString(R.string.server_loading), true, true,
                new TaskCancelListener(getUserDataTask));

        // May start the manual on top of this screen while the load runs underneath.
        initManual();
    }

    /**
     * The flag defaults to true, so the manual appears on first use; request code 100 is handled
     * in onActivityResult, which rewrites the flag from the manual's "Manual_Result" extra.
     */
    public void initManual() {
        SharedPreferences settingsActivity = getSharedPreferences("VISIONLENS", MODE_PRIVATE);
        Boolean showManual = settingsActivity.getBoolean("manual_useraccount", true);
        if (showManual) {
            Bundle bundle = new Bundle();
            bundle.putInt("contentSource",
                    R.layout.activity_useraccount_manual);
            bundle.putInt("imageSource",
                    R.drawable.usermanual_addcardmanual);
            Intent manualIntent =
                    new Intent(UserAccountActivity.this, UserManual.class);
            manualIntent.putExtras(bundle);
            startActivityForResult(manualIntent, 100);
        }
    }

    /**
     * Posts act=read and id=email and parses the XML reply into one flat map. A parse exception is
     * only logged, and the null result reaches transferDBtoTable as "no data".
     */
    private HashMap<String, Object> getUserData(String useremail) {
        ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("act", "read"));
        nameValuePairs.add(new BasicNameValuePair("id", useremail));

        InputStream result = Util.getDataFromHttp("http://www.server.example/read_new.php",
                nameValuePairs);

        XMLParser parser = new XMLParser();
        HashMap<String, Object> map = null;
        try {
            map = parser.parse(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Turns the flat server map, where per-item fields carry an index suffix, into one map per
     * item. Example: NumberOfItem "2" reads ID0, productName0, ... then ID1, productName1, ....
     * Each numeric field must be a decimal integer string, or Integer.valueOf throws out of the
     * calling task.
     */
    public ArrayList<HashMap<String, Object>> transferDBtoTable(HashMap<String, Object> pListTable) {
        ArrayList<HashMap<String, Object>> ListArray = new ArrayList<HashMap<String, Object>>();
        // No data could be read from the server
        if (pListTable == null) {
            return ListArray;
        }
        for (int i = 0; i < Integer.valueOf((String) pListTable.get("NumberOfItem")); i++) {
            HashMap<String, Object> item = new HashMap<String, Object>();
            item.put(EDITCARD_NUMBER, (String) pListTable.get("ID" + i));
            item.put(EDITCARD_TITLE, (String) pListTable.get("productName" + i));
            item.put(EDITCARD_DATE, (String) pListTable.get("modifyDate" + i));

            // Only the last five characters are kept, so "X123456789" is displayed as "NO.56789";
            // a CardID shorter than five characters would throw.
            String shortCardID = (String) pListTable.get("CardID" + i);
            shortCardID = shortCardID.substring(shortCardID.length() - 5);
            item.put(EDITCARD_CARDID, "NO." + shortCardID);

            item.put(EDITCARD_PREVIEW_BG, (String) pListTable.get("PreviewBG" + i));
            // The mask is stored only when present and non-empty, so consumers can test key
            // presence instead of checking for an empty string.
            if (pListTable.containsKey(EDITCARD_PREVIEW_BG_MASK + i)) {
                String previewBgMask = (String)pListTable.get(EDITCARD_PREVIEW_BG_MASK + i);
                if (previewBgMask.length() != 0) {
                    item.put(EDITCARD_PREVIEW_BG_MASK, previewBgMask);
                }
            }
            item.put(EDITCARD_INFORMATION, (String) pListTable.get("Informations" + i));

            // PreviewFaceRect is expected to arrive as a list of maps, one per rectangle; items
            // without it get no PreviewObjList key at all.
            if (pListTable.containsKey(EDITCARD_PREVIEW_FACE + i)) {
                ArrayList<HashMap<String, Object>> previewFaceList =
                        (ArrayList<HashMap<String, Object>>)
                                pListTable.get(EDITCARD_PREVIEW_FACE + i);
                ArrayList<PreviewObject> previewObjList = new ArrayList<PreviewObject>();
                for (HashMap<String, Object> previewFaceData: previewFaceList) {
                    PreviewObject previewObj = new PreviewObject();
                    previewObj.x =
                            Integer.valueOf((String)previewFaceData.get(EDITCARD_PREVIEW_X));
                    previewObj.y =
                            Integer.valueOf((String)previewFaceData.get(EDITCARD_PREVIEW_Y));
                    previewObj.width =
                            Integer.valueOf((String)previewFaceData.get(EDITCARD_PREVIEW_W));
                    previewObj.height =
                            Integer.valueOf((String)previewFaceData.get(EDITCARD_PREVIEW_H));
                    previewObjList.add(previewObj);
                }
                item.put(EDITCARD_PREVIEW_OBJ_LIST, previewObjList);
            }

            item.put(EDITCARD_RS, (String) pListTable.get(EDITCARD_RS + i));
            item.put(EDITCARD_BG_MUSIC, (String) pListTable.get(EDITCARD_BG_MUSIC + i));

            // The icon value is a file name that GetUserDataTask uses both as the local cache file
            // name and as the remote name passed to Util.getFileStream.
            item.put(EDITCARD_ICONS, (String) pListTable.get("icons" + i));

            // As with the preview rectangles, items without contentRect get no text editor list,
            // so consumers must check the key.
            if (pListTable.containsKey("contentRect" + i)) {
                ArrayList<HashMap<String, Object>> contentRectList =
                        (ArrayList<HashMap<String, Object>>)
                                pListTable.get(EDITCARD_CONTENT_RECT + i);
                ArrayList<TextEditorObject> txtEditorObjList = new ArrayList<TextEditorObject>();
                for (HashMap<String, Object> contentRectData: contentRectList) {
                    TextEditorObject txtEditorObj = new TextEditorObject();
                    txtEditorObj.x =
                            Integer.valueOf((String)contentRectData.get(EDITCARD_CONTENT_X));
                    txtEditorObj.y =
                            Integer.valueOf((String)contentRectData.get(EDITCARD_CONTENT_Y));
                    txtEditorObj.width =
                            Integer.valueOf((String)contentRectData.get(EDITCARD_CONTENT_W));
                    txtEditorObj.height =
                            Integer.valueOf((String)contentRectData.get(EDITCARD_CONTENT_H));
                    txtEditorObj.minFontSize =
                            Integer.valueOf((String)contentRectData.get(EDITCARD_FONT_SIZE));
                    txtEditorObj.maxFontSize =
                            Integer.valueOf((String)contentRectData.get(EDITCARD_FONT_SIZE_D4));
                    // Colour is parsed as hexadecimal by Util rather than with Integer.valueOf
                    // like the other fields.
                    txtEditorObj.fontColor =
                            Util.parseHexStringToInt(
                                    (String)contentRectData.get(EDITCARD_FONT_COLOR));
                    txtEditorObj.maxLine =
                            Integer.valueOf((String)contentRectData.get(EDITCARD_MAX_LINE));
                    txtEditorObj.maxLength =
                            Integer.valueOf((String)contentRectData.get(EDITCARD_MAX_LENGTH));
                    // Unrecognized alignment text falls back to LEFT, the same result as "left";
                    // the value must be present, since equalsIgnoreCase is called on it.
                    String alignmentString =
                            (String)contentRectData.get(EDITCARD_ALIGNMENT);
                    if (alignmentString.equalsIgnoreCase(EDITCARD_ALIGNMENT_LEFT)) {
                        txtEditorObj.alignment = Gravity.LEFT;
                    } else if (alignmentString.equalsIgnoreCase(EDITCARD_ALIGNMENT_CENTER)) {
                        txtEditorObj.alignment = Gravity.CENTER;
                    } else if (alignmentString.equalsIgnoreCase(EDITCARD_ALIGNMENT_RIGHT)) {
                        txtEditorObj.alignment = Gravity.RIGHT;
                    } else {
                        txtEditorObj.alignment = Gravity.LEFT;
                    }
                    txtEditorObjList.add(txtEditorObj);
                }
                item.put(EDITCARD_CONTENT_RECT,  txtEditorObjList);
            }

            ListArray.add(item);
        }

        return ListArray;
    }

    /**
     * bundle is the activity's own extras; list clicks land in onItemClick, and both buttons land
     * in onClick.
     */
    public void initUI(Bundle bundle) {
        TextView txtname = (TextView) findViewById(R.id.textUsername);
        txtname.setText(bundle.getString("name"));

        Button btnLogout = (Button) findViewById(R.id.btnLogout);
        btnLogout.setOnClickListener(this);

        FeedbackImageButton btnAddNew = (FeedbackImageButton) findViewById(R.id.btnAddNew);
        btnAddNew.setOnClickListener(this);

        ListView mListView = (ListView) findViewById(R.id.productlist);
        mListView.setOnItemClickListener(this);

        Point scrSize = new Point();
        this.getWindowManager().getDefaultDisplay().getSize(scrSize);
        LinearLayout productlistLayout = (LinearLayout) findViewById(R.id.productlistLayout);
        // The list area height is set in pixels to the screen height less 240; a 1280-pixel-tall
        // display gives 1040.
        productlistLayout.getLayoutParams().height = scrSize.y - 240;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnLogout:
                handleLogout(false);
                break;
            case R.id.btnAddNew:
                // The request_capture resource id doubles as the request code, matching the first
                // case in onActivityResult.
                Intent scanIntent = new Intent(instance, CaptureActivity.class);
                startActivityForResult(scanIntent, R.id.request_capture);
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // productData is set before the activity starts so it is already in place when
        // CustomizationActivity opens; the position travels separately as the extra.
        productData = uaListAdapter.getItem(position);
        Intent detailIntent = new Intent(this, CustomizationActivity.class);
        detailIntent.putExtra(BUNDLE_CUST_LIST_INDEX, position);
        startActivityForResult(detailIntent,
                R.id.request_customization);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Bundle extras = null;

        switch (requestCode) {
            case R.id.request_capture:
                if (resultCode == RESULT_OK) {
                    scanNewCardID = data.getStringExtra("cardId");
                    // A code merely containing the prefix is trimmed to start there, so
                    // "ABCVLTW123" becomes "VLTW123"; codes without it get the unavailable dialog
                    // and no server check.
                    if (scanNewCardID.contains("VLTW")) {
                        if (!scanNewCardID.startsWith("VLTW"))
                            scanNewCardID = scanNewCardID.substring(scanNewCardID.indexOf("VLTW"));
                        CheckCardIDTask checkTask = new CheckCardIDTask();
                        checkTask.execute();
                        // The dialog is stored after execute; CheckCardIDTask dismisses it for
                        // every verdict except LEAGAL, where the reload dismisses it instead.
                        progressDialog = ProgressDialog.show(this, null,
                                getString(R.string.server_loading), true, true,
                                new TaskCancelListener(checkTask));
                    } else {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(instance);
                        dialog.setTitle(R.string.dialog_qr_unavailable_title);
                        dialog.setMessage(R.string.dialog_qr_unavailable_msg);
                        dialog.setPositiveButton(R.string.ok, null);
                        dialog.show();
                    }
                }
                break;

            case R.id.request_customization:
                if (resultCode == RESULT_OK) {
                    // Removes the item whose position CustomizationActivity returned; -1 is passed
                    // when the extra is missing.
                    int listIndex = data.getIntExtra("custIndex", -1);
                    uaListAdapter.removeItem(listIndex);
                }
                break;
            // Result of the manual started by initManual: "Manual_Result" true keeps the manual
            // showing next time, false stops it, and missing extras or a non-OK result leave the
            // flag unchanged.
            case 100:
                if (resultCode == RESULT_OK) {
                    extras = data.getExtras();
                    if (extras != null) {
                        if (extras.getBoolean("Manual_Result", false)) {
                            SharedPreferences settingsActivity =
                                    getSharedPreferences("VISIONLENS", MODE_PRIVATE);
                            SharedPreferences.Editor editor = settingsActivity.edit();
                            editor.putBoolean("manual_useraccount", true);
                            editor.commit();
                        } else {
                            SharedPreferences settingsActivity =
                                    getSharedPreferences("VISIONLENS", MODE_PRIVATE);
                            SharedPreferences.Editor editor = settingsActivity.edit();
                            editor.putBoolean("manual_useraccount", false);
                            editor.commit();
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        productData = null;
        if (uaListAdapter != null) {
            for (int i = 0; i < uaListAdapter.getCount(); i++) {
                Object imgObj = uaListAdapter.getItem(i).get(EDITCARD_ICON_IMG);
                if (imgObj != null) {
                    Bitmap imgIcon = (Bitmap) imgObj;
                    imgIcon.recycle();
                }
            }
        }
    }

    /**
     * Returns RESULT_OK with LOGOUT_TYPE set to the block id or the plain logout id, then closes
     * this screen.
     */
    public void handleLogout(Boolean isBlock) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        if (!isBlock) {
            bundle.putInt("LOGOUT_TYPE", R.id.LOGIN_STATUS_LOGOUT);
        } else {
            bundle.putInt("LOGOUT_TYPE", R.id.LOGIN_STATUS_BLOCK);
        }
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Runs the network read and icon loading off the UI thread and installs the adapter in
     * onPostExecute on the UI thread.
     */
    private class GetUserDataTask extends
            AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>> {

        @Override
        protected ArrayList<HashMap<String, Object>> doInBackground(Void... arg0) {
            HashMap<String, Object> userDataTable = getUserData(loginEmail);
            ArrayList<HashMap<String, Object>> custListData =
                    transferDBtoTable(userDataTable);

            for (HashMap<String, Object> custData : custListData) {
                String iconFileName = (String) custData.get(EDITCARD_ICONS);
                Bitmap custBg = null;
                // Cache first: the icon is decoded from the app's private file of the same name;
                // if that file is missing it is downloaded, decoded and saved there as JPEG, so
                // the next load finds it locally.
                try {
                    InputStream cached = openFileInput(iconFileName);
                    custBg = BitmapFactory.decodeStream(cached);
                    cached.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    try {
                        custBg = BitmapFactory.decodeStream(Util.getFileStream(iconFileName));
                        OutputStream stream = openFileOutput(iconFileName, MODE_PRIVATE);
                        Util.saveImage(custBg, stream, Bitmap.CompressFormat.JPEG);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // custBg stays null when both the cache and the download fail, and that null is
                // stored for the item.
                custData.put(EDITCARD_ICON_IMG, custBg);
            }
            return custListData;
        }

        @Override
        protected void onPostExecute(ArrayList<HashMap<String, Object>> custListData) {
            ListView mListView = (ListView) findViewById(R.id.productlist);
            if (mListView != null) {
                uaListAdapter = new UserAccountListAdapter(
                        instance, custListData);
                mListView.setAdapter(uaListAdapter);
            }
            TextView labEmpty = (TextView) findViewById(R.id.labEmpty);
            if ((custListData != null) && (custListData.size() == 0)) {
                labEmpty.setVisibility(View.VISIBLE);
                mListView.setVisibility(View.INVISIBLE);
            } else {
                labEmpty.setVisibility(View.INVISIBLE);
                mListView.setVisibility(View.VISIBLE);
            }

            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    /**
     * Called from CheckCardIDTask's background thread because a "denied" reply triggers a second
     * HTTP request. Replies are matched by substring in a fixed order, "denied" first, so a reply
     * containing both "denied" and "finished" yields the membership path; a reply matching none of
     * the words is LEAGAL.
     */
    public CHECK_CARD_RESULT handleCheckCardID(String result) {
        CHECK_CARD_RESULT res = CHECK_CARD_RESULT.UNKNOWN;
        String dataFromHttp;
        if (result.contains("denied")) {
            // For a denied card the membership status service is asked with name=email and
            // act=add, and its reply is matched against "warning", "update", then "block".
            ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("name", loginEmail));
            nameValuePairs.add(new BasicNameValuePair("act", "add"));
            dataFromHttp = Util.getDataFromHttp("http://www.server.example/memberStatus.php", nameValuePairs,"UTF-8");
            if (dataFromHttp.contains("warning")) {
                res = CHECK_CARD_RESULT.WARNING;
            } else if (dataFromHttp.contains("update")) {
                res = CHECK_CARD_RESULT.UPDATE;
            } else if (dataFromHttp.contains("block")) {
                res = CHECK_CARD_RESULT.BLOCK;
            }
        } else if (result.contains("finished")) {
            res = CHECK_CARD_RESULT.FINISHED;
        } else if (result.contains("editing")) {
            res = CHECK_CARD_RESULT.EDITING;
        } else {
            res = CHECK_CARD_RESULT.LEAGAL;
        }

        return res;
    }

    /**
     * Posts the trimmed code with the user's email and act=check, then maps the reply to a
     * CHECK_CARD_RESULT.
     */
    private class CheckCardIDTask extends AsyncTask<Void, CHECK_CARD_RESULT, CHECK_CARD_RESULT> {

        @Override
        protected CHECK_CARD_RESULT doInBackground(Void... params) {
            ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("qr", scanNewCardID));
            nameValuePairs.add(new BasicNameValuePair("id", loginEmail));
            nameValuePairs.add(new BasicNameValuePair("act", "check"));
            String result =
                    Util.getDataFromHttp("http://www.server.example/read_new.php", nameValuePairs, "UTF-8");

            return handleCheckCardID(result);
        }

        @Override
        protected void onPostExecute(CHECK_CARD_RESULT result) {

            // The dialog is kept open only for LEAGAL, because the reload started below dismisses
            // it when the refreshed list arrives.
            if (result != CHECK_CARD_RESULT.LEAGAL) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            switch (result) {
                case WARNING: {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(instance);
                    dialog.setTitle(R.string.dialog_qr_unavailable_title);
                    dialog.setMessage(R.string.Access_QR_Warning);
                    dialog.setPositiveButton(R.string.ok, null);
                    dialog.show();
                    break;
                }

                case UPDATE: {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(instance);
                    dialog.setTitle(R.string.dialog_qr_unavailable_title);
                    dialog.setMessage(R.string.Access_QR_Warning_again);
                    dialog.setPositiveButton(R.string.ok, null);
                    dialog.show();
                    break;
                }

                // A blocked member leaves this screen with the block logout type instead of seeing
                // a dialog.
                case BLOCK: {
                    handleLogout(true);
                    break;
                }

                case FINISHED: {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(instance);
                    dialog.setTitle(R.string.dialog_qr_unavailable_title);
                    dialog.setMessage(R.string.dialog_custom_finish_msg);
                    dialog.setPositiveButton(R.string.ok, null);
                    dialog.show();
                    break;
                }

                case EDITING: {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(instance);
                    dialog.setTitle(R.string.dialog_qr_unavailable_title);
                    dialog.setMessage(R.string.dialog_custom_edit_msg);
                    dialog.setPositiveButton(R.string.ok, null);
                    dialog.show();
                    break;
                }

                // The dialog's cancel listener still refers to the finished check task, so
                // cancelling it during this reload does not finish the activity.
                case LEAGAL: {
                    GetUserDataTask getUserDataTask = new GetUserDataTask();
                    getUserDataTask.execute();
                }
                    break;
            }
        }
    }

    /**
     * Bridges a cancelled progress dialog to its task: cancel(true) may interrupt the running
     * request, and only a cancelled GetUserDataTask also finishes the activity. Clearing task
     * afterwards makes a repeated cancel do nothing.
     */
    private class TaskCancelListener implements DialogInterface.OnCancelListener {
        AsyncTask task = null;

        public TaskCancelListener(AsyncTask task) {
            this.task = task;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            if (task != null)
                task.cancel(true);

            if (task instanceof GetUserDataTask)
                finish();

            task = null;
        }
    }
}
