package com.syvorio.wowreader.update;

import org.geometerplus.zlibrary.text.model.TextPosition;

/**
 * Holds two text positions (a page's start and end) fixed at construction; either may be null.
 */
public class Pair {
	private TextPosition first = null;
	private TextPosition second = null;
	public Pair(TextPosition f, TextPosition s){
		this.first = f;
		this.second = s;
	}
	public TextPosition getFirst(){
		return this.first;
	}
	public TextPosition getSecond(){
		return this.second;
	}
}
