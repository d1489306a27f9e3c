/*
 * Shows a detail screen for the card held in FileDownloader.activePListObj, which every part of
 * this activity reads and which the looks-good toggle also writes. initUI builds the whole screen
 * in one pass: a banner icon, an information page in a WebView, a background image fetched in the
 * background, and buttons whose visibility depends on the card's fields. Button clicks lead to
 * finishing with RESULT_OK, a Facebook post, or an extra link. The Facebook path runs login, then
 * GetFBfeedTask, then publishFeedDialog, with the progress dialog opened at the start and closed
 * along the way.
 */
package tw.garnetix.visionlens.filemanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.qualcomm.QCARSamples.ImageTargets.AdDetailViewAdapter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.apache.http.message.BasicNameValuePair;

import tw.garnetix.visionlens.FeedbackImageButton;
import tw.garnetix.visionlens.R;
import tw.garnetix.visionlens.Util;
import tw.garnetix.visionlens.useraccout.Account;
import tw.garnetix.visionlens.useraccout.AccountFacebook;
import tw.garnetix.visionlens.xmlparser.PListParser;
import tw.garnetix.visionlens.xmlparser.XMLParser;
import tw.garnetix.visionlens.youtube.YouTubeActivity;

public class DetailActivity extends Activity implements View.OnClickListener {
    
    /**
     * Set to this in onCreate, so that listeners and inner tasks can reach the activity without a
     * qualified this.
     */
    private DetailActivity instance;
    
    /**
     * Shown by postFBFeed and cleared only by dismissProgressDialog, which runs either on login
     * failure or once the feed task finishes.
     */
    private ProgressDialog pgbDialog = null;
	
	/**
	 * Created lazily on the first share. onActivityResult also uses it to pass login results back.
	 */
	private AccountFacebook accountFb =	null;
	
	/**
	 * Overlay added by moreInfoLink for http(s) links. When it is non-null, the back key closes it
	 * instead of leaving the activity.
	 */
	private View viewAdDetail;
	private AdDetailViewAdapter adDetailAdapter;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			this.instance = this;
            this.initUI();
			
	}

    @SuppressLint("SetJavaScriptEnabled")
    private void initUI() {
    	setContentView(R.layout.detail);
        
        String[] icons = FileDownloader.activePListObj.icons;
        String[] information = FileDownloader.activePListObj.informations;
        String fbfeed = FileDownloader.activePListObj.fbFeed;
        
        String infoWebURL = "";
        String backgorundWebURL = "";
        
        ImageView icon = (ImageView) findViewById(R.id.boardPic);
        icon.bringToFront();
        
        WindowManager wm = getWindowManager();
        Display display = wm.getDefaultDisplay();
        Point scrSize = new Point();
        display.getSize(scrSize);
        double windowsWidth = (double)scrSize.x;
        double windowsHeight = (double)scrSize.y;
        // The banner keeps a 640:240 aspect ratio scaled to the screen width. For example, a width
        // of 1080 gives 1080/640*240 = 405 pixels.
        int bannerHeight = (int)(windowsWidth/640*240);
        icon.getLayoutParams().height = bannerHeight;
        
        ImageView imgBackground = (ImageView) findViewById(R.id.webBackground);
        // Makes the background at least as tall as the space left under the banner.
        imgBackground.setMinimumHeight((int) windowsHeight - bannerHeight);
        
        // After the loop, iconFile is the first entry containing "B_", or the last entry if none
        // does. It stays null only when icons is empty, which is the case that falls back to
        // icon_done.
        String iconFile = null;
        for (int i = 0; i < icons.length; i++) {
            iconFile = icons[i];
            if(icons[i].contains("B_")) {
                break;
            }
        }
        
        if (iconFile != null) {
        	File imgFile = Util.getFileIfExisted(Util.FOLDER_ICON, iconFile);            
            if (imgFile.exists()) {
                Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                icon.setImageBitmap(myBitmap);
            }
        } else {
            icon.setBackgroundResource(R.drawable.icon_done);
        }
        
        // If several entries start with "IPHONE_", the last one wins.
        for (int i = 0; i < information.length; i++) {
            if(information[i].startsWith("IPHONE_")) {
                infoWebURL = information[i];
                
            } else if (information[i].startsWith("IPAD_")) {
                // IPAD_ entries are ignored
                
            } else if (information[i].startsWith("BACKGROUND")) {
                // A BACKGROUND entry names a local plist in the information folder, and the name
                // is replaced by that plist's "IPHONE5_" value. If the file is missing or parsing
                // throws, the file name itself is kept, so the download check below does not see
                // "http".
                backgorundWebURL = information[i];
                File file = Util.getFile(Util.FOLDER_INFORMATION, backgorundWebURL);
                if (file.exists()) {
                    XMLParser parser = new XMLParser();
                    try {
                        HashMap<String,Object> pListTable = parser.parse(file);
                        backgorundWebURL = (String) pListTable.get("IPHONE5_");
                    } catch (Exception e) {
                    	e.printStackTrace();
                    }
                } else {
                    Log.e("DetailActivity", "there is no BACKGROUND file:[" + file.getAbsolutePath());
                }
            }
        }
        
        WebView webvInfo = (WebView)findViewById(R.id.information);
        if (infoWebURL != null && infoWebURL.length() > 0) {
            WebSettings webSettings = webvInfo.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webvInfo.setWebViewClient(new MyWebViewClient());

            if (Util.isNetworkAvailable(this, false)) {
                File file = Util.getFile(Util.FOLDER_INFORMATION, infoWebURL);
                String htmldoc = "";
				try {
					htmldoc = Util.parseYouTubeHtml(file);
				} catch (IOException e) {
					e.printStackTrace();
				}
                
                webvInfo.loadDataWithBaseURL("http://www.vendor.example", htmldoc, "text/html", "UTF-8", null);
            } else {
                String urlPath = "file://" + Util.getFile(Util.FOLDER_INFORMATION, infoWebURL).getAbsolutePath();
                webvInfo.loadUrl(urlPath);
                                
            }
            
            // A background colour of 0 is fully transparent, so the infoBackground image shows
            // through the page.
            webvInfo.setBackgroundColor(0);
            webvInfo.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
            
        } else {
            // With no IPHONE_ entry, both the page and its backing image are hidden.
            webvInfo.setVisibility(View.INVISIBLE);
            ImageView imgBgInfo = (ImageView) findViewById(R.id.infoBackground);
            imgBgInfo.setVisibility(View.INVISIBLE);
        }
        
        // The remote background is fetched only online and only for values that look like URLs.
        // DownloadImageTask hides the progress bar again when it finishes.
        if (Util.isNetworkAvailable(this, false) && backgorundWebURL.contains("http")) {
            new DownloadImageTask((ImageView) findViewById(R.id.webBackground))
                    .execute(backgorundWebURL);
            ProgressBar pbWeb = (ProgressBar) findViewById(R.id.progBarWeb);
            pbWeb.setVisibility(View.VISIBLE);
        }
        
        FeedbackImageButton btnShare = (FeedbackImageButton)findViewById(R.id.btnShare);
        // The share button is active only when fbFeed has more than one character. Otherwise it is
        // hidden.
        if (fbfeed.length() > 1) {
            btnShare.setOnClickListener(this);
        } else {
            btnShare.setVisibility(View.INVISIBLE);
        }
        
        FeedbackImageButton btnMoreLink = (FeedbackImageButton)findViewById(R.id.btnMore);
        btnMoreLink.setOnClickListener(this);
        
        FeedbackImageButton btnPlay = (FeedbackImageButton)findViewById(R.id.btnPlay);
        btnPlay.setOnClickListener(this);
        
        String seriesID = FileDownloader.activePListObj.seriesId;
        // seriesId "0" hides the extra-link button, "1" shows the buy image, and any other value
        // shows the more image.
        if (!seriesID.equals("0")) {
			if (seriesID.equals("1")) {
				btnMoreLink.setImageResource(R.drawable.adbtn_buy);
			} else {
				btnMoreLink.setImageResource(R.drawable.adbtn_more);
			}
		} else {
			btnMoreLink.setVisibility(View.INVISIBLE);
		}
        
        ViewAnimator viewLGFlagAnim = (ViewAnimator) findViewById(R.id.viewLGFlag);
        Animation flagTranslate = AnimationUtils.loadAnimation(this, R.anim.detail_looksgood_flag);
        viewLGFlagAnim.setAnimation(flagTranslate);
        viewLGFlagAnim.startAnimation(flagTranslate);
        
        // The flag's starting image reflects the saved looks-good state of this card.
        String cardid = FileDownloader.activePListObj.cardId;
        GoodsManager gm = GoodsManager.getInstance();
        FeedbackImageButton looksgoodFlag = (FeedbackImageButton)findViewById(R.id.looksGoodFlag);
        if (gm.isGood(cardid)) {
        	looksgoodFlag.setImageResource(R.drawable.lg_flag_on);
        } else {
        	looksgoodFlag.setImageResource(R.drawable.lg_flag_off);
        }
        
        looksgoodFlag.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Only ACTION_DOWN plays the pressed animation.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					ViewAnimator viewLGFlagAnim = (ViewAnimator) findViewById(R.id.viewLGFlag);
					Animation flagTranslate = AnimationUtils.loadAnimation(DetailActivity.this, R.anim.detail_looksgood_flag_pressed);
					viewLGFlagAnim.setAnimation(flagTranslate);
					viewLGFlagAnim.startAnimation(flagTranslate);
					break;
				}
				default:
					break;
				}
				// Returning false leaves the event unconsumed, so the click listener below still
				// fires.
				return false;
			}
		});
        
        looksgoodFlag.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {	        
				// The current state is read again on each click, so consecutive clicks alternate
				// between cancelGood and pressGood.
				FeedbackImageButton looksgoodFlag = (FeedbackImageButton)findViewById(R.id.looksGoodFlag);
				String cardid = FileDownloader.activePListObj.cardId;
		        GoodsManager gm = GoodsManager.getInstance();
				if (gm.isGood(cardid)) {
					looksgoodFlag.setImageResource(R.drawable.lg_flag_off);
	        		gm.cancelGood(cardid);
	        		looksGoodFlagPressed(false);
	        	} else {
	        		looksgoodFlag.setImageResource(R.drawable.lg_flag_on);
	        		gm.pressGood(cardid);
	        		looksGoodFlagPressed(true);
	        	}
			}
		});
        
    }
        
    
    @Override
    public void onClick(View view) {
        // The buttons wired in initUI share this handler.
        switch (view.getId()) {
            case R.id.btnPlay: {
                // The play button only finishes with RESULT_OK; what follows is up to the activity
                // that started this one.
                instance.setResult(RESULT_OK);
                instance.finish();
            }break;
            
            case R.id.btnShare: {
            	// Passing true to isNetworkAvailable here, unlike the false in initUI, is the only
            	// difference from the other network checks.
            	if (Util.isNetworkAvailable(instance, true)) {
					postFBFeed();
				}
            }break;
            
            case R.id.btnMore: {
            	moreInfoLink();
            }break;
            default:
            break;
        }
    }
    
    /**
     * Changes the card's goods count by one in either direction, persists the whole plist through
     * PListParser.commit, then reports the change to the server. A failed commit is only logged,
     * and the report is still sent.
     */
    private void looksGoodFlagPressed(boolean flag) {
		int LGCount = FileDownloader.activePListObj.goods;
		if (flag) {
			LGCount = ++LGCount;
		} else {
			LGCount = --LGCount;
		}
		
		FileDownloader.activePListObj.goods = LGCount;
		try {
			PListParser.getInstance().commit(FileDownloader.activePListObj);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The request runs on its own thread because network calls are not allowed on the UI
		// thread. Its response is ignored.
		Thread thread = new Thread() {
			@Override
			public void run() {
				String cardid = FileDownloader.activePListObj.cardId;
				ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("t", "YOUR_TOKEN"));
				nameValuePairs.add(new BasicNameValuePair("id", cardid));
				if (flag) {
					nameValuePairs.add(new BasicNameValuePair("act", "add"));
				} else {
					nameValuePairs.add(new BasicNameValuePair("act", "minus"));
				}
				Util.getDataFromHttp("http://www.vendor.example/setLooksGood.php", nameValuePairs, "UTF-8");
			}
		};
		thread.start();
	} 
	
	private void publishFeedDialog(Bundle params) {
		// The dialog is tied to the current active Facebook session. The listener below tells the
		// three outcomes apart by a success, cancel or error toast.
		WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(instance,
				Session.getActiveSession(), params)).setOnCompleteListener(
				new WebDialog.OnCompleteListener() {

					@Override
					public void onComplete(Bundle values,
							FacebookException error) {
						if (error == null) {
							// When the story is posted, show a success message.
							final String postId = values.getString("post_id");
							// A null error with no post_id means the user cancelled.
							if (postId != null) {
								Toast.makeText(instance,
										instance.getString(R.string.toast_facebook_post_success),
										Toast.LENGTH_SHORT).show();
							} else {
								// User clicked the Cancel button
								Toast.makeText(instance.getApplicationContext(),
										instance.getString(R.string.toast_facebook_post_cancel),
										Toast.LENGTH_LONG).show();
							}
						} else if (error instanceof FacebookOperationCanceledException) {
							// User clicked the "x" button
							Toast.makeText(instance.getApplicationContext(),
									instance.getString(R.string.toast_facebook_post_cancel),
									Toast.LENGTH_LONG).show();
						} else {
							// Generic, ex: network error
							Toast.makeText(instance.getApplicationContext(),
									instance.getString(R.string.toast_facebook_post_error),
									Toast.LENGTH_LONG).show();
						}
					}
				}).build();
		feedDialog.show();
	}

	private void postFBFeed() {
		// The dialog cannot be cancelled by the user. It stays up until dismissProgressDialog runs
		// on login failure or in GetFBfeedTask.onPostExecute.
		pgbDialog =	ProgressDialog.show(this, null, getString(R.string.logining), true, false);

		if (accountFb == null) {
			accountFb = new AccountFacebook();
		}
		if (accountFb.isLogined()) {
			postToWall();
		} else {
			// When not logged in, the post continues from the login callback. Any result other
			// than SUCCESS closes the dialog and shows a toast.
			accountFb.setAccountListener(new Account.AccountListener() {

				@Override
				public void onResult(Account.LOGIN_RESULT result) {
					switch (result) {
					case SUCCESS: {
						postToWall();
					}
						break;
					default:
						dismissProgressDialog();
						Toast.makeText(instance,
								getString(R.string.login_fb_error),
								Toast.LENGTH_LONG).show();
						break;
					}
				}
			});
			// The login may start another activity, whose result comes back through
			// onActivityResult.
			accountFb.login(instance, null, null);
		}
	}

    public void postToWall() {
        // A new task is created on each call, because an AsyncTask instance can be executed only
        // once.
        GetFBfeedTask getFBfeedTask = new GetFBfeedTask();
        getFBfeedTask.execute();
    }
    
    
    class JSInit{
        public void init(){
        }
    }
    

    
    
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        /**
         * Returns null if opening, reading or decoding fails, so onPostExecute then sets a null
         * bitmap.
         */
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;
            try {
                InputStream in = new URL(urldisplay).openStream();
                mIcon11 = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return mIcon11;
        }

        protected void onPostExecute(Bitmap result) {
            bmImage.setImageBitmap(result);
            // The progress bar is hidden whether or not the download succeeded.
            ProgressBar pbWeb = (ProgressBar) findViewById(R.id.progBarWeb);
            pbWeb.setVisibility(View.INVISIBLE);
        }
    }
    
    public void dismissProgressDialog() {
    	if (pgbDialog != null) {
    		// Setting the field to null makes later calls do nothing, since both the login failure
    		// path and the feed task may call this.
    		pgbDialog.dismiss();
    		pgbDialog = null;
		}
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Passes the result to the Facebook account so a login started by postFBFeed can
            // complete.
            accountFb.checkFbAuth(instance, requestCode, resultCode, data);
    }
    
    private class GetFBfeedTask extends AsyncTask<Void, Void, HashMap<String,Object>> {
    	
        protected HashMap<String,Object> doInBackground(Void... params) {
            // Fetches the card's feed description with act=read and parses it as XML into a map.
            // The result is null if parsing throws.
            String fbFeedurl = "http://www.vendor.example/Files/" + FileDownloader.activePListObj.fbFeed;
            ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("act", "read"));
            
            String result = Util.getDataFromHttp(fbFeedurl, nameValuePairs, "UTF-8");
            // Removes every CR and LF from the response before parsing.
            Pattern p = Pattern.compile("\\r|\n");
            String newResult = p.matcher(result).replaceAll("");
            XMLParser parser = new XMLParser();
            
            HashMap<String, Object> map = null;
            try {
                InputStream is = new ByteArrayInputStream(newResult.getBytes("UTF-8"));
                map = parser.parse(is);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return map;
        }

        protected void onPostExecute(HashMap<String,Object> pListTable) {
        	// Runs first on both the success and failure paths, so the progress dialog never
        	// outlives the task.
        	dismissProgressDialog();
            
            // The feed could not be read or parsed
            if (pListTable == null) {
                Toast.makeText(instance.getApplicationContext(),
                        instance.getString(R.string.toast_facebook_post_error),
                        Toast.LENGTH_LONG).show();
                return;
            }
            
            Bundle params = new Bundle();
            // Each value is cast to String. A missing key puts null into the bundle.
            params.putString("link", (String) pListTable.get("link"));
            params.putString("picture", (String) pListTable.get("picture"));
            params.putString("name",(String) pListTable.get("name"));
            params.putString("description", (String) pListTable.get("description"));
            
            publishFeedDialog(params);
        }
    }
    
    public void moreInfoLink() {
		// Records the click on the server, using big5 as the request encoding, then opens the
		// card's adBtnLink.
		ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("act", "link"));
		nameValuePairs.add(new BasicNameValuePair("id", FileDownloader.activePListObj.cardId));

		// The click is counted off the UI thread, which may not use the network
		new Thread() {
			@Override
			public void run() {
				Util.getDataFromHttp("http://www.vendor.example/LinkAction.php",
						nameValuePairs, "big5");
			}
		}.start();
		String url = FileDownloader.activePListObj.adBtnLink;
		// Links of four characters or fewer are ignored after the click has been recorded.
		if (url != null && url.length() > 4) {
			if (url.startsWith("http://") || url.startsWith("https://")) {
				// http and https links open in an in-app ad view laid over the whole content. Any
				// other scheme is handed to the system with ACTION_VIEW.
				adDetailAdapter = new AdDetailViewAdapter(instance);
				viewAdDetail = adDetailAdapter.createAdView(url);
				addContentView(viewAdDetail, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
			} else {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		}
    }
    
    @Override
    public void onBackPressed() {
    	// Back first closes the ad overlay: it removes the view from its parent and releases the
    	// adapter. A second back press then leaves the activity.
    	if (viewAdDetail != null) {
    	     ((ViewGroup)viewAdDetail.getParent()).removeView(viewAdDetail);
    	     viewAdDetail.setVisibility(View.GONE);
    	     viewAdDetail = null;
    	     adDetailAdapter.release();
        	 adDetailAdapter = null;
    	 } else {
    		 super.onBackPressed();
    	 }
    }
    
    /**
     * This is the JavaScript handler class, this method provide the javascript
     * to call native methods.
     */
    class JSYoutube {
        /**
         * Builds a watch URL from the video id and lets the system choose a handler for it.
         */
        public void play(String videoId) {
            Uri youtubeUri = Uri.parse("http://www.youtube.com/watch?v=" + videoId);
            Intent youtubeIntent = new Intent(Intent.ACTION_VIEW, youtubeUri);
            startActivity(youtubeIntent);
        }
    }
    
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // YouTube URLs open YouTubeActivity with the id taken from the path. For example,
            // ".../embed/abc123?rel=0" gives "abc123", and without a '?' the id runs to the end of
            // the URL.
            if (url.contains("www.youtube.com")) {
                int idEnd = url.indexOf('?');
                if (idEnd < 0) {
                    idEnd = url.length();
                }
                String videoId = url.substring(url.lastIndexOf('/')+1, idEnd);
                Intent intent = new Intent(instance, YouTubeActivity.class);
                intent.putExtra("videoId", videoId);
                instance.startActivity(intent);
            } else {
                // Other URLs are loaded inside the same WebView rather than an external browser.
                view.loadUrl(url);
            }
            // Always returning true means the WebView never handles a navigation itself.
            return true;
        }
    }
    
}
