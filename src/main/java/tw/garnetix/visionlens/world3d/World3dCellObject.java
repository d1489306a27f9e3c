/*
 * Row data for one ad. image is filled in later by the banner download and stays null until then.
 */
package tw.garnetix.visionlens.world3d;

import android.graphics.Bitmap;

public class World3dCellObject {
	public String cardId = "";
	public String adPicLink = "";
	public String adMessage = "";
	public String adLink = "";
	public int adLooksGood = 0;
	public String gps = "";
	public Bitmap image = null;
}
