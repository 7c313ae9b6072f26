/*
 * Small file helpers for the help module: reading and recursive deletion go to the skin code,
 * while writing a file and emptying a folder are done here.
 */
package com.brivirel.help.util;

import com.brivirel.calculator.skin.SkinManager;
import com.brivirel.calculator.skin.SkinProcessor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {

	public static String loadTextFileContent(String fileName) throws IOException {
		return SkinManager.loadTextFileContent(fileName);
	}

	/**
	 * Writes content with the platform default charset, the one loadTextFileContent reads with.
	 */
	public static void saveFileContent(String fileName, String content) throws IOException {
		// Creates the file or truncates an existing one; the stream is closed in finally even when
		// write throws.
		FileOutputStream out = new FileOutputStream(fileName);
		try {
			out.write(content.getBytes());
		} finally {
			out.close();
		}
	}

	public static void deleteRecursive(File fileOrDirectory) {
		SkinProcessor.DeleteRecursive(fileOrDirectory);
	}

	/**
	 * Deletes everything inside the folder and keeps the folder itself.
	 */
	public static void deleteRecursiveContent(File folder) {
		// listFiles returns null for a path that is not a readable directory, and then nothing is
		// deleted.
		File[] children = folder.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursive(child);
			}
		}
	}
}
