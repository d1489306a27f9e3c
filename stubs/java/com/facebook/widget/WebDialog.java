/*
 * Stand-in for the Facebook SDK 3.x com.facebook.widget.WebDialog feed dialog: a plain dialog
 * showing the feed's name and description. Share completes with a "post_id"; Cancel (or Back)
 * completes with FacebookOperationCanceledException.
 */
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

public class WebDialog extends Dialog {
    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    private static int posts = 0;

    private final OnCompleteListener listener;
    private boolean completed = false;

    private WebDialog(Context context, Bundle params, OnCompleteListener listener) {
        super(context);
        this.listener = listener;
        setTitle("Facebook");

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(24, 24, 24, 24);
        TextView name = new TextView(context);
        name.setText(params.getString("name"));
        layout.addView(name);
        TextView description = new TextView(context);
        description.setText(params.getString("description"));
        layout.addView(description);

        Button share = new Button(context);
        share.setText("Share");
        share.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Bundle values = new Bundle();
                values.putString("post_id", "100000000000001_" + (++posts));
                complete(values, null);
            }
        });
        Button cancel = new Button(context);
        cancel.setText("Cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cancelled();
            }
        });
        LinearLayout buttons = new LinearLayout(context);
        buttons.addView(share);
        buttons.addView(cancel);
        layout.addView(buttons);
        setContentView(layout);

        setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                cancelled();
            }
        });
    }

    private void cancelled() {
        complete(null, new FacebookOperationCanceledException("User canceled the feed dialog"));
    }

    private void complete(Bundle values, FacebookException error) {
        if (completed) return;
        completed = true;
        dismiss();
        if (listener != null) listener.onComplete(values, error);
    }

    public static class FeedDialogBuilder {
        private final Context context;
        private final Bundle params;
        private OnCompleteListener listener;

        public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
            this.context = context;
            this.params = parameters;
        }

        public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(context, params, listener);
        }
    }
}
