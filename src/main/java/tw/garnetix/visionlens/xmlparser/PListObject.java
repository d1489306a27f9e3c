/*
 * Holds one parsed card description as public fields: identifiers, asset file lists, playback
 * settings, status, and the touch and action maps. PListParser.parse fills these fields from a
 * plist, and callers read or edit them directly. filePath records the source file so that
 * PListParser.commit can reopen it. clone returns a copy with new arrays and new top-level lists,
 * but the nested maps are shared with the original.
 */
package tw.garnetix.visionlens.xmlparser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class PListObject implements Serializable {

	private static final long serialVersionUID = 1L;

	public String name = null;

	public String cardId = null;

	public String typeId = null;

	public String seriesId = null;

	public String animationId = null;

	public String customizeId = null;

	/**
	 * Starts at -1, but parse always overwrites it, and uses 0 when the plist has no Cr key.
	 */
	public int comboNumber = -1;

	/**
	 * Holds one map per group. parse keeps each entry's xyz and eks lists here and also appends
	 * them, in group order, into animations and textures.
	 */
	public ArrayList<HashMap<String, Object>> anis = null;

	public String[] animations = null;

	public String[] textures = null;

	public String[] icons = null;

	public String[] musics = null;

	public String[] frameDatas = null;

	public String[] frameXmls = null;

	public String[] informations = null;

	public String fbFeed = null;

	public String[] voice = null;

	public String film = null;

	public double totalFileSize = 0.0f;

	/**
	 * NGFILE is also what parse picks for any se code other than 0, 1, 2, 4 or 5.
	 */
	public PListParser.STATUS_OF_FILE statusOfFile = PListParser.STATUS_OF_FILE.NGFILE;

	public boolean isSecret = false;

	public int trackerPosition = 0;

	public int loopFlag = 0;

	public int fpsValue = 0;

	public String adBtnName = null;

	public String adBtnLink = null;

	public String[] frameNum = null;

	public String[] effectNum = null;

	public String[] effectAnisNum = null;

	public int stateRegion = 0;

	public int goods = 0;

	public String sender = null;

	public long receivedDate = 0;

	public long lastViewedDate = 0;

	public int Version = 0;

	public String minAppVersion = null;

	/**
	 * Starts as false, but parse sets it to true when the plist has no OA key.
	 */
	public boolean isOpenAnimation = false;

	public int voiceFrameNum = 0;
	
	public int voiceAnisNum = 0;

	/**
	 * After parse, the numeric entries of these maps hold Integer or Float objects instead of the
	 * Strings read from the XML.
	 */
	public ArrayList<HashMap<String, Object>> touchMap = null;

	public ArrayList<HashMap<String, Object>> actionMap = null;

	// Local properties
	public String filePath = null;

	/**
	 * ArrayList.clone and array clone copy only one level, so the HashMaps inside anis, touchMap
	 * and actionMap are the same objects in both copies. Editing one of those maps shows in the
	 * other, but replacing a list entry or an array element does not.
	 */
	@Override
	public PListObject clone() {
		PListObject obj = new PListObject();
		obj.name = name;
		obj.cardId = cardId;
		obj.typeId = typeId;
		obj.seriesId = seriesId;
		obj.animationId = animationId;
		obj.customizeId = customizeId;
		obj.comboNumber = comboNumber;
		if (anis != null)
			obj.anis = (ArrayList<HashMap<String, Object>>) anis.clone();
		if (icons != null)
			obj.icons = icons.clone();
		if (musics != null)
			obj.musics = musics.clone();
		if (frameDatas != null)
			obj.frameDatas = frameDatas.clone();
		if (frameXmls != null)
			obj.frameXmls = frameXmls.clone();
		if (informations != null)
			obj.informations = informations.clone();
		obj.fbFeed = fbFeed;
		if (voice != null)
			obj.voice = voice.clone();
		obj.film = film;
		obj.totalFileSize = totalFileSize;
		obj.statusOfFile = statusOfFile;
		obj.isSecret = isSecret;
		obj.trackerPosition = trackerPosition;
		obj.loopFlag = loopFlag;
		obj.fpsValue = fpsValue;
		obj.adBtnName = adBtnName;
		obj.adBtnLink = adBtnLink;
		if (frameNum != null)
			obj.frameNum = frameNum.clone();
		if (effectNum != null)
			obj.effectNum = effectNum.clone();
		if (effectAnisNum != null)
			obj.effectAnisNum = effectAnisNum.clone();
		obj.stateRegion = stateRegion;
		obj.goods = goods;
		obj.sender = sender;
		obj.receivedDate = receivedDate;
		obj.lastViewedDate = lastViewedDate;
		obj.Version = Version;
		obj.minAppVersion = minAppVersion;
		obj.isOpenAnimation = isOpenAnimation;
		obj.voiceFrameNum = voiceFrameNum;
		obj.voiceAnisNum = voiceAnisNum;
		if (touchMap != null)
			obj.touchMap = (ArrayList<HashMap<String, Object>>) touchMap.clone();
		if (actionMap != null)
			obj.actionMap = (ArrayList<HashMap<String, Object>>) actionMap.clone();
		if (animations != null)
			obj.animations = animations.clone();
		if (textures != null)
			obj.textures = textures.clone();
		obj.filePath = filePath;
		return obj;
	}

}
