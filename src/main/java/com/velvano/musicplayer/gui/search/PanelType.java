package com.velvano.musicplayer.gui.search;

/**
 * Kinds of InfoPanel rows: Slide becomes a SlideView, and each other kind becomes a text row
 * filled by refreshPanels.
 */
public enum PanelType {
	CurrentFile,
	CurrentDirectory,
	Slide,
	Meta
}
