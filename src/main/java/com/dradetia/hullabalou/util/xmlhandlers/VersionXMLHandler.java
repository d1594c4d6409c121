/*
 * Reads version, updateurl and message values inside a response element into a VersionDataset. A
 * response start creates the dataset and enables collection; each element start resets the text
 * buffer, characters fill it, and closing one of the three named elements copies the buffer into
 * the dataset. getParsedData returns null until a response element has started.
 */
package com.dradetia.hullabalou.util.xmlhandlers;

import com.dradetia.hullabalou.data.VersionDataset;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class VersionXMLHandler extends DefaultHandler {

	private VersionDataset _result;
	private StringBuilder _sb = null;
	private boolean _bStarted = false;
	
	public VersionDataset getParsedData() {
		return this._result;
	}
	
	@Override
	public void warning(SAXParseException e) {
		_bStarted = false;
	}
	
	@Override
	public void error(SAXParseException e) {
		
	}
	
	@Override
	public void fatalError(SAXParseException e) {
		_bStarted = false;
	}
	
	public void startDocument() throws SAXException {
	}

	public void endDocument() throws SAXException {
	}

	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		_sb = new StringBuilder();
		if (localName.equals("response")) {
			_result = new VersionDataset();
			_bStarted = true;
		} 
	}

	/**
	 * The version text is parsed with Integer.valueOf, so surrounding whitespace or any non-digit
	 * throws NumberFormatException.
	 */
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		if(_bStarted) { 		
			if (localName.equals("version"))
				_result.setVersion(Integer.valueOf(_sb.toString()));
			if (localName.equals("updateurl"))
				_result.setUpdateUrl(_sb.toString());
			if (localName.equals("message"))
				_result.setMessage(_sb.toString());
			_sb = new StringBuilder();
		}
	}

	public void characters(char[] ch, int start, int length) {		
		String s = new String(ch, start, length);
		_sb.append(s);
	}
	
}
