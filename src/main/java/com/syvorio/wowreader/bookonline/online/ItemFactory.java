/*
 * Eager singleton whose createItem returns a new NovelItem on each call, so DataList builds every
 * list entry as a NovelItem.
 */
package com.syvorio.wowreader.bookonline.online;

public class ItemFactory extends com.syvorio.wowreader.bookonline.data.ItemFactory{

	private static ItemFactory instance = new ItemFactory();
	private ItemFactory() {
	
	}
	
	public static ItemFactory getInstance() {
		return instance;
	}
	
	@Override
	public DataItemBase createItem() {
		return new NovelItem();
	}

	
}
