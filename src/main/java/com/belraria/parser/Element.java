/*
 * Mutable tree node: children form a singly linked next chain from firstChild, with lastChild as
 * the tail for constant-time append.
 */
package com.belraria.parser;

public class Element {
	public String name;
	public String prefix;
	public Attribute attribute;
	public String cdata;
	public Element next;
	public Element parent;
	
	public Element firstChild;
	public Element lastChild;
	
	public void appendChild(Element e) {
		if (lastChild == null) {
			lastChild = e;
			firstChild = e;
		}
		else {
			lastChild.next = e;
			lastChild = e;
		}
	}
	
	public void setAttribute(String name, String value) {
		Attribute a = new Attribute();
		a.name = name;
		a.value = value;
		
		if (attribute == null) {
			attribute = a;
		}
		else {
			// New attributes go to the head, so they are stored newest first and duplicate names
			// are kept.
			a.next = attribute;
			attribute = a;
		}
	}
	
	public void setTextContent(String text) {
		cdata = text;
	}
}
