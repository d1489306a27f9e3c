/*
 * Shows one World3dCellObject in a borderless dialog. When the network is up and the item has an
 * adMessage URL, a JavaScript-enabled WebView loads it and the offline image is hidden.
 * createAlert must run before show, since it builds the view and finds the WebView that onPause
 * and onResume later use. Links whose last path part starts with "VLTW" go to the pick listener,
 * YouTube links open YouTubeActivity, and other links load in place. The event button either opens
 * adLink in an external viewer or returns the cardId to the parent activity as its result.
 */
package tw.garnetix.visionlens.world3d;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import tw.garnetix.visionlens.FeedbackImageButton;
import tw.garnetix.visionlens.R;
import tw.garnetix.visionlens.Util;
import tw.garnetix.visionlens.youtube.YouTubeActivity;

public class DetailPopup extends Dialog implements View.OnClickListener {
	public interface OnCardPickListener {
		public void onPick(String cardId);
	}
	
	private Activity parentActivity;
	private World3dCellObject mData;
	private OnCardPickListener pickListener;
	private WebView webViewDetail;
	
	public DetailPopup(Activity activity, World3dCellObject data) {
		super(activity);
		parentActivity = activity;
		mData = data;
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	public DetailPopup createAlert() {
		requestWindowFeature( Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.detail_popup);
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		
		webViewDetail = (WebView)findViewById(R.id.webViewDetail);
		if (Util.isNetworkAvailable(parentActivity, false) && mData.adMessage!=null) {
			ImageView imgOffline = (ImageView)findViewById(R.id.imgOffline);
			imgOffline.setVisibility(View.INVISIBLE);

			webViewDetail.getSettings().setJavaScriptEnabled(true);
			webViewDetail.setWebChromeClient(new WebChromeClient());
			webViewDetail.setWebViewClient(new MyWebViewClient());
			webViewDetail.loadUrl(mData.adMessage);			      
		}

	    this.setOnShowListener(new OnShowListener() {
			
			@Override
			public void onShow(DialogInterface arg0) {
				// This runs once the dialog is shown and the WebView has a real width; the height
				// is set to 1.6 times that width, so 500 px wide gives 800 px tall.
				int height = (int)(webViewDetail.getWidth() * 1.6f);
				webViewDetail.getLayoutParams().height = height;
			}
		});

	    // Items without a card id get no options row, so the button and its click handler are
	    // never wired up.
	    if (mData.cardId != null && !mData.cardId.equals("")) {
		    TextView txtGood = (TextView)findViewById(R.id.txtGood);
		    txtGood.setText(String.valueOf(mData.adLooksGood));

		    int resId;
		    if (mData.adLink!=null && mData.adLink.length()>0) {
		    	resId = R.drawable.ad_more;
		    } else{
		    	resId = R.drawable.save_to_looks;
		    }
		    FeedbackImageButton btnEvent = (FeedbackImageButton)findViewById(R.id.btnEvent);
		    btnEvent.setImageResource(resId);
		    btnEvent.setOnClickListener(this);
		    setCanceledOnTouchOutside(false);
	    }
	    else{
	    	View view = findViewById(R.id.layoutOption);
	    	view.setVisibility(View.INVISIBLE);
	    }
	    return this;
	}
	
	public void setOnCardPickListener(OnCardPickListener listener) {
		pickListener = listener;
	}
	
	public void onPause() {
		webViewDetail.onPause();
	}

	public void onResume() {
		webViewDetail.onResume();
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnEvent:
			// This is the same adLink test as in createAlert, so the action matches the icon
			// chosen there.
			if (mData.adLink!=null && mData.adLink.length()>0) {
				Uri uri = Uri.parse(mData.adLink);  
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);  
				parentActivity.startActivity(intent);
			}
			else {
				Intent resIntent = new Intent();    
                resIntent.putExtra("cardId", mData.cardId);    
                parentActivity.setResult(Activity.RESULT_OK, resIntent); 
                parentActivity.finish();
			}
			break;

		default:
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		onPause();
		super.onBackPressed();
	}
	
	private class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			String lastPath = Util.getLastPathComponent(url);
			// A pick dismisses the dialog only when a listener is set; with none, the link is
			// still consumed because true is returned.
			if (lastPath.startsWith("VLTW")) {
				if (pickListener!=null) {
					pickListener.onPick(lastPath);
					dismiss();
				}
			}
			else if (url.contains("www.youtube.com")) {
				String videoId = Util.getYoutubeVideoId(url);
				Intent intent = new Intent(parentActivity, YouTubeActivity.class);
				intent.putExtra("videoId", videoId);
				parentActivity.startActivity(intent);
			}
			else {
				view.loadUrl(url);
			}
			// Returning true means the WebView never follows a link by itself; even the in-place
			// case goes through the explicit loadUrl.
			return true;
		}
		

	}
}
