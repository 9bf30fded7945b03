package com.syvorio.wowreader.update;

import org.geometerplus.zlibrary.text.view.TextMark;

/**
 * Holds two text marks fixed at construction; either may be null.
 */
public class Pair {
	private TextMark first = null;
	private TextMark second = null;
	public Pair(TextMark f, TextMark s){
		this.first = f;
		this.second = s;
	}
	public TextMark getFirst(){
		return this.first;
	}
	public TextMark getSecond(){
		return this.second;
	}
}
