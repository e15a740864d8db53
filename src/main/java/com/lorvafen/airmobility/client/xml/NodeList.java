/*
 * A Vector of Node that also remembers its Document; the helpers only wrap Vector's element
 * methods.
 */
package com.lorvafen.airmobility.client.xml;

import java.util.Vector;

public class NodeList extends Vector<Node>
{

	private Document m_document;
	
	public NodeList(Document document){
		super();
		m_document = document;
	}
	
	public Node getNode(int index){
		return (Node)this.elementAt(index);
	}
	
	public void addNode(Node node){
		addElement(node);
	}
	
	/**
	 * Overloads Vector.addAll(Collection); a NodeList argument selects this element-by-element
	 * append at compile time.
	 */
	public void addAll(NodeList list){
		for(int i = 0; i < list.size(); i++){
			this.addElement(list.getNode(i));
		}
	}
	
	public Document getDocument() {
		return m_document;
	}

	public void setDocument(Document document) {
		m_document = document;
	}
	
}
