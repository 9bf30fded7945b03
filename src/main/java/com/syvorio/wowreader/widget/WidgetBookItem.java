/*
 * Holds one widget cell: its pixel size, an optional book, a cover bitmap, a display name and the
 * book's original position. It is a plain holder with accessors. Nothing is checked or derived, so
 * book, cover and name stay null until set, and position stays 0.
 */
package com.syvorio.wowreader.widget;

import android.graphics.Bitmap;

import org.geometerplus.library.Book;

/**
 * widget每个单元table格子对象的封装(本质是books[])
 * 
 */
class WidgetBookItem {
	private Book book;
	private int width;
	private int height;
	private Bitmap cover;
	private int position;//这本书本来的位置
	private String name;
	
	/**
	 * Constructs a widget book item.
	 * 
	 * @param width  the width in pixels.
	 * @param height  the height in pixels.
	 */
	WidgetBookItem(int width,int height) {
		this.width = width;
		this.height = height;
	}
	
	/**
	 * Builds a cell shown with a name and cover but no book; getBook() returns null until setBook
	 * is called.
	 */
	WidgetBookItem(int width,int height,String name,Bitmap coverarg) {
		this.width = width;
		this.height = height;
		this.name = name;
		this.cover = coverarg;
	}

	public void setBook(Book book) {
		this.book = book;
	}
	
	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}
	
	protected void setPosition(int pos){
		this.position = pos;
	}

	public String getName() {
		return name;
	}
	
	protected void setCover(Bitmap cover) {
		this.cover = cover;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public Bitmap getCover() {
		return cover;
	}
	
	protected int getPosition(){
		return position;
	}
	
	public Book getBook() {
		return book;
	}
	
	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
	
}
