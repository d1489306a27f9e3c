/*
 * Builds a plist document into nested HashMap and ArrayList objects with String leaves as SAX
 * events arrive. elementStack holds the open dict and array containers, innermost at index 0, and
 * putData attaches each new value or container to the innermost one. A key's text waits in mKey
 * until the next value or container uses it. getXmlMap returns the outermost container once it
 * closes, and that container must be a dict.
 */
package tw.garnetix.visionlens.xmlparser;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

class SAXHandler extends DefaultHandler {
	
	private String mKey = null;
	private boolean isKey = false;
	private boolean isValue = false;
	private ArrayList<Object> elementStack = null;
	private HashMap<String, Object> plistMap = null;
	/**
	 * SAX may split one text node across several characters calls, so the text is accumulated here
	 * and cleared after each key and each value.
	 */
	private StringBuilder elementValue = new StringBuilder();

	public HashMap<String, Object> getXmlMap() {
		return plistMap;
	}

	@Override
	public void startDocument(){
		elementStack = new ArrayList<Object>();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
									Attributes attrs) {
		if (localName.equals(PListParser.PLIST_TITLE))
			return;
		
		if (localName.equals(PListParser.ELEMENT_DICT)) {
			HashMap<String, Object> dict = new HashMap<String, Object>();
			putData(mKey, dict);
		} else if (localName.equals(PListParser.ELEMENT_KEY)) {
			isKey = true;
		} else if (localName.equals(PListParser.ELEMENT_ARRAY)) {
			ArrayList<Object> array = new ArrayList<Object>();
			putData(mKey, array);
		} else{
			isValue = true;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// isKey is not cleared when a key ends, so the mKey == null test is what keeps whitespace
		// after a key out of the buffer.
		if (isKey && mKey == null){
			elementValue.append(ch, start, length);
		} else if (isValue){
			elementValue.append(ch, start, length);
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) {
		if (localName.equals(PListParser.ELEMENT_ARRAY) || localName.equals(PListParser.ELEMENT_DICT)){
			// The last container to close is the outermost one. Index 0 is removed because it is
			// always the innermost open container.
			if (elementStack.size() == 1)
				plistMap = (HashMap<String, Object>) elementStack.get(0);
			elementStack.remove(0);
		} else if (localName.equals(PListParser.ELEMENT_KEY)){
			mKey = elementValue.toString();
			elementValue.delete(0, elementValue.length());
		} else if (isValue){
			// true and false are empty elements, so their names are their values
			putData(mKey, localName.equals("true") || localName.equals("false") ? localName
					: elementValue.toString());
		}
	}

	/**
	 * Arrays ignore the key, while dicts store the value under it, so a value with no preceding
	 * key lands under null. Containers are pushed so that later values nest inside them until
	 * endElement pops them.
	 */
	private void putData(String key, Object value) {
		if (elementStack.size() != 0) {
			Object elementObj = elementStack.get(0);
			if (elementObj instanceof ArrayList) {
				ArrayList<Object> parentArray = (ArrayList<Object>) elementObj;
				parentArray.add(value);
			} else if (elementObj instanceof HashMap) {
				HashMap<String, Object> parentMap = (HashMap<String, Object>) elementObj;
				parentMap.put(key, value);
			}
		}
		if(value instanceof ArrayList || value instanceof HashMap)
			elementStack.add(0, value);
		mKey = null;
		isValue = false;
		isKey = false;
		elementValue.delete(0, elementValue.length());
	}
}
