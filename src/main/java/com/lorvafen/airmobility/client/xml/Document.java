/*
 * Holds an XML string and the root Node parsed from it; Node objects keep only offsets into this
 * string and read it through getXml, creating child and sibling nodes on demand. One of the
 * initialize overloads must be called before getRootNode or getNodeList, or the root stays null.
 * getNodeList walks a slash-separated path from the root, expanding level by level.
 */
package com.lorvafen.airmobility.client.xml;

import com.lorvafen.airmobility.client.utils.StringUtils;

import java.util.Vector;

public class Document 
{

	private String m_sXml;
	private Node m_rootNode;
	private int m_iRoot;
	
	public Document(){		
	}
	
	public void initialize(String xmlStr) throws Exception {
		if(StringUtils.isEmpty(xmlStr)){
			throw new IllegalArgumentException("XML string cannot be null or empty.");
		}
		String[] xmlHeaders = new String[]{"<?xml","?>"};
		m_sXml = xmlStr; 
		// The root start is whatever StringUtils.getPosition returns for the declaration markers
		// and "<"; a negative result is rejected.
		if((m_iRoot = StringUtils.getPosition(xmlStr, xmlHeaders, "<")) < 0){
			throw new IllegalArgumentException("XML string is invalid.");
		}
		m_rootNode = new Node();
		m_rootNode.initialize(this, null, m_iRoot);
	}
	
	public void initialize(String xmlStr, String nameSpace) throws Exception {
		if(StringUtils.isEmpty(xmlStr)){
			throw new IllegalArgumentException("XML string cannot be null or empty.");
		}
		m_sXml = xmlStr; 
		// nameSpace is not read; the root is simply the first '<' in the string.
		if((m_iRoot = m_sXml.indexOf("<")) < 0){
			throw new IllegalArgumentException("XML string is invalid.");
		}
		m_rootNode = new Node();
		m_rootNode.initialize(this, null, m_iRoot);		
	}
	
	public String getXml(){
		return m_sXml;
	}
	
	public NodeList getNodeList(String xPath) throws Exception {
		if(StringUtils.isEmpty(xPath) || xPath.charAt(0) != '/'){
			throw new IllegalArgumentException("Invalid XPath string.");
		}
		Vector<String> path = new Vector<String>();
		// Splits after the leading '/': "/a/b" gives ["a","b"], "/a//c" gives ["a","","c"], and
		// "/a/" gives ["a"] because the loop stops once i reaches the length.
		for(int i = 1, j; i < xPath.length(); i = j + 1){
			j = xPath.indexOf("/", i);
			if(j < 0){
				j = xPath.length();
			}
			path.addElement(xPath.substring(i, j).trim());
		}
		NodeList list = new NodeList (this);
		if(path .size() > 0){
			String str = (String)path .elementAt(0);
			// Only the first segment treats "*" as a wildcard; if it matches neither "*" nor the
			// root name, the list comes back empty.
			if(str.equals("*") || str.equals(m_rootNode.getName())){
				list.addNode(m_rootNode);
				// Each further segment replaces the list with matching children of every current
				// node; an empty segment takes all children, any other matches names exactly.
				for(int i = 1; i < path.size(); i++){
					str = (String)path.elementAt(i);
					NodeList list2 = new NodeList (this);
					for(int j = 0; j < list.size(); j++){
						if(StringUtils.isEmpty(str)){
							list2.addAll(list.getNode(j).getAllChildNodes());
						}else{
							list2.addAll(list.getNode(j).getAllChildNodes(str));
						}
					}
					list = list2;
				}
			}
		}
		return list;		
	}
	
	public Node getRootNode(){
		return m_rootNode;
	}
	
}
