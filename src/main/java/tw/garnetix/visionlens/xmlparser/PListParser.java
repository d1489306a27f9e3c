/*
 * Turns a card plist file into a PListObject. XMLParser yields a table of nested HashMaps,
 * ArrayLists and Strings, and parse copies each known key into a typed field, converting numeric
 * strings and supplying defaults for optional keys. Asset lists come in two layouts, a per-group
 * Anis list or flat As/Ts/Flm lists, and both end up in the same fields. Touch and action maps are
 * converted in place, so the returned object shares those maps with the parsed table. commit
 * relies on the filePath that parse sets last.
 */
package tw.garnetix.visionlens.xmlparser;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;

import tw.garnetix.visionlens.Util;

public class PListParser {

	/**
	 * Short plist key names. Each constant must match the key text in the card files exactly,
	 * because parse looks values up by these strings.
	 */
	public static final String KEY_NAME = "Name";
	public static final String KEY_CARDID = "CD";
	public static final String KEY_TYPEID = "TD";
	public static final String KEY_SERIESID = "SD";
	public static final String KEY_ANIMATIONID = "AD";
	public static final String KEY_CUSTOMIZEID = "CSD";
	public static final String KEY_COMBO_NUMBER = "Cr";

	public static final String KEY_ANIS = "Anis";
	public static final String KEY_ANIMAS = "animas";
	public static final String KEY_ANIS_GROUP = "AG";
	public static final String KEY_ANIS_TO_CHANGE = "anisToChange";
	public static final String KEY_GOODS = "Gs";

	public static final String KEY_TYPE = "Type";
	public static final String KEY_URL = "URL";
	public static final String KEY_MESSAGE = "MSG";

	public static final String KEY_IS_SECRET = "it";
	public static final String KEY_TRACKER_POSITION = "tn";
	public static final String KEY_LOOP_FLAG = "Lg";
	public static final String KEY_FPS_VALUE = "Fe";
	public static final String KEY_AD_BTN_NAME = "Ae";
	public static final String KEY_AD_BTN_LINK = "Ak";

	public static final String KEY_OPEN_ANIMATION = "OA";
	
	public static final String KEY_VOICE_FRAME_NUM = "voiceFrameNum";
	
	public static final String KEY_VOIDE_ANIS_NUM = "voiceAnisNum";

	public static final String KEY_INDEX = "index";

	public static final String KEY_X = "X";
	public static final String KEY_Y = "Y";
	public static final String KEY_Z = "Z";

	public static final String KEY_FILM = "film";
	public static final String KEY_FILMS = "Flm";
	public static final String KEY_ANIMATIONS = "As";
	public static final String KEY_TEXTURES = "Ts";
	public static final String KEY_ICONS = "is";
	public static final String KEY_FRAME_DATAS = "Fs";
	public static final String KEY_FRAME_XMLS = "Frs";
	public static final String KEY_MUSICS = "ms";
	public static final String KEY_VOICE = "ve";
	public static final String KEY_INFORMATIONS = "Ins";
	public static final String KEY_FB_FEED = "Fd";
	public static final String KEY_TOUCH_MAP = "Tm";
	public static final String KEY_VISIBLE = "V";
	public static final String KEY_VISIBLE_MAP = "Vm";
	public static final String KEY_ACTION_MAP = "Am";
	public static final String KEY_TEXTURE_MAP = "tpm";
	public static final String KEY_TEXTURE_INDEX = "tpi";
	public static final String KEY_ACTION_MAP_INDEX = "A";
	public static final String KEY_END_FRAME = "EF";
	public static final String KEY_RADIUS = "R";
	public static final String KEY_RADIUS_X = "Rx";
	public static final String KEY_RADIUS_Y = "Ry";
	public static final String KEY_RADIUS_Z = "Rz";
	public static final String KEY_PIVOT_X = "Px";
	public static final String KEY_PIVOT_Y = "Py";
	public static final String KEY_PIVOT_Z = "Pz";
	public static final String KEY_ANIME = "xyz";
	public static final String KEY_TEXTURE = "eks";
	public static final String KEY_STATUS_OF_FILE = "se";
	public static final String KEY_TOTAL_FILE_SIZE = "te";
	public static final String KEY_START_FRAME = "SF";
	public static final String KEY_ENDING_ACTION = "EA";
	public static final String KEY_FPS = "FPS";
	
	public static final String KEY_FRAME_NUM = "Fm";
	public static final String KEY_EFFECT_NUM = "Em";
	public static final String KEY_EFFECT_ANIS_NUM = "EAm";
	
	public static final String PLIST_TITLE = "plist";
	public static final String KEY_STATUS = "status";
	public static final String ELEMENT_KEY = "key";
	public static final String ELEMENT_ARRAY = "array";
	public static final String ELEMENT_DICT = "dict";
	public static final String KEY_STATE_REGION = "Sn";
	public static final String KEY_SENDER = "Sr";
	public static final String KEY_RECEIVED_DATE = "Re";
	public static final String KEY_LAST_VIEWED_DATE = "Le";
	public static final String KEY_VERSION = "Vn";
	public static final String KEY_MIN_APP_VERSION = "AV";

	/**
	 * Values of an action entry's Type key after parse turns it into an Integer.
	 */
	public static final int ACTION_MAP_TYPE_URL = 0;

	public static final int ACTION_MAP_TYPE_ANIS = 1;

	/**
	 * Values of a touch entry's V key after parse turns it into an Integer.
	 */
	public static final int TOUCH_MAP_INVISIBLE = 0;

	public static final int TOUCH_MAP_VISIBLE = 1;

	/**
	 * parse maps the numeric se code as follows: 0 is DOWNLOADING, 1 is PREPARING, 2 is UPDATE, 4
	 * is OKFILE, 5 is MISS_VERSION, and 3 or any other number is NGFILE.
	 */
	public enum STATUS_OF_FILE {
		DOWNLOADING, PREPARING, UPDATE, NGFILE, OKFILE, MISS_VERSION
	}

	public enum PLIST_STATE {
		EMPTY, DEFAULT, INCOMPLETE, HAS_UPDATE, READY
	}

	public static PListParser instance = null;

	/**
	 * Creates one shared instance on the first call. The parser has no instance fields, so every
	 * parse call starts fresh.
	 */
	public static PListParser getInstance() {
		if (instance == null)
			instance = new PListParser();
		return instance;
	}

	/**
	 * Throws if the file cannot be parsed, or if a required key is missing or not a number. te,
	 * se, it, tn, Lg, Fe, Sn, Re, Le and Vn are read without a presence check, so a missing one
	 * reaches parseInt, parseLong or parseDouble as null. Optional keys are tested with
	 * containsKey first.
	 */
	public PListObject parse(File plist) throws Exception {
		XMLParser xmlParser = new XMLParser();
		HashMap<String, Object> pListTable = xmlParser.parse(plist);

		PListObject plistObj = new PListObject();
		plistObj.name = (String) pListTable.get(KEY_NAME);
		plistObj.cardId = (String) pListTable.get(KEY_CARDID);
		plistObj.typeId = (String) pListTable.get(KEY_TYPEID);
		plistObj.seriesId = (String) pListTable.get(KEY_SERIESID);
		plistObj.animationId = (String) pListTable.get(KEY_ANIMATIONID);
		plistObj.customizeId = (String) pListTable.get(KEY_CUSTOMIZEID);
		// Cr is optional: when it is absent, "0" is parsed and comboNumber becomes 0.
		plistObj.comboNumber = Integer.parseInt(pListTable
				.containsKey(KEY_COMBO_NUMBER) ? (String) pListTable
				.get(KEY_COMBO_NUMBER) : "0");

		// Grouped layout: every Anis entry must hold both an xyz list and an eks list, and the
		// file names are appended in group order. For example, groups xyz [a1, a2] and [a3] give
		// animations {a1, a2, a3}.
		if (pListTable.containsKey(KEY_ANIS)) {
			plistObj.anis = (ArrayList<HashMap<String, Object>>) pListTable
					.get(KEY_ANIS);
			ArrayList<String> animeList = new ArrayList<String>();
			ArrayList<String> textureList = new ArrayList<String>();
			ArrayList<String> filmList = new ArrayList<String>();
			for (HashMap<String, Object> anis : plistObj.anis) {
				ArrayList<String> animes = (ArrayList<String>) anis
						.get(KEY_ANIME);
				for (String fileName : animes) {
					animeList.add(fileName);
				}
				ArrayList<String> textures = (ArrayList<String>) anis
						.get(KEY_TEXTURE);
				for (String fileName : textures) {
					textureList.add(fileName);
				}
				// Only the first non-empty film across all groups is kept; later films are
				// collected but never used.
				if (anis.containsKey(KEY_FILM)) {
					String fileName = (String) anis.get(KEY_FILM);
					if (!fileName.isEmpty()) {
						filmList.add(fileName);
					}
				}
			}
			plistObj.animations = animeList.toArray(new String[0]);
			plistObj.textures = textureList.toArray(new String[0]);
			if (!filmList.isEmpty()) {
				plistObj.film = filmList.get(0);
			}
		} else if (pListTable.containsKey(KEY_ANIMATIONS)) {
			ArrayList<String> animeList = (ArrayList<String>) pListTable
					.get(KEY_ANIMATIONS);
			ArrayList<String> textureList = (ArrayList<String>) pListTable
					.get(KEY_TEXTURES);
			ArrayList<String> filmList = (ArrayList<String>) pListTable
					.get(KEY_FILMS);
			HashMap<String, Object> anis = new HashMap<String, Object>();
			anis.put(KEY_ANIME, animeList);
			anis.put(KEY_TEXTURE, textureList);
			ArrayList<HashMap<String, Object>> anisList = new ArrayList<HashMap<String, Object>>();
			anisList.add(anis);
			plistObj.anis = anisList;
			plistObj.animations = Util.toStringList(animeList);
			plistObj.textures = Util.toStringList(textureList);
			if (filmList != null && !filmList.isEmpty()) {
				plistObj.film = Util.toStringList(filmList)[0];
			}
		}
		plistObj.icons = Util.toStringList((ArrayList<String>) pListTable
				.get(KEY_ICONS));
		plistObj.musics = Util.toStringList((ArrayList<String>) pListTable
				.get(KEY_MUSICS));
		plistObj.frameDatas = Util.toStringList((ArrayList<String>) pListTable
				.get(KEY_FRAME_DATAS));
		plistObj.frameXmls = Util.toStringList((ArrayList<String>) pListTable
				.get(KEY_FRAME_XMLS));
		plistObj.informations = Util
				.toStringList((ArrayList<String>) pListTable
						.get(KEY_INFORMATIONS));
		plistObj.fbFeed = (String) pListTable.get(KEY_FB_FEED);
		plistObj.voice = Util.toStringList((ArrayList<String>) pListTable
				.get(KEY_VOICE));
		plistObj.totalFileSize = Double.parseDouble((String) pListTable
				.get(KEY_TOTAL_FILE_SIZE));
		// Example: se "4" gives OKFILE, while "3" falls to the default branch and gives NGFILE.
		switch (Integer.parseInt((String) pListTable.get(KEY_STATUS_OF_FILE))) {
		case 0:
			plistObj.statusOfFile = STATUS_OF_FILE.DOWNLOADING;
			break;
		case 1:
			plistObj.statusOfFile = STATUS_OF_FILE.PREPARING;
			break;
		case 2:
			plistObj.statusOfFile = STATUS_OF_FILE.UPDATE;
			break;
		case 4:
			plistObj.statusOfFile = STATUS_OF_FILE.OKFILE;
			break;
		case 5:
			plistObj.statusOfFile = STATUS_OF_FILE.MISS_VERSION;
			break;
		default:
			plistObj.statusOfFile = STATUS_OF_FILE.NGFILE;
			break;
		}
		// Any non-zero value of it, such as "2", marks the card as secret.
		plistObj.isSecret = Integer.parseInt((String) pListTable
				.get(KEY_IS_SECRET)) != 0;
		plistObj.trackerPosition = Integer.parseInt((String) pListTable
				.get(KEY_TRACKER_POSITION));
		plistObj.loopFlag = Integer.parseInt((String) pListTable
				.get(KEY_LOOP_FLAG));
		plistObj.fpsValue = Integer.parseInt((String) pListTable
				.get(KEY_FPS_VALUE));
		plistObj.adBtnName = (String) pListTable.get(KEY_AD_BTN_NAME);
		plistObj.adBtnLink = (String) pListTable.get(KEY_AD_BTN_LINK);

		if (pListTable.containsKey(KEY_FRAME_NUM)) {
			plistObj.frameNum = Util
					.toStringList((ArrayList<String>) pListTable
							.get(KEY_FRAME_NUM));
		}
		if (pListTable.containsKey(KEY_EFFECT_NUM)) {
			plistObj.effectNum = Util
					.toStringList((ArrayList<String>) pListTable
							.get(KEY_EFFECT_NUM));
		}
		
		// An EAm list with no items is treated like a missing key. Example: Em with three items
		// and no usable EAm gives {"0","0","0"}, so the two arrays have the same length. Without
		// Em as well, effectAnisNum stays null.
		boolean isSetEffectAnisNum = false;
		if (pListTable.containsKey(KEY_EFFECT_ANIS_NUM)) {
			// this property is optional; default to "0" per effect below
			ArrayList<String> tmpList =
				(ArrayList<String>) pListTable.get(KEY_EFFECT_ANIS_NUM);
			if(tmpList.size()>0){
				plistObj.effectAnisNum = Util.toStringList(tmpList);
				isSetEffectAnisNum = true;
			}
		}
		if (!isSetEffectAnisNum && plistObj.effectNum!=null) {
			plistObj.effectAnisNum = new String[plistObj.effectNum.length];
			for (int i = 0; i < plistObj.effectAnisNum.length; i++) {
				plistObj.effectAnisNum[i] = "0";
			}
		}

		plistObj.stateRegion = Integer.parseInt((String) pListTable
				.get(KEY_STATE_REGION));
		// Gs is optional and defaults to 0.
		plistObj.goods = pListTable.containsKey(KEY_GOODS) ? Integer
				.parseInt((String) pListTable.get(KEY_GOODS)) : 0;
		plistObj.sender = (String) pListTable.get(KEY_SENDER);
		plistObj.receivedDate = Long.parseLong((String) pListTable
				.get(KEY_RECEIVED_DATE));
		plistObj.lastViewedDate = Long.parseLong((String) pListTable
				.get(KEY_LAST_VIEWED_DATE));
		plistObj.Version = Integer.parseInt((String) pListTable.get(KEY_VERSION));
		// If OA is absent or "1", the result is true. Any other number gives false, and an empty
		// OA leaves the field at its default of false.
		if (pListTable.containsKey(KEY_OPEN_ANIMATION)) {
			String openAnimation = (String) pListTable.get(KEY_OPEN_ANIMATION);
			if (openAnimation.length() != 0) {
				plistObj.isOpenAnimation = (Integer.parseInt(openAnimation) == 1);
			}
		} else {
			plistObj.isOpenAnimation = true;
		}
		// voiceFrameNum and voiceAnisNum are reset to 0 first, so a missing or empty key leaves 0.
		plistObj.voiceFrameNum = 0;
		if (pListTable.containsKey(KEY_VOICE_FRAME_NUM)) {
			String voiceFrameNumStr = (String) pListTable.get(KEY_VOICE_FRAME_NUM);
			if (voiceFrameNumStr.length() != 0) {
				plistObj.voiceFrameNum = Integer.valueOf(voiceFrameNumStr);
			}
		}
		plistObj.voiceAnisNum = 0;
		if (pListTable.containsKey(KEY_VOIDE_ANIS_NUM)) {
			String voiceAnisNumStr = (String) pListTable.get(KEY_VOIDE_ANIS_NUM);
			if (voiceAnisNumStr.length() != 0) {
				plistObj.voiceAnisNum = Integer.valueOf(voiceAnisNumStr);
			}
		}
		if (pListTable.containsKey(KEY_MIN_APP_VERSION)) {
			plistObj.minAppVersion = (String) pListTable
					.get(KEY_MIN_APP_VERSION);
		}

		// Rewrites each touch entry in place: V and A become Integer, and X, Y and Z become Float,
		// and all five keys are required. R is optional. When Rx is present, Ry, Rz, Px, Py and Pz
		// must be present too, and all six become Float. Code reading touchMap must therefore cast
		// these values to Integer and Float, not String.
		if (pListTable.containsKey(KEY_TOUCH_MAP)) {
			ArrayList<HashMap<String, Object>> touchMap = (ArrayList<HashMap<String, Object>>) pListTable
					.get(KEY_TOUCH_MAP);
			for (HashMap<String, Object> tm : touchMap) {
				String v = (String) tm.get(KEY_VISIBLE);
				String x = (String) tm.get(KEY_X);
				String y = (String) tm.get(KEY_Y);
				String z = (String) tm.get(KEY_Z);
				String a = (String) tm.get(KEY_ACTION_MAP_INDEX);
				tm.put(KEY_VISIBLE, Integer.parseInt(v));
				tm.put(KEY_X, Float.parseFloat(x));
				tm.put(KEY_Y, Float.parseFloat(y));
				tm.put(KEY_Z, Float.parseFloat(z));
				tm.put(KEY_ACTION_MAP_INDEX, Integer.parseInt(a));

				if (tm.containsKey(KEY_RADIUS)) {
					tm.put(KEY_RADIUS,
							Float.parseFloat((String) tm.get(KEY_RADIUS)));
				}
				if (tm.containsKey(KEY_RADIUS_X)) {
					String rx = (String) tm.get(KEY_RADIUS_X);
					String ry = (String) tm.get(KEY_RADIUS_Y);
					String rz = (String) tm.get(KEY_RADIUS_Z);
					String px = (String) tm.get(KEY_PIVOT_X);
					String py = (String) tm.get(KEY_PIVOT_Y);
					String pz = (String) tm.get(KEY_PIVOT_Z);
					tm.put(KEY_RADIUS_X, Float.parseFloat(rx));
					tm.put(KEY_RADIUS_Y, Float.parseFloat(ry));
					tm.put(KEY_RADIUS_Z, Float.parseFloat(rz));
					tm.put(KEY_PIVOT_X, Float.parseFloat(px));
					tm.put(KEY_PIVOT_Y, Float.parseFloat(py));
					tm.put(KEY_PIVOT_Z, Float.parseFloat(pz));
				}
				// Every Vm entry needs both index and status, and both become Integer.
				if (tm.containsKey(KEY_VISIBLE_MAP)) {
					ArrayList<HashMap<String, Object>> visibleMap = (ArrayList<HashMap<String, Object>>) tm
							.get(KEY_VISIBLE_MAP);
					for (HashMap<String, Object> vm : visibleMap) {
						String index = (String) vm.get(KEY_INDEX);
						String status = (String) vm.get(KEY_STATUS);
						vm.put(KEY_INDEX, Integer.parseInt(index));
						vm.put(KEY_STATUS, Integer.parseInt(status));
					}
				}
			}
			plistObj.touchMap = touchMap;
		}

		// Every action entry needs a Type key, which becomes an Integer matching the
		// ACTION_MAP_TYPE constants.
		if (pListTable.containsKey(KEY_ACTION_MAP)) {
			ArrayList<HashMap<String, Object>> actionMap = (ArrayList<HashMap<String, Object>>) pListTable
					.get(KEY_ACTION_MAP);
			for (HashMap<String, Object> am : actionMap) {
				am.put(KEY_TYPE, Integer.parseInt((String) am.get(KEY_TYPE)));
				if (am.containsKey(KEY_ANIS_TO_CHANGE)) {
					ArrayList<HashMap<String, Object>> anisToChange = (ArrayList<HashMap<String, Object>>) am
							.get(KEY_ANIS_TO_CHANGE);
					// Only anisToChange entries that have AG are converted. AG becomes a list of
					// Integers, and animas is then required, with every item needing SF, EF and
					// FPS, which also become Integers. Entries without AG keep their String
					// values.
					for (HashMap<String, Object> atc : anisToChange) {
						if (atc.containsKey(KEY_ANIS_GROUP)) {
							// Change all parameter to Integer
							ArrayList<String> anisGp = (ArrayList<String>) atc
									.get(KEY_ANIS_GROUP);
							ArrayList<Integer> tmpIntAG = new ArrayList<Integer>(
									anisGp.size());
							for (String s : anisGp) {
								tmpIntAG.add(Integer.parseInt(s));
							}
							atc.put(KEY_ANIS_GROUP, tmpIntAG);
							// Change each anis of AG
							ArrayList<HashMap<String, Object>> ancArray = (ArrayList<HashMap<String, Object>>) atc
									.get(KEY_ANIMAS);
							for (HashMap<String, Object> ans : ancArray) {
								// Change type from String to Integer
								String sf = (String) ans.get(KEY_START_FRAME);
								String ef = (String) ans.get(KEY_END_FRAME);
								String fps = (String) ans.get(KEY_FPS);
								ans.put(KEY_START_FRAME, Integer.parseInt(sf));
								ans.put(KEY_END_FRAME, Integer.parseInt(ef));
								ans.put(KEY_FPS, Integer.parseInt(fps));
							}
						}
					}
				}

				// EA is optional and becomes an Integer when present.
				if (am.containsKey(KEY_ENDING_ACTION)) {
					am.put(KEY_ENDING_ACTION,
							Integer.parseInt((String) am.get(KEY_ENDING_ACTION)));
				}
			}
			plistObj.actionMap = actionMap;
		}
		// Set last and on every successful parse, so the returned object can be passed to commit,
		// which reopens this path.
		plistObj.filePath = plist.getAbsolutePath();
		return plistObj;
	}

	/**
	 * Opens the file the object was parsed from and hands the object and that stream to
	 * EditableParser.commit. obj.filePath must be non-null, or the File constructor throws.
	 */
	public void commit(PListObject obj) throws Exception {
		FileInputStream input = new FileInputStream(new File(obj.filePath));
		EditableParser.commit(obj, input);
	}

}
