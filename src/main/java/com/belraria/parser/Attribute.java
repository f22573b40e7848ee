package com.belraria.parser;

/**
 * One attribute of an Element, linked to the next one.
 */
public class Attribute {
	public String name;
	public String prefix;
	public String value;
	public Attribute next;
}
