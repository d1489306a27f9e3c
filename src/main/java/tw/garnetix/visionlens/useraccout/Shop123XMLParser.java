/*
 * Collects a member-login XML response into a UserData object as a SAX ContentHandler.
 * startDocument sets both flags to false and creates a fresh UserData. startElement clears the
 * text buffer, characters appends to it, and endElement copies the buffer into the matching
 * UserData field. isShop123XML turns true once an api_member_login_auth element appears, and
 * isReady turns true at endDocument, so callers should check both before reading userdata. Only
 * localName is matched, so the parser must report namespaces for the names to be filled in.
 */
package tw.garnetix.visionlens.useraccout;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class Shop123XMLParser implements ContentHandler {

	/**
	 * A new object replaces this one at each startDocument, so each parse with this handler starts
	 * from an empty UserData.
	 */
	public UserData userdata;
	private boolean isShop123XML = false;
	private boolean isReady = false;
	/**
	 * Holds the text of the element being read and is reset at every start tag.
	 */
	private String valueOfitem;

	@Override
	public void startDocument() throws SAXException {
		setShop123XML(false);
		setReady(false);
		userdata = new UserData();
	}

	@Override
	public void endDocument() throws SAXException {
		this.setReady(true);
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes atts) throws SAXException {
		valueOfitem = "";
		// The member branches are empty, so apart from clearing the buffer only
		// api_member_login_auth has any effect here.
		if (localName.equals("auth_status")) {

		} else if (localName.equals("member_name")) {

		} else if (localName.equals("member_e_mail")) {

		} else if (localName.equals("member_tel_m")) {

		} else if (localName.equals("member_cell")) {

		} else if (localName.equals("member_city")) {

		} else if (localName.equals("member_zip")) {

		} else if (localName.equals("member_address")) {

		} else if (localName.equals("api_member_login_auth")) {
			setShop123XML(true);
		}
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		// For example, <member_city>Taipei</member_city> stores "Taipei" in member_city, and
		// elements with other names are dropped.
		if (localName.equals("auth_status")) {
			userdata.auth_status = valueOfitem;
		} else if (localName.equals("member_name")) {
			userdata.member_name = valueOfitem;
		} else if (localName.equals("member_e_mail")) {
			userdata.member_e_mail = valueOfitem;
		} else if (localName.equals("member_tel_m")) {
			userdata.member_tel_m = valueOfitem;
		} else if (localName.equals("member_cell")) {
			userdata.member_cell = valueOfitem;
		} else if (localName.equals("member_city")) {
			userdata.member_city = valueOfitem;
		} else if (localName.equals("member_zip")) {
			userdata.member_zip = valueOfitem;
		} else if (localName.equals("member_address")) {
			userdata.member_address = valueOfitem;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// Appends the chunk, because SAX may deliver one text node over several characters calls.
		valueOfitem += String.valueOf(ch, start, length);
	}

	@Override
	public void endPrefixMapping(String prefix) throws SAXException {
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length)
			throws SAXException {
	}

	@Override
	public void processingInstruction(String target, String data)
			throws SAXException {
	}

	@Override
	public void setDocumentLocator(Locator locator) {
	}

	@Override
	public void skippedEntity(String name) throws SAXException {
	}

	@Override
	public void startPrefixMapping(String prefix, String uri)
			throws SAXException {
	}

	public boolean isShop123XML() {
		return isShop123XML;
	}

	private void setShop123XML(boolean isShop123XML) {
		this.isShop123XML = isShop123XML;
	}

	/**
	 * Returns true only after endDocument has run, and stays false while parsing is in progress or
	 * if it stops early.
	 */
	public boolean isReady() {
		return isReady;
	}

	private void setReady(boolean isReady) {
		this.isReady = isReady;
	}
}
