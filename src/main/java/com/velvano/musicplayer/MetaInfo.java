package com.velvano.musicplayer;

/**
 * One metadata value read from a media file, with the label it is shown under.
 */
public class MetaInfo {

	private final String value;
	private final String label;

	public MetaInfo(String value, String label) {
		this.value = value;
		this.label = label;
	}

	public String getValue() {
		return value;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * Same as getValue; the label is not part of it.
	 */
	public String getTitle() {
		return value;
	}
}
