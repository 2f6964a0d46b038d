package com.torritor.cube.activity;

import android.os.Environment;

import java.io.File;

public class FileUtils {

	/**
	 * The file name in the folder dir on external storage; the folders are made if missing.
	 */
	public static File createFile(String dir, String name) {
		File folder = new File(Environment.getExternalStorageDirectory(), dir);
		// Only the path is returned; the file is made by whoever writes it.
		folder.mkdirs();
		return new File(folder, name);
	}
}
