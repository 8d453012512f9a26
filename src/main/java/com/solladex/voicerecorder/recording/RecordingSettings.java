/*
 * Holds the recording format, sample rate and bit rate as strings, the form in which they are read
 * from preferences. It turns them into the MediaRecorder values and file extension the recording
 * code uses.
 */
package com.solladex.voicerecorder.recording;

import android.content.SharedPreferences;
import android.media.MediaRecorder;

public class RecordingSettings {
	private static String format = String.valueOf(MediaRecorder.OutputFormat.MPEG_4);
	private static String sampleRate = "44100";
	private static String bitRate = "128000";
	
	public static String getFileExtension() {
		String extension = ".mp4";
		// THREE_GPP and AMR_NB both give .3gp; every other format, including the MPEG_4 default,
		// gives .mp4.
		switch (getFormat()) {
		case MediaRecorder.OutputFormat.THREE_GPP: extension = ".3gp"; break;
		case MediaRecorder.OutputFormat.AMR_NB: extension = ".3gp"; break;
		}
		return extension;
	}
	
	public static void load(SharedPreferences prefs) {
		format = prefs.getString("recording_format", format);
		sampleRate = prefs.getString("sample_rate", sampleRate);
		bitRate = prefs.getString("bit_rate", bitRate);
	}

	public static int getFormat() {
		// Parsed on every call, so a non-numeric stored value throws NumberFormatException here.
		return Integer.parseInt(format);
	}

	public static int getSampleRate() {
		return Integer.parseInt(sampleRate);
	}
	
	public static int getBitRate() {
		return Integer.parseInt(bitRate);
	}
	
	public static int getEncoder() {
		int encoder = MediaRecorder.AudioEncoder.AAC;
		switch (getFormat()) {
		case MediaRecorder.OutputFormat.THREE_GPP: encoder = MediaRecorder.AudioEncoder.AMR_NB; break;
		case MediaRecorder.OutputFormat.AMR_NB: encoder = MediaRecorder.AudioEncoder.AMR_NB; break;
		}
		return encoder;
	}
}
