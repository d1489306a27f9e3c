package tw.garnetix.visionlens.youtube;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import tw.garnetix.visionlens.R;

/**
 * Plays the YouTube video named by the "videoId" extra in YouTube's embedded player page.
 */
public class YouTubeActivity extends Activity {

	private WebView webView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String videoId = getIntent().getStringExtra("videoId");
		if (videoId == null || videoId.length() == 0) {
			Toast.makeText(this, R.string.error_player, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		setContentView(R.layout.activity_youtube);
		webView = (WebView) findViewById(R.id.youtube_view);
		// The embedded player needs JavaScript, and a chrome client to play its video.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebChromeClient(new WebChromeClient());
		webView.loadUrl("http://www.youtube.com/embed/" + videoId);
	}

	@Override
	protected void onDestroy() {
		// Destroying the page stops its sound once the screen closes.
		if (webView != null)
			webView.destroy();
		super.onDestroy();
	}
}
