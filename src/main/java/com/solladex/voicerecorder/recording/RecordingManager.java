/*
 * Handles recording and playback of audio files in one folder on external storage. Static state
 * holds the folder and the working file "CurrentRecording" plus the format's extension.
 * startRecording writes there, saveRecording copies it under a chosen name, and static helpers
 * rename, delete, list and prune files in the folder. The MediaRecorder and MediaPlayer are per
 * instance; each start creates a new one, and the matching stop releases it and sets the field
 * back to null.
 */
package com.solladex.voicerecorder.recording;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RecordingManager {
	/**
	 * Set by the static block and replaced by setStorageDir; initPaths derives every other path
	 * from it.
	 */
	private static String storageDir = null;
	private static File recordingsDir = null;
	private static String currentFilePath = null;
	private static File currentFile = null;

	public MediaRecorder recorder = null;
	public MediaPlayer player = null;
	
	static {
		storageDir = Environment.getExternalStorageDirectory().getAbsolutePath();
		storageDir += "/SolladexVoiceRecorder";
		// The working file's extension is fixed here from the format in effect at class loading. A
		// later format change only shows up after setStorageDir reruns initPaths.
		initPaths();
		
	}

		
	/**
	 * Both names are taken relative to the storage folder as given, so they must include the
	 * extension.
	 */
	public static void renameRecording(String newName, String oldName) {
		File from      = new File( getStorageDir() + "/" + oldName);
		File to        = new File( getStorageDir() + "/" + newName);
		from.renameTo(to);
	}

	public static void deleteUnusedRecordings(List<RecordingFile> newList) {
		List<File> oldList = new ArrayList<File>();
		for (RecordingFile recording : newList) {
			oldList.add(recording.getFile());
		}
		File fileDir = new File(getStorageDir());
		File[] files = fileDir.listFiles();
		// Null when the folder cannot be listed; then there is nothing to delete.
		if (files == null) return;
		for (File file : files) {
			if (!file.getName().
					equals("CurrentRecording" + RecordingSettings.getFileExtension())) {
				// File.equals compares paths, so the list's files must carry the same path form
				// that listFiles returns here.
				if (!oldList.contains(file)) {
					file.delete();
				}
			}
		}
		
	}
	public static void deleteRecording(String fileName) {
		Log.d("yoyo","deleteRecording fileName: "+fileName);
		Log.d("yoyo","deleteRecording getDefaultFile: "+getCurrentFile());
		// A null or empty name means the working file, not a saved one.
		if ( fileName == null || fileName.isEmpty()){
			if (getCurrentFile()!=null) {
				getCurrentFile().delete();
			}
		}else {
			File willBeDeleted = new File(getStorageDir() + "/" + fileName);
			willBeDeleted.delete();
		}

	}

	public static boolean recordingExists(String fileName) {
		// Unlike the rename and delete helpers, this appends the extension itself.
		File file = new File(getStorageDir(), fileName + RecordingSettings.getFileExtension());
		return file.exists();
	}
	
	public static boolean saveRecording(String fileName) {
		boolean result = false;
		Log.d("yoyo","saving file: "+fileName + RecordingSettings.getFileExtension());
		File newFile = new File(getStorageDir(), fileName + RecordingSettings.getFileExtension());
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			fis = new FileInputStream(getCurrentFilePath());
			fos = new FileOutputStream(newFile);
			byte[] buf = new byte[1024];
			int len;
			// Copies in 1 KB chunks. result turns true only after the whole working file was
			// copied, and an existing file of the same name is overwritten.
			while ((len = fis.read(buf)) > 0) {
			fos.write(buf, 0, len);
			}
			result = true;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	public static void setStorageDir(String newDir) {
		storageDir = newDir;
		initPaths();
	}
	
	public static boolean isStorageMounted() {
		String extDirState = Environment.getExternalStorageState();
		return (Environment.MEDIA_MOUNTED.equals(extDirState));
	}
	
	public static File[] listRecordings() {
		File[] files = getRecordingsDir().listFiles();
		List<File> fileList = new ArrayList<File>();
		if (files != null) {
		    for (File file : files) {
		        if (file.getName().endsWith(".3gp") ||
		        	file.getName().endsWith(".mp4") ||
		        	file.getName().endsWith(".wav")) {
		        	fileList.add(file);
		        }
		    }
		}
		files = fileList.toArray(new File[fileList.size()]);
		return files;
	}

	public boolean startRecording() {
		boolean result = false;
		recorder = new MediaRecorder();

		if (recorder != null) {
			// MediaRecorder needs its source set before the output format, and the format before
			// the file and encoder, so this order matters.
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(RecordingSettings.getFormat());
			recorder.setAudioSamplingRate(RecordingSettings.getSampleRate());
			recorder.setOutputFile(getCurrentFilePath());
			recorder.setAudioEncodingBitRate(RecordingSettings.getBitRate());
			recorder.setAudioEncoder(RecordingSettings.getEncoder());

			try {
				recorder.prepare();
				recorder.start();
				result = true;
			} catch (IOException e) {
				e.printStackTrace();
				Log.e("yoyo", "record prepare() failed");
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("yoyo", "some other exception when recording");
			}
			// A failed start releases the recorder and clears the field, so getAmplitude then
			// returns 0 and stopRecording does nothing.
			if (!result) {
				recorder.release();
				recorder = null;
			}
		}
		return result;
	}

	public boolean startPlayback(String fileName) {
		boolean result = false;
		player = new MediaPlayer();
		try {
			if (player != null) {
				if (fileName != null) {
					// Saved recordings are named with their extension; null plays the working
					// file.
					player.setDataSource(getStorageDir() + "/" + fileName);
				} else {
					player.setDataSource(getCurrentFilePath());
				}
				player.prepare();
				player.start();
				result = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("yoyo", " play prepare() failed");
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("yoyo", "some other exception when playing");
		}
		return result;
	}

	public void stopRecording() {
		if (recorder != null) {
			try {
				recorder.stop();
			} catch (RuntimeException e) {
				// Thrown when no audio was recorded yet, as when stop follows start at once.
				e.printStackTrace();
				Log.e("yoyo", "record stop() failed");
			}
			recorder.release();
			recorder = null;
		}
	}
	
	/**
	 * Stops the player while playing, and releases it in any case.
	 */
	public void stopPlayback() {
		if (player != null) {
			if (player.isPlaying()) player.stop();
			player.release();
			player = null;
		}
	}
	
	public double getAmplitude() {
		if (recorder != null) {
			// getMaxAmplitude reports the peak since the previous call, up to 32767, so the result
			// runs from 0 to about 12.1; a peak of 5400 gives 2.0.
			return (recorder.getMaxAmplitude() / 2700.0);
		} else {
			return 0;
		}
	}

	public static String getStorageDir() {
		if (storageDir == null) {
			initPaths();
		}
		return storageDir;
	}
	
	public static String getCurrentFilePath() {
		if (currentFilePath == null) {
			initPaths();
		}
		return currentFilePath;
	}
	
	public static File getCurrentFile() {
		if (currentFile == null) {
			initPaths();
		}
		return currentFile;
	}
	
	/**
	 * Also creates the folder when missing; the getters call this only while their field is still
	 * null.
	 */
	private static void initPaths() {
		currentFilePath = 
				storageDir + "/CurrentRecording" + RecordingSettings.getFileExtension();
		recordingsDir = new File(storageDir);
		recordingsDir.mkdirs();
		currentFile = new File(currentFilePath);
	}
	private static File getRecordingsDir() {
		if (recordingsDir == null) {
			initPaths();
		}
		return recordingsDir;
	}

}
