/*
 * Builds an ad detail view: a layout is inflated and, only when the network is available and a URL
 * is given, the offline image is hidden, JavaScript is enabled and the URL loads in its WebView.
 * The inner client handles every navigation, either ending the parent activity with a card result
 * or loading the link in the same WebView. It also hides the progress bar when a page finishes.
 * release uses the WebView stored by createAdView, so it has to be called after it.
 */
package com.qualcomm.QCARSamples.ImageTargets;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import tw.garnetix.visionlens.R;
import tw.garnetix.visionlens.Util;

public class AdDetailViewAdapter {

    private Activity parentActivity;
    private WebView webViewDetail;

    public AdDetailViewAdapter(Activity activity) {
        parentActivity = activity;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public View createAdView(String url) {
        // inflate view
        LayoutInflater inflater = (LayoutInflater) parentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout layAdDetailView = (RelativeLayout) inflater.inflate(R.layout.ad_detail_view, null);

        // set webview
        webViewDetail = (WebView) layAdDetailView.findViewById(R.id.webViewDetail);

        // check network and url
        if(!Util.isNetworkAvailable(parentActivity, false) || (url == null)) {
            // Offline or with a null URL, the layout is returned as inflated, with the offline
            // image still visible and no client or page set.
            return layAdDetailView;
        }

        // hide offline image
        ImageView imgOffline = (ImageView) layAdDetailView.findViewById(R.id.imgOffline);
        imgOffline.setVisibility(View.INVISIBLE);

        // loading progress bar
        ProgressBar pgbLoading = (ProgressBar) layAdDetailView.findViewById(R.id.pgbLoading);

        // set web settings
        WebSettings webSettings = webViewDetail.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // set web view client
        WebViewClient webViewClient = new MyWebViewClient(pgbLoading);
        webViewDetail.setWebViewClient(webViewClient);

        // load page
        webViewDetail.loadUrl(url);

        return layAdDetailView;
    }

    public void release() {
        // Blank page replaces the ad page before the field is cleared, so a second release call
        // needs a new createAdView first.
        webViewDetail.loadUrl("about:blank");
        webViewDetail = null;
    }

    private class MyWebViewClient extends WebViewClient {

        private ProgressBar pgbLoading;

        public MyWebViewClient(ProgressBar pgbLoading) {
            this.pgbLoading = pgbLoading;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // if url is card url, return result
            String lastPath = Util.getLastPathComponent(url);
            // When the last path component of the link starts with VLTW, that whole component is
            // returned as the cardId extra and the activity closes instead of navigating.
            if(lastPath.startsWith("VLTW")) {
                Intent resIntent = new Intent();
                resIntent.putExtra("cardId", lastPath);
                parentActivity.setResult(Activity.RESULT_OK, resIntent);
                parentActivity.finish();
            }
            // load url in webview
            else {
                view.loadUrl(url);
            }

            // True in both branches means WebView never navigates on its own; links that are not
            // cards are loaded explicitly above, so they stay in this view.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Nothing here shows the bar again, so it stays hidden for every later page after the
            // first finishes.
            pgbLoading.setVisibility(View.INVISIBLE);
        }

    }

}
