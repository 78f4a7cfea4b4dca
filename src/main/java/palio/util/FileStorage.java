package palio.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Writes files, creating the folders they go into, and splits file names.
 */
public class FileStorage {

	public static void writeToFile(File file, String text) throws IOException {
		writeToFile(file, text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8));
	}

	public static void writeToFile(File file, byte[] data) throws IOException {
		File folder = file.getAbsoluteFile().getParentFile();
		if (folder != null)
			folder.mkdirs();
		Files.write(file.toPath(), data == null ? new byte[0] : data);
	}

	// the extension without the dot, or null when there is none
	public static String getFileExtension(String fileName) {
		if (fileName == null)
			return null;
		int dot = fileName.lastIndexOf('.');
		return dot < 0 || dot == fileName.length() - 1 ? null : fileName.substring(dot + 1);
	}

	// the file's name without its extension
	public static String getFileName(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}
}
