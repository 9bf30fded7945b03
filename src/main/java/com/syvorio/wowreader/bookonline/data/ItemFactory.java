/*
 * Abstract source of new BookItem instances; concrete subclasses decide which item type is
 * created.
 */
package com.syvorio.wowreader.bookonline.data;

public abstract class ItemFactory {
    public abstract BookItem createItem();
}
