/*
 * Contract the adapters use for a list item's id, type, icon, subtitle, cleanup and read progress.
 */
package com.syvorio.wowreader.bookonline.adapter;

public interface ListItem {

	public String getType();
	public String getId();
	public void loadIcon();
	public void recycle();
	public String getSubtitle();
	public String getIconPath();
	public void setReadProgress(int progress);
}
