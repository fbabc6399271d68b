/*
 * Holds a packet as a flat XML-like string rooted at <PKT>. add inserts a key tag before the last
 * </PKT>, and get reads the first matching tag pair.
 */
package com.selraria.aptheme.internet;

public class Packet {
	
	private String m_xml = "";
	
	public Packet(int gbn) {
		m_xml = "<PKT><GBN>" + gbn + "</GBN></PKT>";
	}

	public Packet(String xml) {
		m_xml = xml;
	}
	
	@Override
	public String toString() { 
		// Wire form adds CRLF and a NUL char; new Packet(5) gives "<PKT><GBN>5</GBN></PKT>\r\n\0".
		return m_xml + "\r\n" + (char)0;
	}
	
	public void add(String key, Object value) {
		String tag = "<" + key + ">" + value.toString() + "</" + key + ">";
		int pos = m_xml.lastIndexOf("</PKT>");

		if( pos == -1 )
			return;

		m_xml =  m_xml.substring(0, pos) + tag + "</PKT>"; 		
	}
	
	public String get(String key) {

		// A missing opening or closing tag returns "", which getV reads as 0.
		int pos = m_xml.indexOf( "<" + key + ">" );
		if( pos==-1 )
			return "";
		pos = m_xml.indexOf( ">", pos+1 );

		String tag = "</" + key + ">";

		int pos2 = m_xml.indexOf(tag, pos+1);

		if( pos2 == -1 )
			return "";

		return m_xml.substring(pos+1, pos2);
	}

	public double getV(String key) {
		String s = get(key);
		double val = 0;

		try {
			val = Double.parseDouble( s.trim() );
		} catch(NumberFormatException e) {};

		return val;
	}
		
	public int Gbn() {
		return (int)getV("GBN");
	}
	
	public String toJS() {
		String str = m_xml.replace("\n", "\\n");
		str = str.replace("'", "\\'");
		str = str.replace("\"", "\\\"");
		return str;
	}
}
