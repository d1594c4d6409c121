/*
 * Builds Story objects from an RSS feed, one per item element, each tagged with the feed id given
 * to the constructor. The text buffer restarts at each element start and is stored into the
 * current story when title, link, description, pubDate or source closes; an enclosure's url
 * attribute is kept at its start and set on the story when it closes. Inside a source element,
 * child tags are written back into the buffer as markup, so the source keeps its inner structure
 * as a string. getParsedData returns null if no item closed.
 */
package com.dradetia.hullabalou.util.xmlhandlers;

import com.dradetia.hullabalou.data.Story;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class RSSXMLHandler extends DefaultHandler {
	
	private StringBuilder _sb = null;
	/**
	 * Set by the first item start and cleared only by warning or fatalError; endElement ignores
	 * everything while it is false, so channel elements before the first item are skipped.
	 */
	private boolean _bStarted = false;
	private boolean _bSource = false;
	private long _feedID;
	
	private Vector<Story> _items = null;
	private Story _item = null;
	private String _enclosure;
	
	public RSSXMLHandler(long feedID) {
		_feedID = feedID;
	}
	
	public Vector<Story> getParsedData() {
		return this._items;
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
	
	@Override
	public void startDocument() throws SAXException {
		
	}

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		// Inside source the buffer is not reset: for <source><b>x</b></source> the b start and end
		// are appended as "<b>" and "</b>", so setSource receives "<b>x</b>".
		if (_bSource)
		{
			_sb.append("<");
			_sb.append(localName);
			if (atts.getLength() > 0) 
			{
				for (int i = 0; i < atts.getLength(); i++)
				{
					_sb.append(" ");
					_sb.append(atts.getLocalName(i));
					_sb.append("=\"");
					_sb.append(atts.getValue(i));
					_sb.append("\"");
				}
			}
			_sb.append(">");
		}
		else
		{
			_sb = new StringBuilder("");
		}

		if (localName.equals("item")) {
			_bStarted = true;
			_item = new Story();
		} 
		if (localName.equals("source")) {
			_bSource = true;
		}
		if (localName.equals("enclosure") && atts.getLength() > 0) {
			for (int i = 0; i < atts.getLength(); i++) 
			{
				// The attribute name is matched case-insensitively, so URL or Url also count.
				if (atts.getLocalName(i).equalsIgnoreCase("url"))
				{
					_enclosure = atts.getValue(i);
				}
			}
		}
		 
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		if(_bStarted) { 		
			if (localName.equals("item")) {
				_item.setFeedID(_feedID);
				
				if(_items == null)
					_items = new Vector<Story>();
				
				_items.add(_item);
			}
			if (localName.equals("title"))
				_item.setTitle(_sb.toString());
			if (localName.equals("link"))
				_item.setLink(_sb.toString());
			if (localName.equals("description"))
				_item.setDescription(_sb.toString());
			if (localName.equals("pubDate"))
				_item.setPubDate(_sb.toString());
			// _bSource is cleared before the check below, so the buffer is reset rather than given
			// "</source>".
			if (localName.equals("source"))
			{
				_bSource = false;
				_item.setSource(_sb.toString());
			}
			if (localName.equals("enclosure"))
				_item.setEnclosure(_enclosure);
			if (_bSource)
			{
				_sb.append("</");
				_sb.append(localName);
				_sb.append(">");
			}
			else
			{
				_sb = new StringBuilder("");
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {		
		String s = new String(ch, start, length);
		_sb.append(s);
	}
	
}
