/*
 * Reads its custom attributes once in the constructor. drawableStateChanged then picks one colour
 * filter for both the image and the text paint from the state: the disabled filter first, the
 * pressed filter next, and none otherwise. onDraw draws the text over the image at the aligned
 * position plus the offsets.
 */
package tw.garnetix.visionlens;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageButton;

/**
 * An ImageButton that draws a text over its image, darkens while pressed and greys out while
 * disabled. Attributes: text, textSize, textColor, textAlign (left = 0, center = 1, right = 2),
 * textAlignOffsetX/Y and setEnabled (the first enabled state).
 */
public class FeedbackImageButton extends ImageButton {

	private static final int ALIGN_LEFT   = 0;
	private static final int ALIGN_RIGHT  = 2;

	/**
	 * MULTIPLY by mid grey roughly halves each channel, e.g. white 255 becomes 128.
	 */
	private static final ColorFilter PRESSED_FILTER =
			new PorterDuffColorFilter(0xFF808080, PorterDuff.Mode.MULTIPLY);
	private static final ColorFilter DISABLED_FILTER;
	static {
		ColorMatrix grey = new ColorMatrix();
		// Saturation 0 turns colours to grey; the alpha scale then halves opacity, e.g. alpha 255
		// becomes about 128.
		grey.setSaturation(0);
		ColorMatrix dim = new ColorMatrix();
		dim.setScale(1f, 1f, 1f, 0.5f);
		grey.postConcat(dim);
		DISABLED_FILTER = new ColorMatrixColorFilter(grey);
	}

	private String text;
	private int textAlign;
	private float textOffsetX;
	private float textOffsetY;
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public FeedbackImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FeedbackImageButton);
		text = a.getString(R.styleable.FeedbackImageButton_text);
		// The default is 14sp, turned into pixels with the display metrics.
		textPaint.setTextSize(a.getDimension(R.styleable.FeedbackImageButton_textSize,
				TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics())));
		textPaint.setColor(a.getColor(R.styleable.FeedbackImageButton_textColor, Color.WHITE));
		// The default 1 centres the text; any value other than 0 or 2 also centres it.
		textAlign = a.getInt(R.styleable.FeedbackImageButton_textAlign, 1);
		textOffsetX = a.getDimension(R.styleable.FeedbackImageButton_textAlignOffsetX, 0);
		textOffsetY = a.getDimension(R.styleable.FeedbackImageButton_textAlignOffsetY, 0);
		boolean enabled = a.getBoolean(R.styleable.FeedbackImageButton_setEnabled, true);
		a.recycle();

		// Calling setEnabled triggers drawableStateChanged, so the disabled filter applies from
		// the start.
		setEnabled(enabled);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// The View constructor can get here before this class's fields are set.
		if (textPaint == null) {
			return;
		}

		ColorFilter filter = null;
		// Disabled wins over pressed.
		if (!isEnabled()) {
			filter = DISABLED_FILTER;
		} else if (isPressed()) {
			filter = PRESSED_FILTER;
		}
		setColorFilter(filter);
		textPaint.setColorFilter(filter);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (text == null || text.length() == 0) {
			return;
		}

		float x;
		if (textAlign == ALIGN_LEFT) {
			textPaint.setTextAlign(Paint.Align.LEFT);
			x = getPaddingLeft();
		} else if (textAlign == ALIGN_RIGHT) {
			textPaint.setTextAlign(Paint.Align.RIGHT);
			// Right alignment anchors the text's end at the inner right edge.
			x = getWidth() - getPaddingRight();
		} else {
			textPaint.setTextAlign(Paint.Align.CENTER);
			x = getWidth() / 2f;
		}
		// Vertically centred on the baseline's text box.
		float y = (getHeight() - textPaint.ascent() - textPaint.descent()) / 2f;
		// Example: height 100, ascent -30 and descent 8 give y = 61, so the glyphs span 31 to 69
		// around the middle; the offsets then shift this.
		canvas.drawText(text, x + textOffsetX, y + textOffsetY, textPaint);
	}
}
