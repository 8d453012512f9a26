/*
 * Reports total and free space in whole megabytes for external storage or the system root
 * partition, using block counts from StatFs.
 */
package com.solladex.voicerecorder.recording;

import android.os.Environment;
import android.os.StatFs;

public class StorageStats {

	public static int getTotalMb(boolean isExternal) {
		StatFs statFs = getStatFs(isExternal);
		long totalBlocks = statFs.getBlockCount();
		long blockSize = statFs.getBlockSize();
		// Multiplies in long before dividing by 1048576; 1,000,000 blocks of 4096 bytes give 3906,
		// with the fraction dropped.
		return (int) ((totalBlocks * blockSize) / (1024 * 1024));
	}
	public static int getAvailableMb(boolean isExternal) {
		StatFs statFs = getStatFs(isExternal);
		long availableBlocks = statFs.getAvailableBlocks();
		long blockSize = statFs.getBlockSize();
		return (int) ((availableBlocks * blockSize) / (1024 * 1024));
	}
	private static StatFs getStatFs(boolean isExternal) {
		String path;
		if(isExternal) {
			path = Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		else {
			path = Environment.getRootDirectory().getAbsolutePath();
		}
		return new StatFs(path);
	}
}
