/*
 * Lists ad items under a "recently" tab and a "top 10" tab, each filled by a background
 * LoadingThread that posts an act code and the device locale. A thread caches the returned JSON
 * array in a per-tab file and falls back to that file when offline. It turns the entries into
 * World3dCellObject lists and passes them to loadingHandler on the main thread, which swaps them
 * into the shared World3dListAdapter. Banner images are then fetched one by one, with a refresh
 * after each. Tapping a row opens a DetailPopup; a card pick ends the activity with the card id as
 * its result.
 */
package tw.garnetix.visionlens.world3d;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.garnetix.visionlens.R;
import tw.garnetix.visionlens.TabButtonGroup;
import tw.garnetix.visionlens.TabButtonObject;
import tw.garnetix.visionlens.Util;

public class World3dActivity extends Activity implements TabButtonGroup.OnTabChangedListener,
														 AdapterView.OnItemClickListener,
														 DetailPopup.OnCardPickListener {
	private ArrayList<World3dCellObject> top10List = null;
	private ArrayList<World3dCellObject> recentlyList = null;
	private LoadingThread top10Thread;
	private LoadingThread recentlyThread;
	private World3dListAdapter w3Adapter;
	private ProgressBar pgbLoading;
	private DetailPopup detailPopup;

	/**
	 * Keys read from each JSON ad entry in downloadBanner.
	 */
	public String CARD_ID = "CardID";
	public String AD_PIC_LINK = "adPicLink";
	public String AD_MESSAGE = "adMessage";
	public String AD_LINK = "adLink";
	public String AD_LOOKS_GOOD = "adLooksGood";
	public String GPS = "gps";
	/**
	 * The cache file wraps the ad array under "data", next to a version tag.
	 */
	private final String KEY_VERSION = "version";
	private final String KEY_DATA = "data";
	private final String VALUE_VERSION = "1";
	
	
	@SuppressWarnings("unchecked")
	Handler loadingHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.obj!=null) {
				ArrayList<World3dCellObject> cellObj = (ArrayList<World3dCellObject>)msg.obj;
				switch (msg.what) {
				case R.id.tab_top10:
					w3Adapter.setTop10List(cellObj);
					w3Adapter.setListType(R.id.tab_top10);
					break;
				case R.id.tab_recently:
					w3Adapter.setRecentlyList(cellObj);
					w3Adapter.setListType(R.id.tab_recently);
					break;
				}
				
				// The spinner is hidden only when a list arrives; empty messages leave it visible.
				pgbLoading.setVisibility(LinearLayout.INVISIBLE);
			}
			w3Adapter.notifyDataSetChanged();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		top10List = new ArrayList<World3dCellObject>();
		recentlyList = new ArrayList<World3dCellObject>();
		
		// initUI must run before any thread starts, because the handler uses w3Adapter and
		// pgbLoading.
		initUI();
		// Only the recently tab loads at start; top 10 loads when the user switches to it.
		recentlyThread = new LoadingThread(R.id.tab_recently, 
										   "http://ads.example/getAdWorld.php", 
										   getNameValuePare("RECT"));
		recentlyThread.start();

	}
	
	@Override
	protected void onDestroy() {
		// Dismissing a popup that is still showing keeps the dialog from outliving the activity
		// window.
		if (detailPopup!=null) {
			if (detailPopup.isShowing()) {
				detailPopup.dismiss();
			}
			detailPopup = null;
		}
		super.onDestroy();
	}
	
	private void initUI() {
		setContentView(R.layout.activity_world_3d);

	    w3Adapter = new World3dListAdapter(this);
	    w3Adapter.setTop10List(top10List);
	    w3Adapter.setRecentlyList(recentlyList);
	    // The adapter starts on the empty top 10 list; the first recently result switches it over
	    // through loadingHandler.
	    w3Adapter.setListType(R.id.tab_top10);
		
		ListView listViewWorld3d = (ListView)findViewById(R.id.listViewWorld3d);
		listViewWorld3d.setDivider(null);
		listViewWorld3d.setAdapter(w3Adapter);
		listViewWorld3d.setOnItemClickListener(this);
		
		TabButtonGroup tabGroup = new TabButtonGroup(this);
		tabGroup.setOnTabChangedListener(this);
		
		TabButtonObject objRecently = new TabButtonObject();
		objRecently.id = R.id.tab_recently;
		objRecently.text = getString(R.string.tab_recently);
		objRecently.tabIconId = R.drawable.tab_recently_on;
		objRecently.untabIconId = R.drawable.tab_recently;
		tabGroup.addTab(objRecently);
		TabButtonObject objTop10 = new TabButtonObject();
		objTop10.id = R.id.tab_top10;
		objTop10.text = getString(R.string.tab_top_10);
		objTop10.tabIconId = R.drawable.tab_top10_on;
		objTop10.untabIconId = R.drawable.tab_top10;
		tabGroup.addTab(objTop10);
		
		LinearLayout layOption = (LinearLayout)findViewById(R.id.layoutOption);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		layOption.addView(tabGroup, params);
		
		pgbLoading = (ProgressBar)findViewById(R.id.pgbLoading);
	}

	@Override
	public void onResume() {
		super.onResume();
		// These calls pass lifecycle events on to the popup's WebView. detailPopup is non-null
		// only while a popup exists, because the dismiss listener clears it.
		if (detailPopup!=null) {
			detailPopup.onResume();
		}
		
		RelativeLayout layNonNetwork = (RelativeLayout)findViewById(R.id.layoutNonNetwork);
		// The overlay reflects the network state at resume time only.
		if (Util.isNetworkAvailable(this, false)) {
			layNonNetwork.setVisibility(LinearLayout.INVISIBLE);
		}
		else {
			layNonNetwork.setVisibility(LinearLayout.VISIBLE);
		}
	}
	
	@Override
	public void onPause() {
		if (detailPopup!=null) {
			detailPopup.onPause();
		}
		super.onPause();
	}
	
	@Override
	public void onTabChanged(View view) {
		switch (view.getId()) {
		case R.id.tab_top10:
			w3Adapter.setListType(R.id.tab_top10);
			// Cancels the other tab's running load so its result is not delivered, then starts
			// this tab's load unless one is still running. Each switch reloads from the network
			// once the earlier thread has ended.
			if (recentlyThread!=null && recentlyThread.isAlive()) {
				recentlyThread.cancel();
				recentlyThread = null;
			}
			if (top10Thread==null || !top10Thread.isAlive()) {
				top10Thread = new LoadingThread(R.id.tab_top10, 
												"http://ads.example/getAdWorld.php", 
												getNameValuePare("TOP10"));
				top10Thread.start();
			}
			break;
		case R.id.tab_recently:
			w3Adapter.setListType(R.id.tab_recently);
			if (top10Thread!=null && top10Thread.isAlive()) {
				top10Thread.cancel();
				top10Thread = null;
			}
			if (recentlyThread==null || !recentlyThread.isAlive()) {
				recentlyThread = new LoadingThread(R.id.tab_recently, 
												   "http://ads.example/getAdWorld.php",
												   getNameValuePare("RECT"));
				recentlyThread.start();
			}
			break;
		}
		// The spinner shows on every switch, even when no new thread was started.
		pgbLoading.setVisibility(LinearLayout.VISIBLE);
		w3Adapter.notifyDataSetChanged();
	}
	
	private class LoadingThread extends Thread {
		/**
		 * The tab id, which is also the handler message code and selects the cache file.
		 */
		private int type = -1;
		private File cacheFile = null;
		/**
		 * objMutex guards isCancelled between cancel on the UI thread and the worker's checks.
		 */
		private Object objMutex = new Object();
		private boolean isCancelled = false;
		private String url;
		private List<NameValuePair> params;
		
		public LoadingThread(int type, String url, List<NameValuePair> params) {
			this.type = type;
			this.url = url;
			this.params = params;
			
			String cacheFileName = null;
			switch (type) {
			case R.id.tab_top10:
				cacheFileName = Util.CACHE_DB_TOP10_HISTORY;
				break;
			case R.id.tab_recently:
				cacheFileName = Util.CACHE_DB_RECENTLY_HISTORY;
				break;
			}
			if (cacheFileName!=null) {
				cacheFile = new File(getCacheDir(), cacheFileName); 
			}
		}
		
		@Override
		public void run() {
			// When offline, the cached JSON is shown without downloading banners; with no cache
			// file, an empty message only refreshes the adapter.
			if (!Util.isNetworkAvailable(World3dActivity.this, false)) {
				if (cacheFile.exists()) {
					try {
						JSONObject jsonObj = Util.readDb(cacheFile);
						JSONArray adsArray = jsonObj.getJSONArray("data");
						downloadBanner(adsArray, false);

					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				else {
					loadingHandler.sendEmptyMessage(type);
				}
			}
			else {
				// When online, the params are posted as UTF-8 form data. Only a 200 response body
				// is parsed, cached and shown; any failure is printed and leaves the list
				// unchanged.
				HttpPost httpRequest = new HttpPost(url);
				
			    try {
			    	httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			          HttpClient client = new DefaultHttpClient();
			          HttpResponse httpResponse = client.execute(httpRequest);  
			          String jsonStr = null;
			          if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)  {
			            jsonStr = EntityUtils.toString(httpResponse.getEntity());
			          }
			          if (jsonStr!=null) {
			        	  JSONArray adsArray = new JSONArray(jsonStr);
			        	  JSONObject jsonObj = new JSONObject();
			        	  // The array is stored as {"version":"1","data":[...]}, the layout the
			        	  // offline branch reads back.
			        	  jsonObj.put(KEY_VERSION, VALUE_VERSION);
			        	  jsonObj.put(KEY_DATA, adsArray);

			        	  Util.saveDb(cacheFile, jsonObj);
						 
						  downloadBanner(adsArray, true);
			          }
			    } catch (Exception e) {
				      e.printStackTrace();
			    }
			}
		}
		
		public void downloadBanner(JSONArray adsArray, boolean isOnline) {
			ArrayList<World3dCellObject> cellObjList = new ArrayList<World3dCellObject>();
			// Each entry becomes one cell. Missing keys give null, or 0 for adLooksGood. An entry
			// that fails to parse, such as adLooksGood "12a", is skipped without ending the loop.
			for (int i=0; i<adsArray.length(); i++) {
    			try {
    				JSONObject jsonObj = adsArray.getJSONObject(i);
    				
    				World3dCellObject cellObj = new World3dCellObject();
    				cellObj.cardId   = jsonObj.has(CARD_ID)?jsonObj.getString(CARD_ID):null;
    				cellObj.adPicLink     = jsonObj.has(AD_PIC_LINK)?jsonObj.getString(AD_PIC_LINK):null;
    				cellObj.adMessage = jsonObj.has(AD_MESSAGE)?jsonObj.getString(AD_MESSAGE):null;
    				cellObj.adLink = jsonObj.has(AD_LINK)?jsonObj.getString(AD_LINK):null;
    				cellObj.adLooksGood = jsonObj.has(AD_LOOKS_GOOD)?Integer.parseInt (jsonObj.getString(AD_LOOKS_GOOD)):0;
    				cellObj.gps   = jsonObj.has(GPS)?jsonObj.getString(GPS):null;
    				cellObjList.add(cellObj);
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}catch (Exception e) {
    				e.printStackTrace();
    			}

			}

			// A cancelled thread delivers nothing, so the tab the user left does not overwrite the
			// adapter.
			if (checkCancelled()) return;
    		Message msg = new Message();
    		msg.what = type;
    		msg.obj = cellObjList;
    		loadingHandler.sendMessage(msg);
			
    		// Banners are fetched only after online loads; offline cells keep a null image and
    		// show the placeholder.
    		if (isOnline) {
	    		File cacheDir = getCacheDir();
	    		for (World3dCellObject obj : cellObjList) {
	    			try {
					    // The cache file is named after the URL's last path part, so links that
					    // end in the same name share one file.
					    String fileName = Util.getLastPathComponent(obj.adPicLink);
		    			File file = new File(cacheDir, fileName);
		    			// Any name that would resolve outside the cache directory, such as one
		    			// with parent-directory parts, is skipped.
		    			if (!isInsideDir(cacheDir, file)) continue;
						// An empty file counts as missing, so a download that left only the
						// created file is tried again.
						if (!file.exists() || file.length()==0) {
							file.createNewFile();
							saveFileFromHttp(obj.adPicLink, file);
						}
		    			if (checkCancelled()) return;
						
						Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			    		obj.image = bitmap;
			    		// One empty message per banner refreshes the list as each image arrives.
			    		loadingHandler.sendEmptyMessage(type); 
					} catch (IOException e) {
						e.printStackTrace();
					}
	    			
	    		}
    		}
    		
    		
		}
		
		private boolean isInsideDir(File dir, File file) throws IOException {
			// Adding the separator stops a sibling such as "cache2" from passing the prefix test
			// for "cache".
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		}
		
		public void saveFileFromHttp(String url, File destFile) throws IOException {
		    // Data goes to a ".tmp" file first, and destFile is renamed into place only after the
		    // whole stream was copied without a cancel.
		    File tmpFile = new File(destFile.getAbsolutePath() + ".tmp"); 
		  
		    URL mUrl = new URL(url);
		    HttpURLConnection httpConn = (HttpURLConnection) mUrl.openConnection();
		    // The connect timeout is 60 seconds; no read timeout is set.
		    httpConn.setConnectTimeout(60000);
		    InputStream input = httpConn.getInputStream();
		    FileOutputStream out = new FileOutputStream(tmpFile);

		    try {
			    byte[] buf = new byte[10240];
			    int len;
			    while ((len = input.read(buf)) != -1) {
			    	// Cancellation is checked once per 10 KB chunk.
			    	if (checkCancelled()) break;	
			        out.write(buf, 0, len);
			    }
		    } finally {
			    out.close();
			    input.close();
		    }
		    
		    if (checkCancelled()) return;
		    tmpFile.renameTo(destFile);
		}
		
		public void cancel() {
			synchronized (objMutex) {
				isCancelled = true;
			}
		}
		
		private boolean checkCancelled() {
			synchronized (objMutex) {
				return isCancelled;
			}
		}
	}
	
	public List<NameValuePair> getNameValuePare(String type) {
		// The default locale string, such as "zh_TW", is sent along with the act code ("RECT" or
		// "TOP10").
		String localeSetting = Locale.getDefault().toString();
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("act", type));
		nameValuePairs.add(new BasicNameValuePair("locale", localeSetting));
		return nameValuePairs;
	}
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
		// The item comes from whichever tab list the adapter shows at that moment.
		World3dCellObject obj = (World3dCellObject)w3Adapter.getItem(position);
		detailPopup = new DetailPopup(this, obj);
		detailPopup.setOnCardPickListener(this);
		detailPopup.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// Clearing the field here keeps onPause and onResume from reaching a closed
				// popup's WebView.
				detailPopup = null;	
			}
		});
		detailPopup.createAlert().show();
	}
	
	@Override
	public void onPick(String cardId) {
		// The result matches DetailPopup's save path: a "cardId" extra with RESULT_OK, then
		// finish.
		Intent resIntent = new Intent();    
        resIntent.putExtra("cardId", cardId);    
        setResult(Activity.RESULT_OK, resIntent); 
        finish();
	}
	
}
