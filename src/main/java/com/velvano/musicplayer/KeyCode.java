package com.velvano.musicplayer;

/**
 * A metadata key code used as a map key; equal codes are equal keys.
 */
public class KeyCode {

	private final int code;

	public KeyCode(int code) {
		this.code = code;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof KeyCode && ((KeyCode) o).code == code;
	}

	@Override
	public int hashCode() {
		// The code itself, so equal codes hash alike as equals requires.
		return code;
	}
}
