/*
 * Reads a version number and an update server string from an XML document into a VersionDataset.
 * startElement clears the shared text buffer and flags a version or updateserver element,
 * characters fills the dataset from that buffer while a flag is set, and endElement clears the
 * flag. getParsedData returns the result once parsing ends.
 */
package com.dradetia.hullabalou.util;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class VersionXMLHandler extends DefaultHandler{
	
	private boolean in_versiontag = false;
	private boolean in_updateservertag = false;
	private StringBuilder mText = new StringBuilder();
	
	private VersionDataset mVersionDataset = new VersionDataset();
	
	public VersionDataset getParsedData() {
		return this.mVersionDataset;
	}
	
	@Override
	public void startDocument() throws SAXException {
		// A fresh dataset per parse keeps a reused handler from carrying old values over; before
		// any parse getParsedData returns the defaults, version 1 and no server.
		this.mVersionDataset = new VersionDataset();
	}

	@Override
	public void endDocument() throws SAXException {
		// Nothing to do
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		// Reset at every element start so text from one element never leaks into the next.
		mText.setLength(0);
		if (localName.equals("version")) {
			this.in_versiontag = true;
		} else if (localName.equals("updateserver")) {
			this.in_updateservertag = true;
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		if (localName.equals("version")) {
			this.in_versiontag = false;
		} else if (localName.equals("updateserver")) {
			this.in_updateservertag = false;
		}
	}

	/**
	 * For a version split into "1" and "2", the first call sets 1 and the second sets 12; version
	 * text that is not an integer makes parseInt throw NumberFormatException.
	 */
	@Override
	public void characters(char[] ch, int start, int length) {
		
		 // characters may arrive in several chunks, so each field is set from all of its text so far.
		 if(this.in_versiontag) {
			 // Extract the version number
			 mVersionDataset.setVersion(Integer.parseInt(mText.append(ch, start, length).toString()));
	     } else if(this.in_updateservertag) {
	    	 // Extract the update server url
	    	 mVersionDataset.setUpdateServer(mText.append(ch, start, length).toString());
	     }
	}
}
