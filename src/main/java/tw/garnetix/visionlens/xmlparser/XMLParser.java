package tw.garnetix.visionlens.xmlparser;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * Reads a plist into nested HashMap and ArrayList objects (see SAXHandler); the root dict is the
 * result.
 */
public class XMLParser {

	public HashMap<String, Object> parse(File plist) throws Exception {
		SAXHandler handler = new SAXHandler();
		newParser().parse(plist, handler);
		return handler.getXmlMap();
	}

	/**
	 * A null stream throws IllegalArgumentException. The stream is not closed here.
	 */
	public HashMap<String, Object> parse(InputStream input) throws Exception {
		SAXHandler handler = new SAXHandler();
		newParser().parse(input, handler);
		return handler.getXmlMap();
	}

	private SAXParser newParser() throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// SAXHandler reads localName, which is only filled in by a namespace-aware parser.
		factory.setNamespaceAware(true);
		// Neither the plist DTD nor external entities are fetched. A parser that rejects these
		// feature names is still used, just without the setting.
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (Exception e) {
			// the parser does not support these features
		}
		return factory.newSAXParser();
	}
}
