package ch.ixneria.twentyonestarter;

import java.io.File;

public class SystemUtils {

	/**
	 * @param path
	 * @return number of files under path, sub folders included
	 */
	public static int getNumberFilesRecursive(String path) {
		int count = 0;
		File[] entries = new File(path).listFiles();
		if (entries != null) {
			for (File entry : entries) {
				count += entry.isDirectory() ? getNumberFilesRecursive(entry.getPath()) : 1;
			}
		}
		return count;
	}

	public static boolean isWindows() {
		return System.getProperty("os.name").toLowerCase().indexOf("win") >= 0;
	}

}
