/*
 * Wraps a recording's File and orders recordings newest first by last-modified time.
 */
package com.solladex.voicerecorder.recording;

import java.io.File;

public class RecordingFile implements  Comparable {
	private final File file;

	public RecordingFile(File file) {
		this.file = file;
	}

	public int compareByDate(RecordingFile another) {

		Long lastModified = file.lastModified();
		Long anotherLastModified = another.file.lastModified();

		// Swapped arguments give newest first: this at 200 and another at 100 yields a negative
		// result.
		return anotherLastModified.compareTo(lastModified);
	}

	public File getFile(){
		return file;
	}
	@Override
	public int compareTo(Object obj) {
		return compareByDate((RecordingFile)obj);
	}
}
