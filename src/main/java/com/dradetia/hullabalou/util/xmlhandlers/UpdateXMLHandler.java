package com.dradetia.hullabalou.util.xmlhandlers;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler reading the number in the version element of an update-version document.
 */
public class UpdateXMLHandler extends DefaultHandler {

	private int _version = 0;
	private StringBuilder _sb = null;
	
	public int getParsedData() {
		// 0 if no version element was seen.
		return this._version;
	}
	
	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		_sb = new StringBuilder();
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		if (localName.equals("version"))
			_version = Integer.parseInt(_sb.toString().trim());
	}

	@Override
	public void characters(char[] ch, int start, int length) {		
		_sb.append(ch, start, length);
	}
}
