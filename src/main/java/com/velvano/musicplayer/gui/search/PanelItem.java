/*
 * Describes one InfoPanel row: its PanelType, the metadata key for Meta rows, and whether it draws
 * an InfoPanelBackground. The private constructor means items come only from the two factories.
 */
package com.velvano.musicplayer.gui.search;

public class PanelItem {

	private PanelType type;
	private int metaId;
	private PanelItem()
	{
		
	}
	/**
	 * When true, InfoPanel attaches an InfoPanelBackground and invalidates it on each tick.
	 */
	boolean withBackground = false;
	
	
	public static PanelItem createMeta(int metaId)
	{
		PanelItem item = new PanelItem();
		item.type = PanelType.Meta;
		item.metaId = metaId;
		return item;
	}
	/**
	 * metaId stays 0, so this is meant for non-Meta types.
	 */
	public static PanelItem createType(PanelType type)
	{		
		PanelItem item = new PanelItem();
		item.type = type;
		return item;
	}
	public PanelType getType() {
		return type;
	}
	public void setWithBackground(boolean b) {
		withBackground = b;
	}
	public int getMetaId() {
		return metaId;
	}
	public boolean isWithBackground() {
		return withBackground;
	}
	
}
