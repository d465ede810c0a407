/*
 * Stand-in for the phone's sound device (the Nokia UI sound class): it is not rebuilt here. It
 * keeps the tone data it is given (a smart-messaging ringing tone) and reports each play on
 * standard output instead of sounding it.
 */
package com.nokia.mid.sound;

public class Sound {
	public static final int FORMAT_TONE = 1;

	private final byte[] data;

	public Sound(byte[] data, int type) {
		this.data = data;
	}

	public void play(int loop) {
		System.out.println("Sound: tone of " + data.length + " bytes played " + loop + " time(s)");
	}
}
