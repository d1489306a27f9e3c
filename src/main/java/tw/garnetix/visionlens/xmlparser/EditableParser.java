package tw.garnetix.visionlens.xmlparser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes the values a PListObject may change (se, Gs, Le, Name, CD) back into its plist file and
 * leaves every other entry as it was.
 */
public class EditableParser {

	/**
	 * input is the plist at obj.filePath; it is closed here. The new document goes to a temp file
	 * that then replaces the plist, so a failed write leaves the old file whole.
	 */
	public static void commit(PListObject obj, FileInputStream input) throws Exception {
		Document doc;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
				// the parser does not support these features
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.parse(input);
		} finally {
			input.close();
		}

		Element dict = firstChildElement(doc.getDocumentElement(), PListParser.ELEMENT_DICT);
		if (dict == null)
			throw new IOException("no top-level dict in " + obj.filePath);
		setValue(doc, dict, PListParser.KEY_STATUS_OF_FILE, "integer", String.valueOf(obj.statusOfFile.ordinal()));
		setValue(doc, dict, PListParser.KEY_GOODS, "integer", String.valueOf(obj.goods));
		setValue(doc, dict, PListParser.KEY_LAST_VIEWED_DATE, "integer", String.valueOf(obj.lastViewedDate));
		setValue(doc, dict, PListParser.KEY_NAME, "string", obj.name);
		setValue(doc, dict, PListParser.KEY_CARDID, "string", obj.cardId);

		File plist = new File(obj.filePath);
		File temp = new File(obj.filePath + ".tmp");
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		DocumentType docType = doc.getDoctype();
		if (docType != null) {
			if (docType.getPublicId() != null)
				transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, docType.getPublicId());
			if (docType.getSystemId() != null)
				transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, docType.getSystemId());
		}
		doc.setXmlStandalone(true);
		transformer.transform(new DOMSource(doc), new StreamResult(temp));
		if (!temp.renameTo(plist))
			throw new IOException("cannot replace " + obj.filePath);
	}

	/**
	 * Replaces the text of the value element that follows <key>key</key> in dict, or appends the
	 * key and a new valueTag element when the key is absent. A null value leaves the element empty.
	 */
	private static void setValue(Document doc, Element dict, String key, String valueTag, String value) {
		for (Node n = dict.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && PListParser.ELEMENT_KEY.equals(nameOf(n))
					&& key.equals(n.getTextContent())) {
				Node valueNode = n.getNextSibling();
				while (valueNode != null && !(valueNode instanceof Element))
					valueNode = valueNode.getNextSibling();
				if (valueNode != null) {
					valueNode.setTextContent(value);
					return;
				}
			}
		}
		Element keyElement = doc.createElement(PListParser.ELEMENT_KEY);
		keyElement.setTextContent(key);
		Element valueElement = doc.createElement(valueTag);
		valueElement.setTextContent(value);
		dict.appendChild(keyElement);
		dict.appendChild(valueElement);
	}

	private static Element firstChildElement(Element parent, String name) {
		if (name.equals(nameOf(parent)))
			return parent;
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && name.equals(nameOf(n)))
				return (Element) n;
		}
		return null;
	}

	private static String nameOf(Node n) {
		return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
	}
}
