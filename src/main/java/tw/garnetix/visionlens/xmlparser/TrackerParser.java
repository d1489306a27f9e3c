/*
 * Reads a tracker configuration XML and returns the name attribute of every ImageTarget element,
 * in document order, as a String array. parse sets up a namespace-aware SAX parser and runs the
 * inner handler over the file. The handler's startDocument creates the list that startElement
 * fills, and getNameList copies it out, so getNameList only works after a parse has started.
 */
package tw.garnetix.visionlens.xmlparser;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class TrackerParser {
	public static TrackerParser instance = null;

	public static TrackerParser getInstance() {
		if (instance == null)
			instance = new TrackerParser();
		return instance;
	}
	
	public String[] parse(File plist) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// SAXHandler reads localName, which is only filled in by a namespace-aware parser.
		factory.setNamespaceAware(true);
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			// the parser does not support these features
		}
		SAXParser parser = factory.newSAXParser();
		
		SAXHandler handler = new SAXHandler();
		parser.parse(plist, handler);

		String nameList[] = handler.getNameList();
		
		return nameList;
	}

	class SAXHandler extends DefaultHandler {
		private ArrayList<String> nameList = null;
		
		public String[] getNameList() {
			String[] list = new String[nameList.size()];
			for(int i = 0; i<nameList.size(); i++){
				list[i] = nameList.get(i);
			}
			return list;
		}

		@Override
		public void startDocument(){
			nameList = new ArrayList<String>();
		}

		@Override
		public void startElement(String uri, String localName, String qName,
										Attributes attrs) {
			// Root and Tracking elements are skipped, and any element other than ImageTarget is
			// ignored as well.
			if (localName.equals(TRACKER_ROOT))
				return;
			
			if (localName.equals(ELEMENT_TRACKING)){
				return;
			} else if (localName.equals(ELEMENT_IMAGE_TARGET)){
				// getIndex returns -1 when the element has no name attribute, and getValue(-1)
				// returns null, so such a target adds a null entry.
				String path = attrs.getValue(attrs.getIndex(ATTRIBUTE_NAME));
				nameList.add(path);
			}
		}

	}
	
	public static final String TRACKER_ROOT = "QCARConfig";
	public static final String ELEMENT_TRACKING = "Tracking";
	public static final String ELEMENT_IMAGE_TARGET = "ImageTarget";
	public static final String ATTRIBUTE_NAME = "name";
}
