/*
 * Loads textures and animation models into native code, in two passes over the same list of
 * animation entries. The first pass uploads bitmaps: an optional opening texture from the app
 * assets, then every path in each entry's "eks" list. The second pass loads model files: two
 * optional opening models, then every file named in each entry's "xyz" list. Each model slot is
 * initialised before its file is loaded. As parse moves forward, hintCode records how far it got,
 * so after an exception getHintCode tells which stage was reached.
 */
package tw.garnetix.visionlens;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class Min3dMD2Loader {
	/**
	 * Progress marker set at successive stages of parse, from 0 up to 10 on success; for example,
	 * 5 means a bitmap from an "eks" list came back null.
	 */
	private int hintCode;
	private final int HINT_CODE_00 = 0;
	private final int HINT_CODE_01 = 1;
	private final int HINT_CODE_02 = 2;
	private final int HINT_CODE_03 = 3;
	private final int HINT_CODE_04 = 4;
	private final int HINT_CODE_05 = 5;
	private final int HINT_CODE_06 = 6;
	private final int HINT_CODE_07 = 7;
	private final int HINT_CODE_08 = 8;
	private final int HINT_CODE_09 = 9;
	private final int HINT_CODE_10 = 10;
	
	
	private AssetManager mAssets;
	
    public Min3dMD2Loader (AssetManager assets) {
    	hintCode = HINT_CODE_00;
    	mAssets = assets;
    }
    
    /**
     * Each map in anis must hold ArrayList<String> values under "eks" and "xyz". The casts are
     * unchecked, so a missing key fails with a NullPointerException at size().
     */
    public void parse (ArrayList<HashMap<String,Object>> anis, boolean isOpenAnimation) throws Exception {
		if (isOpenAnimation) {
			InputStream inputTexture = mAssets.open("logo-star.eks");
			Bitmap textureOpeningBitmap = Util.readTexture(inputTexture);
			if (textureOpeningBitmap == null) {
				hintCode = HINT_CODE_01;
				throw new Exception("Read opening texture bitmap failed...");
			}
			else {
				hintCode = HINT_CODE_02;
			}
			// The bitmap is recycled right after this call, so its pixels can't be used once the
			// native side returns.
			loadOpeningTexture(textureOpeningBitmap);
			hintCode = HINT_CODE_03;
			textureOpeningBitmap.recycle();
			System.gc();
		}
		
		for (int anisIndex = 0; anisIndex < anis.size(); anisIndex++) {
			
			// The pair (anisIndex, textureIndex) picks the native texture slot that gets this
			// bitmap.
			ArrayList<String> textureList = (ArrayList<String>) anis.get(anisIndex).get("eks");
			for (int textureIndex = 0; textureIndex < textureList.size(); textureIndex++) {
				Bitmap textureBitmap = Util.readTexture(textureList.get(textureIndex));
				hintCode = HINT_CODE_04;
				if (textureBitmap == null) {
					hintCode = HINT_CODE_05;
					throw new Exception("Read texture bitmap from sd-card failed...");
				}
				loadTexture(anisIndex, textureIndex, textureBitmap);
				textureBitmap.recycle();
			}
		}
		System.gc();
		hintCode = HINT_CODE_06;
		
		// animations model data loader
		if (isOpenAnimation) {
			// The opening models take opening slots 0 and 1, in this order.
			loadOpeningAR(0, Util.getFile(Util.FOLDER_ANIMATION, "logo-box.xyz").getAbsolutePath());
			loadOpeningAR(1, Util.getFile(Util.FOLDER_ANIMATION, "logo-star.xyz").getAbsolutePath());
			hintCode = HINT_CODE_07;
		}
		for (int anisIndex = 0; anisIndex < anis.size(); anisIndex++) {
			
			ArrayList<String> animeList = (ArrayList<String>) anis.get(anisIndex).get("xyz");
			String[] animations = animeList.toArray(new String[] {});
			for (int animeIndex = 0; animeIndex < animeList.size(); animeIndex++) {
				// Slot setup, with zeros for both trailing arguments, runs before each model load.
				initialAnimeModelData(anisIndex, animeIndex, 0, 0);
				
				File objFile = Util.getFile(Util.FOLDER_ANIMATION , animations[animeIndex]);
				loadAnimeModel(anisIndex, animeIndex, objFile.getAbsolutePath());
			}
		}
		hintCode = HINT_CODE_10;
	}

    /**
     * Sets up an opening model slot, then loads the file into it. Hint codes 8 and 9 mark the
     * steps before and after the load.
     */
    private void loadOpeningAR(int animeIndex, String fileName) throws Exception {
    	initialOpeningAnimeModelData(animeIndex,0, 0);
    	hintCode = HINT_CODE_08;
		loadOpeningAnimeModel(animeIndex, fileName);
		hintCode = HINT_CODE_09;
	}
    
    
    public int getHintCode () {
    	return hintCode;
    }
    
    /**
     * Only asks for a garbage collection; data held by the native side is not touched here.
     */
    public void clear () {
    	System.gc();
    }
    
	public native void loadOpeningTexture(Bitmap bitmap);
    public native void loadTexture(int eksIndex, int sIndex, Bitmap bitmap);
    public native void initialOpeningAnimeModelData(int pgmIndex, int atype, int i);
    public native void initialAnimeModelData(int eksIndex, int sIndex, int atype, int i);
    public native void loadOpeningAnimeModel(int pgmIndex, String filePath);
    public native void loadAnimeModel(int eksIndex, int sIndex, String filePath);
}
