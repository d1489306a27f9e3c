/*
 * A title-less dialog with a transparent background that edits one text value for a given TextView
 * and returns the result through OnContentChangedListener. The constructor builds the layout, so
 * setContent, setMaxLength and setMaxLines can be called right after it. Tapping Send reports the
 * label together with the edited text, and either button closes the dialog.
 */
package tw.garnetix.visionlens.customize;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import tw.garnetix.visionlens.R;

public class TextEditorDialog extends Dialog implements View.OnClickListener {

    /**
     * Handed back unchanged to the listener, so one listener can tell several labels apart; the
     * dialog itself never writes to it.
     */
    private TextView labContent;

//#region fields

    //#region ui

    private EditText etxtContent;

    //#endregion ui

    //#region params

    private int maxLines = 0;

    //#endregion params

    private OnContentChangedListener listener;

//#endregion fields

//#region constructors

    public TextEditorDialog(Context context, TextView labContent, OnContentChangedListener listener) {
        super(context);
        this.labContent = labContent;
        this.listener = listener;
        initUI(context);
    }

//#endregion constructors

//#region initiation

    private void initUI(Context context) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        setContentView(R.layout.dialog_text_editor);

        Button btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);
        Button btnSend = (Button) findViewById(R.id.btnSend);
        btnSend.setOnClickListener(this);

        etxtContent = (EditText) findViewById(R.id.etxtContent);
        etxtContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Enforces the line count, which setMaxLines on the view does not, since that only
                // bounds the view's height. With maxLines 2, text that wraps onto a third line
                // loses its final character. The deletion fires this callback again, so characters
                // keep being removed until the count fits.
                if (maxLines > 0 && etxtContent.getLineCount() > maxLines) {
                    etxtContent.getText().delete(etxtContent.getText().length() - 1, etxtContent.getText().length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

//#endregion initiation

//#region public methods

    public void setContent(String content) {
        etxtContent.setText(content);
    }

    public void setMaxLength(int num) {
        // Replaces every filter already on the field with a single length cap.
        etxtContent.setFilters(new InputFilter[]{new InputFilter.LengthFilter(num)});
    }

    public void setMaxLines(int num) {
        this.maxLines = num;
        // Sets the watcher's limit and the view's height limit together.
        etxtContent.setMaxLines(num);
    }

//#endregion public methods

//#region override methods

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Only Send reports the text; Cancel and any other view fall through to the dismiss
            // below.
            case R.id.btnSend:
                if (listener != null) {
                    listener.onContentChanged(labContent, etxtContent.getText().toString());
                }
                break;
            case R.id.btnCancel:
            default:
                break;
        }

        this.dismiss();
    }

//#endregion override methods

//#region inner class

    public interface OnContentChangedListener {
        void onContentChanged(TextView labContent, String content);
    }

//#endregion inner class
}
