/*
 * Pairs an integer version with a Vector of SQL statement strings; the setter keeps the caller's
 * Vector itself, not a copy.
 */
package com.dradetia.hullabalou.data;

import java.util.Vector;

public class DBUpdate {
	private Vector<String> _sqlStatements;
	private int _version;
	
	public void setSQLStatements(Vector<String> value){
		_sqlStatements = value;
	}
	
	public Vector<String> getSQLStatements(){
		return _sqlStatements;
	}
	
	public void setVersion(int value){
		_version = value;
	}
	
	public int getVersion(){
		return _version;
	}

}
