package tw.garnetix.visionlens.filemanager;

/**
 * Orders for FileListAdapter.runSort. DEFAULT is used on load, and TIME and SIZE come from the
 * menu.
 */
enum SORT_TYPE {
	/* 預設排序 */
	DEFAULT,
	/* 送信者排序 */
	SENDER,
	/* 大小排序 */
	SIZE,
	/* 送信時間排序 */
	TIME,
}
