// Replaces a class of the helper library es.dratafen.skeleton, which can't be had.
package es.dratafen.skeleton.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtils {

	/**
	 * Deletes a file, or a folder with everything in it.
	 */
	public static void delete(File file) throws IOException {
		if (file == null || !file.exists()) {
			return;
		}
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		if (!file.delete()) {
			throw new IOException("Cannot delete " + file);
		}
	}

	public static void delete(String path) throws IOException {
		if (path != null) {
			delete(new File(path));
		}
	}

	/**
	 * Copies the stream into dest and closes the stream.
	 */
	public static void copy(InputStream in, File dest) throws IOException {
		try (InputStream input = in; OutputStream out = new FileOutputStream(dest)) {
			copyStream(input, out);
		}
	}

	public static long sizeOf(File file) {
		return file.length();
	}

	/**
	 * Copies the file at sourcePath into the app's private files as name.
	 */
	public static boolean copyToInternalStorage(Context context, String name, String sourcePath) throws IOException {
		try (InputStream in = new FileInputStream(sourcePath); OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
			copyStream(in, out);
		}
		return true;
	}

	public static boolean deleteFromInternalStorage(Context context, String name) {
		return context.deleteFile(name);
	}

	public static boolean existFileWithName(Context context, String name) {
		return new File(context.getFilesDir(), name).exists();
	}

	public static boolean existFile(String path) {
		return path != null && !path.isEmpty() && new File(path).exists();
	}

	public static void createFolder(String path) throws IOException {
		File folder = new File(path);
		if (!folder.isDirectory() && !folder.mkdirs()) {
			throw new IOException("Cannot create folder " + path);
		}
	}

	/**
	 * Free bytes in the internal storage.
	 */
	public static long getFreeMemory() {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		return stat.getAvailableBytes();
	}

	/**
	 * Writes a zip archive holding the one file under its name.
	 */
	public static void zip(File source, File zipFile) throws IOException {
		try (InputStream in = new FileInputStream(source); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
			out.putNextEntry(new ZipEntry(source.getName()));
			copyStream(in, out);
			out.closeEntry();
		}
	}

	private static void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}
}
