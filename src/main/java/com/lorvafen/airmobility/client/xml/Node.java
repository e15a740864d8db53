/*
 * Represents one element as offsets into its Document's shared string: the opening tag's '<' and
 * '>', the closing tag's '<' and '>', the name, and text content for leaf elements. Children and
 * siblings are not stored; getFirstChildNode and getNextSibling parse a fresh Node at the next '<'
 * on every call, so traversal re-scans the string and returns new objects. initialize must run
 * before any other method.
 */
package com.lorvafen.airmobility.client.xml;

import com.lorvafen.airmobility.client.utils.StringUtils;
import com.lorvafen.airmobility.client.utils.XMLUtils;

import java.util.Hashtable;

public class Node 
{

	private String m_sName;
	/**
	 * Set only when no '<' lies between the opening and closing tags and the text is non-empty;
	 * otherwise null.
	 */
	private String m_sCData;
	private int m_iOpenStart;
	private int m_iOpenEnd;
	private int m_iCloseStart;
	private int m_iCloseEnd;
	private Document m_document;
	private Node m_parentNode;
	boolean m_selfClosing = false;
	
	/**
	 * Scans occurrences of name from offset, counting "<name" as a nested open (undone when its
	 * tag ends in "/>") and returning the index of "</" at depth zero. For "<a><a></a></a>" from
	 * offset 3: "a" at 4 raises depth to 1, "a" at 8 after "</" lowers it to 0, "a" at 12 returns
	 * 10.
	 */
	private int findCloseTag(Document document, String name, int offset){
		int startCount = 0;
		// Every match index is at least offset, so offset > 2 keeps the i - 2 lookup in range.
		while(offset > 2){
			int i = document.getXml().indexOf(name, offset);
			if(i < 0){
				return -1;
			}
			if(document.getXml().charAt(i - 1) == '<'){
				startCount += 1;
				offset = document.getXml().indexOf(">", i + name.length());
				if(document.getXml().charAt(offset - 1) == '/'){
					startCount -= 1;
				}
			}else if(document.getXml().charAt(i - 2) == '<' && document.getXml().charAt(i - 1) == '/'){
				if(startCount == 0){
					return i - 2;
				}
				startCount -= 1;
				offset = i + name.length(); 
			}else{
				offset = i + name.length();
			}
		}
		return -1;
	}
	
	/**
	 * Returns the first whitespace index at or after offset, or -1 for a null string, an offset
	 * past the end, or no whitespace.
	 */
	private int indexOfWhiteSpace(String str, int offset){
		if(str != null){
			int strLen = str.length();
			if(offset >= strLen){
				return -1;
			}
			for(int i = offset; i < strLen; i++){
				if(Character.isWhitespace(str.charAt(i))){
					return i;
				}
			}
		}
		return -1;
	}
	
	public Node(){		
	}
	
	public void initialize(Document document, Node parentNode, int startPos) throws Exception {
		m_document = document;
		m_parentNode = parentNode;
		if(m_document.getXml().charAt(startPos) != '<'){
			throw new IllegalArgumentException("Invalid starting point for node.");
		}
		m_iOpenStart = startPos;
		m_iOpenEnd = m_document.getXml().indexOf(">", m_iOpenStart + 1);
		if(m_iOpenEnd < 0){
			throw new IllegalArgumentException("Unclosed tag.");
		}
		// A '/' just before the first '>' marks the element as self-closing.
		m_selfClosing = m_document.getXml().charAt(m_iOpenEnd - 1) == '/';
		int whiteSpaceStart = indexOfWhiteSpace(m_document.getXml(), m_iOpenStart + 1);
		// With no whitespace inside the opening tag the name ends at "/>" or ">": "<br/>" gives
		// "br", while "<item id=\"1\">" ends at the space and gives "item".
		if(whiteSpaceStart < 0 || whiteSpaceStart > m_iOpenEnd){        
			String closeTag = "/>";
			if(!m_selfClosing){
			   closeTag = ">"; 
			}
			whiteSpaceStart = m_document.getXml().indexOf(closeTag, m_iOpenStart + 1);
		}
		m_sName = m_document.getXml().substring(m_iOpenStart + 1, whiteSpaceStart).trim();
		if(StringUtils.isEmpty(m_sName)){
			throw new IllegalArgumentException("Invalid node name.");
		}
		if(!m_selfClosing){
			int start = m_iOpenEnd + 1;
			if((start = findCloseTag(m_document, m_sName, start)) < 0){
				System.out.println("Starting Position: " + startPos);
				System.out.println("Name: " + m_sName);
				System.out.println("Text: " + m_document.getXml().substring(m_iOpenStart, m_iOpenEnd));
				throw new IllegalArgumentException("No closing tag.");	
			}
			// m_iCloseEnd is the first '>' after the "</" found above.
			if((m_iCloseEnd = m_document.getXml().indexOf(">", start + 1)) < 0) {
				throw new IllegalArgumentException("Unclosed closing tag.");
			}
			m_iCloseStart = start;
			int i = m_document.getXml().indexOf("<", m_iOpenEnd + 1);
			if((i < 0) || (i >= m_iCloseStart)){
				String str = m_document.getXml().substring(m_iOpenEnd + 1, m_iCloseStart);
				if(!StringUtils.isEmpty(str)){
					m_sCData = XMLUtils.unformatXmlString(str);
				}
			}
		}
	}
	
	public String getNodeAsString(){
		if(m_selfClosing){
			return m_document.getXml().substring(m_iOpenStart, m_iOpenEnd + 1);
		}
		return m_document.getXml().substring(m_iOpenStart, m_iCloseEnd + 1);
	}
	
	public String getAttribute(String name){
		char[] whiteSpaces = new char[]{' ', '\t', '\n', '\r'};
		// Passes the opening tag bounds, the whitespace set, the prefix name=" and the '"'
		// terminator to StringUtils.getSubstring; a result StringUtils.isEmpty accepts yields
		// null.
		String str1 = StringUtils.getSubstring(m_document.getXml(), m_iOpenStart, m_iOpenEnd, whiteSpaces, name + "=\"", '"');
		if(StringUtils.isEmpty(str1)){
			return null;
		}
		return XMLUtils.unformatXmlString(str1);
	}
	
	public Hashtable getAllAttributes(){
		Hashtable<String, String> list = new Hashtable<String, String>();
		// Each pass reads a key from after the current space up to =" and a value up to the next
		// quote, then jumps to the next space; for <a x="1" y="2"> this yields x=1 and y=2. Empty
		// values are skipped.
		int i = StringUtils.getPosition(m_document.getXml(), m_iOpenStart, m_sName, " ");
		while((i >= 0) && (i < m_iOpenEnd)){
			int j = m_iOpenEnd;
			int k = m_document.getXml().indexOf("=\"", i + 1);
			if((k >= 0) && (k < m_iOpenEnd)){
				String str1 = m_document.getXml().substring(i + 1, k);
				j = m_document.getXml().indexOf("\"", k + 2);
				if((j >= 0) && (j < m_iOpenEnd)){
					String str2 = m_document.getXml().substring(k + 2, j);
					if(!StringUtils.isEmpty(str2)){
						list.put(str1, XMLUtils.unformatXmlString(str2));
					}
				}else{
					// With no closing quote inside the tag, the next space search starts past
					// m_iOpenEnd, which ends the loop.
					j = m_iOpenEnd;
				}
			}
			i = m_document.getXml().indexOf(" ", j + 1);
		}
		return list;
	}
	
	public Node getFirstChildNode() throws Exception {
		if(!m_selfClosing){
			// The first '<' after the opening tag starts a child only if it precedes the closing
			// tag; leaf elements give null.
			int i = m_document.getXml().indexOf("<", m_iOpenEnd + 1);
			if((i >= 0) && (i < m_iCloseStart)){
				Node node = new Node();
				node.initialize(m_document, this, i);
				return node;
			}	
		}
		return null;
	}
	
	public Node getFirstChildNode(String name) throws Exception {
		Node node = getFirstChildNode();
		if(node != null){
			if(node.getName().equals(name)){
				return node;
			}
			do{
				node = node.getNextSibling(); 
			}while((node != null) && (!node.getName().equals(name)));
			return node;
		}
		return null;
	}
	
	public Node findChildNode(String xPath) throws Exception {
		if(StringUtils.isEmpty(xPath)){
			throw new IllegalArgumentException("Invalid XPath string.");
		}
		// The path is relative to this node and picks the first child of each name; a leading '/'
		// produces an empty segment that no node name matches, so the result is null.
		String[] path = xPath.split("\\/");
		Node node = this;
		for(int i=0, length=path.length; i < length; i++){
			if((node = node.getFirstChildNode(path[i])) == null){
				return null;
			}
		}
		return node;
	}
	
	/**
	 * Despite the name, collects only direct children, in document order.
	 */
	public NodeList getAllChildNodes() throws Exception {
	    NodeList list = new NodeList (m_document);
		Node node = getFirstChildNode();
		if(node != null){
			list.addNode(node);
			do{
				node = node.getNextSibling();
				if(node != null){
					list.addNode(node);
				}
			}while(node != null);
		}
		return list;
	}
	
	public NodeList getAllChildNodes(String name) throws Exception {
	    NodeList list = new NodeList (m_document);
		Node node = getFirstChildNode();
		if(node != null){
			if(node.getName().equals(name)){
				list.addNode(node);
			}
			do{
				node = node.getNextSibling();
				if(node != null){
					if(node.getName().equals(name)){
						list.addNode(node);
					}
				}
			}while(node != null);
		}
		return list;
	}
	
	public NodeList getAllImmediateChildNodes(String str) throws Exception {
	    NodeList list = new NodeList (m_document);
		Node node = getFirstChildNode();
		while(node != null){
			// A null name collects every direct child.
			if((str == null) || (node.getName().equals(str))){
				list.addNode(node);
			}
			node = node.getNextSibling();
		}
		return list;
	}
	
	public Node getNextSibling() throws Exception {
		// Siblings must start before the parent's closing tag, or before the end of the string for
		// the root.
		int i = m_document.getXml().length();
		if(m_parentNode != null){
		    i = m_parentNode.m_iCloseStart;
		}
		int j = m_document.getXml().indexOf("<", getNodeEndPos() + 1);
		if((j >= 0) && (j < i)){
			Node node = new Node();
			node.initialize(m_document, m_parentNode, j);
			return node;
		}
		return null;
	}
	
	public int getNodeStartPos(){
		return m_iOpenStart;
	}
	
	/**
	 * Index of the element's final '>', from the opening tag when self-closing.
	 */
	public int getNodeEndPos(){
		if(m_selfClosing){
			return m_iOpenEnd;
		}
		return m_iCloseEnd;
	}
	
	public boolean isSelfClosing(){
		return m_selfClosing;
	}

	public void setSelfClosing(boolean selfClosing) {
		m_selfClosing = selfClosing;
	}

	public String getName() {
		return m_sName;
	}
	
	public Node getParentNode(){
		return m_parentNode;
	}
	
	public String getCData(){
		return m_sCData;
	}
	
	/**
	 * Both inner and outer XML are trimmed and are "" for self-closing elements, unlike
	 * getNodeAsString, which returns the tag itself.
	 */
	public String getInnerXML(){
		if(m_selfClosing){
			return "";
		}
		return m_document.getXml().substring(m_iOpenEnd + 1, m_iCloseStart).trim();
	}
	
	public String getOuterXML(){
		if(m_selfClosing){
			return "";
		}
		return m_document.getXml().substring(m_iOpenStart, m_iCloseEnd + 1).trim();
	}
	
}
