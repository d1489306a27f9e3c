/*
 * A custom ImageView that shows one decoded photo through a transform matrix and lets the user
 * drag it, rotate and scale it with an adjust button, or draw a free stroke whose bounding box
 * later crops the view's drawing. The constructor installs an internal touch listener.
 * setOnTouchListener is overridden to store the caller's listener, which receives each event after
 * the internal one has handled it. The field mode decides both what onDraw paints and how each
 * touch is handled. matrixMain is the photo's transform, and pathPhotoDst is the photo's outline
 * on screen, recomputed from pathPhotoOri after every move. pointPaintMin and pointPaintMax hold
 * the crop origin and the stroke's box that getClippedBitmap reads. setImagePath has to run before
 * a drag or zoom, because only it creates the photo paths that those touch steps transform.
 */
package tw.garnetix.visionlens.customize;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.media.ExifInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;

import tw.garnetix.visionlens.Debug;
import tw.garnetix.visionlens.R;

public class FaceChangerImageView extends ImageView {

    /**
     * ZOOM_ROTATE and DRAG are entered on ACTION_DOWN from NONE and go back to NONE on ACTION_UP.
     * The touch code never enters PAINT or CLIP; only setMode does, and setMode accepts the range
     * 0 to 4.
     */
    public static final int MODE_NONE       = 0;
    public static final int MODE_ZOOM_ROTATE= 1;
    public static final int MODE_DRAG       = 2;
    public static final int MODE_PAINT      = 3;
    public static final int MODE_CLIP       = 4;

    // 調整大小/轉角的按鈕 （設定圖片時）
    private PointF pointAdjustBtn;
    /**
     * Stroke drawn in paint mode, in view coordinates. In clip mode it becomes the clip, and once
     * it is set getClippedBitmap crops around it instead of around the photo.
     */
    private Path pathDraw;
    /**
     * pathPhotoOri is the decoded photo's rectangle at the origin, and pathPhotoDst is that
     * rectangle mapped through matrixMain. pathScr is the rectangle of the size handed to
     * setImagePath.
     */
    private Path pathPhotoOri;
    private Path pathPhotoDst;
    private Path pathScr;
    /**
     * Placement of the button bitmap when it is drawn. Hit tests use pointAdjustBtn instead, so
     * the two are moved together.
     */
    private Matrix matrixAdjustBtn;
    private Bitmap imgAdjustBtn;
    private OnTouchListener childTouchListener = null;
    private Paint paint;
    /**
     * A radius of 10 rounds the corners of the painted stroke.
     */
    private PathEffect effect = new CornerPathEffect(10);

    //用於設定縮圖矩陣計算
    private PointF pointPhotoCenter;
    //用於梱綁選取範圍
    private PointF pointPaintMin;
    private PointF pointPaintMax;

    /**
     * Package-visible so the inner touch listener can switch on it directly.
     */
    int mode = MODE_NONE;

    /**
     * Same instance as the image matrix. Touch handling posts onto it and then hands it back
     * through setImageMatrix so the view picks up the change.
     */
    private Matrix matrixMain;

    public FaceChangerImageView(Context context) {
        super(context);

        ImageViewTouchListener imageTouchListener = new ImageViewTouchListener();
        super.setOnTouchListener(imageTouchListener);

        paint = new Paint();
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5);
        paint.setPathEffect(effect);

        matrixMain = new Matrix();
        setImageMatrix(matrixMain);

        setScaleType(ScaleType.MATRIX);

        matrixAdjustBtn = new Matrix();
        pointAdjustBtn = new PointF();
        pointPhotoCenter = new PointF();
        pointPaintMin = new PointF(0f, 0f);
        pointPaintMax = new PointF(0f, 0f);
        // The sample size keeps the decoded button at roughly 32x32 or larger, never a full-size
        // resource.
        imgAdjustBtn = decodeSampledBitmapFromResource(context.getResources(), R.drawable.btn_adjust, 32, 32);
    }



    @Override
    protected void onDraw(Canvas canvas) {
        // The clip has to be set before super.onDraw so that the image is drawn only inside it.
        // REPLACE discards the clip set before it; INTERSECT keeps only what lies in both.
        if (mode == MODE_CLIP) {
            //裁切完畢後的剪影
            if (pathDraw != null) {
                canvas.clipPath(pathDraw, Region.Op.REPLACE);
            }
            //裁切圖片模式的剪影
            else if (pathPhotoDst != null && pathScr != null) {
    			canvas.clipPath(pathPhotoDst, Region.Op.REPLACE);
    	        canvas.clipPath(pathScr, Region.Op.INTERSECT);
            }
        }

        super.onDraw(canvas);

        // In paint mode only the stroke is drawn over the photo. In every other mode, clip
        // included, the button is drawn on top as long as it has not been freed.
        if (mode == MODE_PAINT) {
        	if (pathDraw != null) {
        		canvas.drawPath(pathDraw, paint);
        	}
        }
        else {
	        if (imgAdjustBtn != null) {
	        	canvas.drawBitmap(imgAdjustBtn, matrixAdjustBtn, null);
	        }
        }
    }

    /**
     * Copies a rectangle out of the view's drawing cache: the box around the stroke, or else the
     * photo's outline cut to the view. Only the rectangle is taken, not the shape of the path.
     * Both branches leave the crop origin in pointPaintMin.
     */
    public Bitmap getClippedBitmap() {
    	Bitmap cacheBitmap = super.getDrawingCache();
    	RectF clipRect, scrRect;
    	int w = 0;
    	int h = 0;
    	// The size comes from the bounding box collected while painting. Min (10,20) and max
    	// (110,70) give a 100x50 crop starting at (10,20); min (-30,20) crops from (0,20).
    	if (pathDraw != null) {
    		// A stroke past the view's edges is cut at them.
    		pointPaintMin.set(Math.max(pointPaintMin.x, 0), Math.max(pointPaintMin.y, 0));
    		w = (int) (Math.min(pointPaintMax.x, cacheBitmap.getWidth()) - pointPaintMin.x);
			h = (int) (Math.min(pointPaintMax.y, cacheBitmap.getHeight()) - pointPaintMin.y);
    	}
    	else if (pathPhotoDst != null) {
    		clipRect = new RectF();
    		scrRect = new RectF();
    		float tmpW, tmpH;

    		pathScr.computeBounds(scrRect, true);
    		pathPhotoDst.computeBounds(clipRect, true);
    		tmpW = clipRect.width();
    		tmpH = clipRect.height();

    		// The stroke's box is replaced here by the photo outline's top-left corner. Example:
    		// outline (-40,30)-(200,150) in a 300x400 view gives tmpW 240-40=200, origin x 0, and
    		// h 120, so the crop is 200x120 at (0,30).
    		pointPaintMin.set(clipRect.left, clipRect.top);

    		// The outline lies wholly outside the view.
    		if (clipRect.left > scrRect.right ||
    				clipRect.right < scrRect.left ||
    				clipRect.top > scrRect.bottom ||
    				clipRect.bottom < scrRect.top) {
    			return null;
    		}

    		if (clipRect.left < scrRect.left) {
    			tmpW -= Math.abs(clipRect.left);
    			pointPaintMin.x = scrRect.left;
    		}
    		if (clipRect.top < scrRect.top) {
    			tmpH -= Math.abs(clipRect.top);
    			pointPaintMin.y = scrRect.top;
    		}
    		if (clipRect.right > scrRect.right) {
    			tmpW -= Math.abs(clipRect.right - scrRect.right);
    		}
    		if (clipRect.bottom > scrRect.bottom) {
    			tmpH -= Math.abs(clipRect.bottom - scrRect.bottom);
    		}

    		// The casts drop the fractions, so the crop can be up to one pixel smaller than the
    		// outline.
    		w = (int) tmpW;
			h = (int) tmpH;

    	}
    	// w and h must be positive and the rectangle must lie inside cacheBitmap, or createBitmap
    	// throws. If neither path is set, or the stroke or the photo has no area in the view, there
    	// is nothing to crop.
    	if (w <= 0 || h <= 0) {
    		return null;
    	}
    	return Bitmap.createBitmap(cacheBitmap, (int) pointPaintMin.x, (int) pointPaintMin.y, w, h);
    }

    /**
     * Decodes the file to fit width x height and centres it in that area. Example: a 1080x1920
     * area with a photo decoded at 1080x720 gives a translate of (0,600). The area is also the
     * rectangle used later for clipping and cropping.
     */
    public void setImagePath(String imagePath, int width, int height) {
    	Bitmap bpSrcPhoto = decodeSampledBitmapFromFile(imagePath, width, height);
    	super.setImageBitmap(bpSrcPhoto);
    	// Pivot for rotating and scaling. Because the photo is centred, this is also the photo's
    	// centre until a drag moves it.
    	pointPhotoCenter.x = width/2f;
    	pointPhotoCenter.y = height/2f;
    	float w = bpSrcPhoto.getWidth();
    	float h = bpSrcPhoto.getHeight();

    	float x = (width - w)/2;
    	float y = (height - h)/2;

        // setTranslate replaces the transforms of an earlier photo.
        matrixMain.setTranslate(x, y);

        setImageMatrix(matrixMain);

        // The button is centred horizontally on the view centre, with its top edge on the photo's
        // top edge. Paint mode and release() free imgAdjustBtn; then its point is the view centre.
        pointAdjustBtn.x = pointPhotoCenter.x - (imgAdjustBtn == null ? 0 : imgAdjustBtn.getWidth()/2f);
        pointAdjustBtn.y = y;
        matrixAdjustBtn.setTranslate(pointAdjustBtn.x, pointAdjustBtn.y);

        // The outline is built at the bitmap's own size so that transforming it by matrixMain
        // gives its place on screen.
        pathPhotoOri = new Path();
        pathPhotoOri.moveTo(0, 0);
        pathPhotoOri.addRect(0, 0, w, h, Path.Direction.CW);
        pathPhotoDst = new Path(pathPhotoOri);
        pathPhotoOri.transform(matrixMain, pathPhotoDst);

        pathScr = new Path();
		pathScr.addRect(0, 0, width, height, Path.Direction.CW);

    }

    /**
     * Returns the field itself, not a copy. The caller sees later moves, and a change made by the
     * caller moves the hit area used on ACTION_DOWN.
     */
    public PointF getAdjustBtnPoint() {
    	return pointAdjustBtn;
    }

    /**
     * A value outside the range is ignored, but the view is still redrawn. Entering paint mode
     * frees the button for good; setImagePath does not load it again.
     */
    public void setMode(int mode) {
        if (mode >= MODE_NONE && mode <= MODE_CLIP) {
            this.mode = mode;
            if (mode == MODE_PAINT && imgAdjustBtn != null) {
                imgAdjustBtn.recycle();
                imgAdjustBtn = null;
            }
        }
        this.invalidate();
    }

    //Image Rotate
    private int getRotateAngle(String filePath) {
        // Maps the EXIF orientation tag to clockwise degrees. Flipped or transposed orientations,
        // an unreadable file and out-of-memory errors all give 0.
        ExifInterface exifInterface = null;
        File file = null;
        int orientation;
        int rotateAngle = 0;

        try {
            file = new File(filePath);
            exifInterface = new ExifInterface(file.getPath());
            orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_NORMAL:
                    rotateAngle = 0;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotateAngle = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotateAngle = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotateAngle = 270;
                    break;
            }
        } catch (IOException e) {
            Debug.log("-- Error in setting image");
        } catch (OutOfMemoryError oom) {
            Debug.log("-- OOM Error in setting image");
        }
        return rotateAngle;
    }

    /**
     * Reads the bounds first and marks the photo as large if either raw side exceeds the request.
     * It then decodes at a reduced sample size, turns the pixels upright if EXIF asks for it, and
     * for a large photo rescales to fit. Example: 4000x3000 into 1080x1920 samples by 4 to
     * 1000x750, then scales by min(1.08, 2.56) to 1080x810.
     */
    private Bitmap decodeSampledBitmapFromFile(String imgPath, int reqWidth, int reqHeight) {
        Bitmap decodeBitmap;
        boolean isPhotoLarge = false;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        // 先只解圖片範圍
        BitmapFactory.decodeFile(imgPath, options);
        if (options.outWidth > reqWidth || options.outHeight > reqHeight) {
            isPhotoLarge = true;
        }

        int degree = getRotateAngle(imgPath);
        if (degree != 0) {
            // Width and height go in swapped, which matches the raw bounds to the size the photo
            // takes after a 90 or 270 degree turn.
            options.inSampleSize = calculateInSampleSize(options, reqHeight, reqWidth);
            options.inJustDecodeBounds = false;
            decodeBitmap = BitmapFactory.decodeFile(imgPath, options);

            int width = decodeBitmap.getWidth();
            int height = decodeBitmap.getHeight();
            Matrix matrix = new Matrix();
            // createBitmap sizes its result to the rotated bounds, so the pivot does not shift the
            // output.
            matrix.postRotate(degree, width/2f, height/2f);
            Bitmap tmpBitmap = Bitmap.createBitmap(decodeBitmap, 0, 0, width, height, matrix, false);
            decodeBitmap.recycle();
            decodeBitmap = tmpBitmap;
            System.gc();

        } else {
            // 計算壓縮比率
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

            // 重設取圖狀態，正式取圖
            options.inJustDecodeBounds = false;
            decodeBitmap = BitmapFactory.decodeFile(imgPath, options);
        }

        if (isPhotoLarge) {
            int width = decodeBitmap.getWidth();
            int height = decodeBitmap.getHeight();

            // The smaller ratio is used so that both sides fit inside the request while the aspect
            // ratio is kept. The same step also enlarges a photo that sampling left smaller than
            // the request.
            float scaleWidth = ((float) reqWidth / width);
            float scaleHeight = ((float) reqHeight / height);
            float scale = Math.min(scaleWidth, scaleHeight);

            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);

            Bitmap tmpBitmap = Bitmap.createBitmap(decodeBitmap, 0, 0, width, height, matrix, false);
            // at scale 1 createBitmap answers the photo itself, which must not be recycled then
            if (tmpBitmap != decodeBitmap)
                decodeBitmap.recycle();
            decodeBitmap = tmpBitmap;
            // Only asks the VM to collect the recycled bitmap sooner.
            System.gc();
        }
        return decodeBitmap;
    }

    /**
     * Two-pass decode: bounds only, then pixels at the computed sample size.
     */
    private Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {

        // Read only the bounds first
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * Takes the larger of the two rounded side ratios, and 1 when the image already fits. Example:
     * 100x100 against 32x32 gives round(3.125)=3. Because of the rounding, a ratio of 1.4 still
     * gives 1.
     */
    private int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            inSampleSize = heightRatio > widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    /**
     * Keeps the internal listener attached and stores the caller's listener, to be called after
     * the view's own handling.
     */
    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        childTouchListener = listener;
    }

    /**
     * Drops the forwarded listener and frees the button. The view then still drags in NONE mode,
     * with no button to hit.
     */
    public void release() {
        childTouchListener = null;
        if (imgAdjustBtn != null) {
            imgAdjustBtn.recycle();
            imgAdjustBtn = null;
        }
    }

    class ImageViewTouchListener implements OnTouchListener {

        /**
         * pointStart is where the current gesture began, and pointLast is the previous event's
         * position, used for per-move deltas.
         */
        PointF pointStart = new PointF();
        PointF pointLast = new PointF();
        private FaceChangerImageView instance = FaceChangerImageView.this;

        @Override
        public boolean onTouch(View v, MotionEvent ev) {

            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    switch (mode) {
                        case MODE_NONE:
                            // Without the button (freed by paint mode) every touch drags.
                            if (imgAdjustBtn != null &&
                        	ev.getX() >= pointAdjustBtn.x &&
                        	ev.getX() <= pointAdjustBtn.x + imgAdjustBtn.getWidth() &&
                        	ev.getY() >= pointAdjustBtn.y &&
                        	ev.getY() <= pointAdjustBtn.y + imgAdjustBtn.getHeight()) {
                                instance.setMode(MODE_ZOOM_ROTATE);
                            }
                            else {
                                instance.setMode(MODE_DRAG);
                            }
                            pointLast.set(ev.getX(), ev.getY());
                            pointStart.set(pointLast);
                            break;

                        // Each new touch in paint mode discards the previous stroke and resets the
                        // box to the touch point.
                        case FaceChangerImageView.MODE_PAINT:
                            pathDraw = new Path();
                            pathDraw.moveTo(ev.getX(), ev.getY());
                            pointPaintMin.x = pointPaintMax.x = ev.getX();
                            pointPaintMin.y = pointPaintMax.y = ev.getY();
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    switch (mode) {
                        // Applies the delta since the last event to the photo and the button
                        // alike.
                        case MODE_DRAG:
                            float deltaX = ev.getX() - pointLast.x;
                            float deltaY = ev.getY() - pointLast.y;
                            matrixMain.postTranslate(deltaX, deltaY);
                            pointLast.set(ev.getX(), ev.getY());
                            pointAdjustBtn.x += deltaX;
                            pointAdjustBtn.y += deltaY;
                            matrixAdjustBtn.postTranslate(deltaX, deltaY);
                            pathPhotoOri.transform(matrixMain, pathPhotoDst);
                            break;

                        // The rotation is the angle between the vectors from the photo centre to
                        // the last and the current finger position, and its sign comes from their
                        // cross product. Example: last at (100,0) and now at (0,200) relative to
                        // the centre gives a dot product of 0, so 90 degrees, a positive cross
                        // product, so +90, and scale 200/100=2.
                        case FaceChangerImageView.MODE_ZOOM_ROTATE:
                            double nowX = pointLast.x - pointPhotoCenter.x;
                            double nowY = pointLast.y - pointPhotoCenter.y;
                            double targetX = ev.getX() -  pointPhotoCenter.x;
                            double targetY = ev.getY() -  pointPhotoCenter.y;

                            double dotV = nowX*targetX + nowY*targetY;
                            double nowV = Math.sqrt(nowX*nowX + nowY*nowY);
                            double targetV = Math.sqrt(targetX*targetX + targetY*targetY);
                            double cosM = dotV/(nowV*targetV);
                            double outerProd = nowX * targetY - nowY * targetX;
                            float rotateDegree;
                            if (outerProd > 0) {
                            	rotateDegree = (float) (Math.acos(cosM)/Math.PI) * 180;
                            }else {
                            	rotateDegree = -(float) (Math.acos(cosM)/Math.PI) * 180;
                            }
                            // The cosine is NaN when either vector has zero length, and acos gives
                            // NaN when rounding pushes the cosine just past 1. Such moves skip the
                            // rotation.
                            if (!Float.isNaN(rotateDegree)) {
                            	matrixMain.postRotate(rotateDegree, pointPhotoCenter.x, pointPhotoCenter.y);
                            	matrixAdjustBtn.postRotate(rotateDegree, pointPhotoCenter.x, pointPhotoCenter.y);
                            }

                            pointAdjustBtn.x += ev.getX() - pointLast.x;
                            pointAdjustBtn.y += ev.getY() - pointLast.y;
                            // setTranslate replaces the rotation posted onto matrixAdjustBtn just
                            // above, so the button is drawn unrotated at the point moved by the
                            // finger's delta.
                            matrixAdjustBtn.setTranslate(pointAdjustBtn.x, pointAdjustBtn.y);

                            float scaleSize = (float) (targetV / nowV);
                            matrixMain.postScale(scaleSize, scaleSize, pointPhotoCenter.x, pointPhotoCenter.y);

                            pointLast.set(ev.getX(), ev.getY());
                            pathPhotoOri.transform(matrixMain, pathPhotoDst);
                            break;

                        case FaceChangerImageView.MODE_PAINT:
                        	int x = (int) ev.getX();
                        	int y = (int) ev.getY();
                        	// Min and max start equal and only move apart, so one point can never
                        	// pass both. The else-if therefore loses nothing.
                        	if (x < pointPaintMin.x) {
                        		pointPaintMin.x = x;
                        	}
                        	else if (x > pointPaintMax.x) {
                        		pointPaintMax.x = x;
                        	}
                        	if (y < pointPaintMin.y) {
                        		pointPaintMin.y = y;
                        	}
                        	else if (y > pointPaintMax.y) {
                        		pointPaintMax.y = y;
                        	}
                            pathDraw.lineTo(ev.getX(), ev.getY());
                            break;
                    }
                    break;

                case MotionEvent.ACTION_UP:
                	switch (mode) {
                	case MODE_DRAG:
                		instance.setMode(MODE_NONE);
                        float x = ev.getX() - pointStart.x;
                        float y = ev.getY() - pointStart.y;
                        // The total offset since ACTION_DOWN moves the pivot, so later zooms turn
                        // around the dragged photo.
                        pointPhotoCenter.x += x;
                        pointPhotoCenter.y += y;
                		break;
                	case MODE_PAINT:
                		pathDraw.close();
                		break;
                    case MODE_ZOOM_ROTATE:
                        instance.setMode(MODE_NONE);
                        break;
                    }
                    break;
            }
            // Every event re-applies the matrix and redraws. Returning true consumes the event, so
            // the view keeps receiving the moves and the up of the gesture.
            instance.setImageMatrix(matrixMain);
            instance.invalidate();
            if (childTouchListener != null) {
                childTouchListener.onTouch(v, ev);
            }
            return true;
        }
    }
}
