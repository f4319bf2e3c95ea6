/*
 * the static fields act as shared settings: PropertiesUtil fills them from the settings file,
 * FtpClient's downloads follow them (the tests set them before calling it), and they are written
 * back at the end. Output and errors go to a log beside the jar only after loading, so the usage
 * message and any failure while loading still reach the console. A run that throws skips the final
 * save.
 */
package ch.ixneria.twentyonestarter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * starts the starter: loads the settings beside the jar, downloads the client version named by
 * the first argument over FTP (when the settings name an ftpHost) or HTTP, and saves the settings
 */
public class Main {

	public static final String applicationname = "starter";

	public static final String PROPERTIESFILE = "starter.properties";

	/**
	 * joined to file names by plain concatenation, so it is expected to end in a separator
	 */
	public static String clientAppPath;

	public static String ftpHost;

	public static String ftpPath;

	public static String ftpUsername;

	public static String ftpPassword;

	public static String passD64;

	public static boolean autoConnect;

	public static boolean waitForExecution;

	public static List<String> appList = new ArrayList<String>();

	public static void main(String[] args) throws IOException {
		// exits with status 1 before any settings are loaded, so nothing is logged or saved
		if (args.length == 0) {
			System.err.println("usage: java -jar " + applicationname + ".jar <version>");
			System.exit(1);
		}
		String version = args[0];

		clientAppPath = PropertiesUtil.getPathToJar();
		// must come before the ftpHost check below, because loading is what sets the FTP fields
		PropertiesUtil.loadUpdaterProperties(clientAppPath);

		// the log is truncated on each run and flushed on every println
		PrintStream log = new PrintStream(new FileOutputStream(clientAppPath + applicationname + ".log"), true);
		System.setOut(log);
		System.setErr(log);

		FtpClient ftpClient = new FtpClient();
		// a settings file without ftpHost leaves the field null and selects the HTTP branch
		if (ftpHost != null) {
			String versionPath = clientAppPath + "clients/client-" + version;
			boolean verified = ftpClient.downloadVersion(versionPath, ftpPath, version);
			System.out.println(new Date() + "\t" + (verified ? "PASSED" : "FAILED") + ": verify download of " + versionPath);
			// runs whatever the verify result, into the same version folder
			ftpClient.downloadNativeLibs(versionPath);
		} else {
			System.out.println(new Date() + "\t" + (ftpClient.downloadFromHttp(version) ? "PASSED" : "FAILED") + ": download of client-" + version + " over HTTP");
			System.out.println(new Date() + "\t" + (ftpClient.downloadNativeFromHttp(version) ? "PASSED" : "FAILED") + ": download of native libs over HTTP");
		}

		PropertiesUtil.saveUpdaterProperties(clientAppPath);
	}

}
