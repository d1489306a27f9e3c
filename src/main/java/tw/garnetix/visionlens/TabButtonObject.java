package tw.garnetix.visionlens;

/**
 * -1 marks an unset id or icon, and a null text means no label.
 */
public class TabButtonObject {
	public int id = -1;
    public String text = null;
    public int tabIconId = -1;
    public int untabIconId = -1;
}
