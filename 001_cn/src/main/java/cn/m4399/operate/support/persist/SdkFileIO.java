package cn.m4399.operate.support.persist;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import cn.m4399.operate.support.AlContext;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Static file helpers. Failures come back as a false or null result or a log line, not as
 * exceptions.
 */
public class SdkFileIO {
	private static final int BUFFER_SIZE = 8 * 1024;

	public static boolean accessible(String file) {
		return accessible(new File(file));
	}

	public static boolean accessible(File file) {
		return file != null && file.exists() && file.canRead();
	}

	/**
	 * Make all ancestor directories of file and itself if needed.
	 * 
	 * @param path
	 *            path
	 * @return created
	 */
	public static boolean mkdirs(String path, String... more) {
		// The extra parts are joined with the platform separator first, e.g. mkdirs("/a", "b",
		// "c") creates "/a/b/c".
		return mkdirsIfNeed(join(path, more));
	}

	public static boolean mkdirs(File path, String... more) {
		return mkdirs(path.getAbsolutePath(), more);
	}

	/**
	 * Make all ancestor directories of file and itself, if it not exists
	 * already.
	 */
	public static boolean mkdirsIfNeed(String path) {
		return !TextUtils.isEmpty(path) && mkdirsIfNeed(new File(path));
	}

	public static boolean mkdirsIfNeed(File file) {
		if (file != null) {
			// Any existing path returns true, whether it is a file or a directory.
			if (file.exists()) {
				return true;
			} else {
				return file.mkdirs();
			}
		}
		return false;
	}

	/**
	 * Just create the file if it is not exists, create ancestor directories if
	 * needed.
	 */
	public static boolean touchIfNeed(String path, String... more) {
		return touchIfNeed(new File(join(path, more)));
	}

	public static boolean touchIfNeed(File file) {
		if (file != null) {
			if (file.exists()) {
				return true;
			} else if (!mkdirsIfNeed(file.getParentFile())) {
				return false;
			} else {
				try {
					return file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
					AlContext.supportLog.e("Create file error: {0}", e.getMessage());
					return false;
				}
			}
		}
		return false;
	}

	public static String join(String path, String... more) {
		// path must not be null. Each part is appended as given, so a null part adds the text
		// "null".
		StringBuilder builder = new StringBuilder(path);
		if (more != null) {
			for (String part : more) {
				builder.append(File.separator).append(part);
			}
		}
		return builder.toString();
	}

	/**
	 * Give read/write/access permission to a file.
	 * 
	 * @param path
	 *            The file path.
	 */
	@SuppressLint("SetWorldReadable")
	public static void chmod(String path) {
		File file = new File(path);
		// Passing false as ownerOnly grants read access to all users, not just the owner.
		boolean readable = file.setReadable(true, false);
		AlContext.supportLog.v("Set file '{0}' readable success? {1}", path,
				readable);

		boolean executable = file.setExecutable(true, false);
		AlContext.supportLog.v("Set file '{0}' executable success? {1}", path,
				executable);

		try {
			// Others may read and search (an installer reads the APK), only the owner writes. The
			// call waits for chmod to end; its exit status is not checked.
			Process process = Runtime.getRuntime().exec(new String[]{"chmod", "755", path});
			process.waitFor();
			process.destroy();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean write(String filePath, String content) {
		return write(new File(filePath), content);
	}

	/**
	 * Write content into file.
	 * 
	 * @param to
	 *            The file to write to.
	 * @param content
	 *            The new content.
	 * @return Whether write successfully.
	 */
	public static boolean write(File to, String content) {
		if (touchIfNeed(to)) {
			BufferedWriter output = null;
			boolean written = true;
			try {
				// FileWriter truncates the file, so content replaces whatever was there.
				output = new BufferedWriter(new FileWriter(to));
				output.write(content);
			} catch (FileNotFoundException e) {
				AlContext.supportLog.e("File '{0}' to write not found",
						to.getAbsoluteFile());
				written = false;
			} catch (IOException e) {
				e.printStackTrace();
				AlContext.supportLog.e("Read file error: {0}", e.getMessage());
				written = false;
			} finally {
				SdkIO.close(output);
			}
			return written;
		}
		return false;
	}

	public static String read(String filePath) {
		return read(new File(filePath));
	}

	/**
	 * Read content from file.
	 * 
	 * @param from
	 *            The file to read from.
	 * @return the contents read so far if the file exists, otherwise null.
	 */
	public static String read(File from) {
		// Null is returned only for a null or missing file. A read error returns whatever was read
		// before it, possibly "".
		if (from != null && from.exists()) {
			Reader file = null;
			StringBuilder content = new StringBuilder();
			try {
				int read = 0;
				char[] buffer = new char[BUFFER_SIZE];
				file = new InputStreamReader(new FileInputStream(from), "UTF-8");
				while (-1 != (read = file.read(buffer))) {
					content.append(buffer, 0, read);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				SdkIO.close(file);
			}
			return content.toString();
		}
		return null;
	}

	public static void rm(String path) {
		rm(new File(path));
	}

	/**
	 * Delete a file you won't use longer.
	 * 
	 * @param dropped
	 *            the tobe deleted
	 */
	public static void rm(File dropped) {
		if (dropped != null && dropped.exists()) {
			boolean success = dropped.delete();
			AlContext.supportLog.e("Delete file '{0}' success? {1}",
					dropped.getAbsoluteFile(), success);
		}
	}

	/**
	 * Delete a file you won't use longer.
	 * 
	 * @param root
	 *            the tobe deleted or root directory
	 */
	public static void rmR(File root) {
		// Depth-first, because File.delete fails on a directory that is not empty. If listFiles
		// returns null, deleting the directory is still attempted.
		if (root != null && root.exists()) {

			if (root.isFile()) {
				rm(root);
			} else {
				// It's a directory
				File[] list = root.listFiles();
				if (list != null) {
					for (File node : list) {
						rmR(node);
					}
				}

				rm(root);
			}
		}
	}
}
