/*
 * Collects the text of each update element into a list, in document order. Each element start
 * begins a new buffer, characters append to it, and closing an update element adds the buffer to
 * the list; getParsedData returns null if no update element closed.
 */
package com.dradetia.hullabalou.util.xmlhandlers;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class DatabaseXMLHandler extends DefaultHandler {
	
	private StringBuilder _sb = null;
	/**
	 * Set by the first update start and cleared only by warning or fatalError; while it is false,
	 * endElement records nothing.
	 */
	private boolean _bStarted = false;
	
	private Vector<String> _items = null;
	
	public Vector<String> getParsedData() {
		return this._items;
	}
	
	@Override
	public void warning(SAXParseException e) {
		_bStarted = false;
	}
	
	/**
	 * Recoverable errors leave collection running.
	 */
	@Override
	public void error(SAXParseException e) {
		
	}
	
	@Override
	public void fatalError(SAXParseException e) {
		_bStarted = false;
	}
	
	@Override
	public void startDocument() throws SAXException {
		
	}

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		_sb = new StringBuilder();
		if (localName.equals("update")) {
			_bStarted = true;
		} 
	}

	/**
	 * The buffer is also reset when a child element closes, so only text after the last child is
	 * kept: <update>a<x>b</x>c</update> adds "c".
	 */
	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		if(_bStarted) {
			if (localName.equals("update")) {
				if(_items == null)
					_items = new Vector<String>();
				
				_items.add(_sb.toString());
			}
			
			_sb = new StringBuilder();
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {		
		String s = new String(ch, start, length);
		_sb.append(s);
	}
}
