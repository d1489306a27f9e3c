/*
 * Builds a popup dialog that shows a title above a web page on a transparent background. After
 * construction, createAlert sets the content, loads the URL with JavaScript enabled and registers
 * a show listener, then returns the same dialog for chaining. When the dialog appears, the
 * listener sizes the WebView and its background image from the WebView's measured width. Links
 * tapped inside the page load in the same WebView.
 */
package com.qualcomm.QCARSamples.ImageTargets;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import tw.garnetix.visionlens.R;

public class ArInfoPopup extends Dialog {

    private String infoTitle;
    private String infoUrl;

    public ArInfoPopup(Activity activity, String title, String url) {
        super(activity);
        infoTitle = title;
        infoUrl = url;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public ArInfoPopup createAlert() {
        // Android requires window features to be requested before setContentView, otherwise it
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ar_info_popup);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // ar info title
        final TextView txtArInfoTitle = (TextView) findViewById(R.id.txtArInfoTitle);
        txtArInfoTitle.setText(infoTitle);

        // arInfo background
        final ImageView infoBackground = (ImageView) findViewById(R.id.infoBackground);

        // set web settings
        final WebView webViewArInfo = (WebView) findViewById(R.id.webViewArInfo);
        final WebSettings webSettings = webViewArInfo.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // set web view client
        WebViewClient webViewClient = new MyWebViewClient();
        webViewArInfo.setWebViewClient(webViewClient);

        // set web view
        webViewArInfo.loadUrl(infoUrl);
        // A transparent page background together with the transparent window drawable lets the
        // background image show behind the page.
        webViewArInfo.setBackgroundColor(Color.TRANSPARENT);
        webViewArInfo.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);

        // Widths are only measured once the dialog is laid out and shown, so the height is
        // computed here rather than in createAlert.
        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                // Example: width 500 and title height 60 give 500 × 1.6 = 800, minus 60, so 740
                // for both views; the cast drops any fraction.
                int infoHeight = (int)(webViewArInfo.getWidth() * 1.6f) - txtArInfoTitle.getHeight();
                webViewArInfo.getLayoutParams().height = infoHeight;
                infoBackground.getLayoutParams().height = infoHeight;
                // Layout has already run, so it is asked for again; the frame holding both views
                // measures them both with the new heights.
                webViewArInfo.requestLayout();
            }

        });

        return this;
    }

    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Reloading here and returning true keeps each link inside this WebView rather than
            // leaving it to another app.
            view.loadUrl(url);
            return true;
        }

    }

}
