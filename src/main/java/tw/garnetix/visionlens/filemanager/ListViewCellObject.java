/*
 * Holds one list row, pairing a card's PListObject with the download percentage shown for it; the
 * percentage starts at 0 and is set by the activity as progress arrives.
 */
package tw.garnetix.visionlens.filemanager;

import tw.garnetix.visionlens.xmlparser.PListObject;

public class ListViewCellObject {
	private int pgPercentNow = 0;
	private PListObject obj;

	public ListViewCellObject(PListObject obj) {
		this.obj = obj;

	}

	public String getFileName() {
		return obj.name;
	}

	public void setPgPercentNow(int value) {
		pgPercentNow = value;
	}

	public int getpgPercentNow() {
		return pgPercentNow;
	}

	public void setPListObj(PListObject obj) {
		this.obj = obj;
	}

	public PListObject getPListObj() {
		return this.obj;
	}
}
