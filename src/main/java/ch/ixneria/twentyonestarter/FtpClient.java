/*
 * Fetches a client version and its per-OS native libraries either over HTTP, where a directory
 * listing page is scraped for .jar and .zip links, or from an FTP server that is walked
 * recursively. Both paths hand the work to a worker thread that retries up to MAX_DOWNLOAD_TRIES
 * times, while the calling thread polls that worker's state and returns the static
 * sucessfullDownload flag. The FTP path needs connect() before any listing or retrieval and
 * close() afterwards. It sizes progressValue from a recursive file count before stepping it; the
 * HTTP path steps it per file pair and per kilobyte block.
 */
package ch.ixneria.twentyonestarter;

import java.awt.Desktop;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * class for downloading files from FTP Server
 * 
 */

public class FtpClient {

	/**
	 * Remote paths for the current HTTP batch, filled by the two downloadFrom methods and read by
	 * the worker thread in downloadFileThreadHttp.
	 */
	private String[] files;

	public boolean downloadFromHttp(String verisonPath) throws IOException {

		getNative();

		ArrayList<String> files = new ArrayList<String>();

		// Each returned entry already carries the client-<version>/ prefix, which the worker uses
		// to choose the local target.
		files.addAll(downloadFileListFromHttp("client-" + verisonPath + "/", verisonPath));
		this.files = files.toArray(new String[files.size()]);

		return downloadFileThreadHttp();

	}

	/**
	 * download native libs from http page
	 * 
	 * @param verisonPath
	 * @return false if a file could not be downloaded
	 */
	public boolean downloadNativeFromHttp(String verisonPath) throws IOException {

		// The folder name selects the native/<os> listing page; on an unrecognised OS it is empty,
		// giving native// as the subpath.
		String nativePath = getNative();

		ArrayList<String> files = new ArrayList<String>();

		files.addAll(downloadFileListFromHttp("native/" + nativePath + "/", verisonPath));
		this.files = files.toArray(new String[files.size()]);

		return downloadFileThreadHttp();

	}

	/**
	 * Reads the whole page byte by byte into buf, treating each byte as one char, and returns the
	 * .jar and .zip links found in it. It also stores version for the worker's native-library
	 * target; any failure is printed and rethrown.
	 */
	public ArrayList<String> downloadFileListFromHttp(String subPath, String version) throws IOException {
		ArrayList<String> files = new ArrayList<String>();

		this.version = version;

		StringBuffer buf = new StringBuffer();
		URL hp = null;
		InputStream input = null;

		try {
			hp = new URL("http://downloads.example/" + subPath);
			URLConnection hpCon = hp.openConnection();
			input = hpCon.getInputStream();
			int c = -1;
			while ((c = input.read()) != -1) {
				buf.append((char) c);
			}
			input.close();
			files.addAll(HtmlUtils.getFileListe(buf.toString(), subPath));

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (input != null) {
				input.close();
			}
		}
		return files;

	}
	
	
	/**
	 * Copies one remote file to Main.clientAppPath + toFile, or + file when toFile is null or
	 * empty. countLevel is in kilobytes: with 5000 the progress bar gains one step per 5,120,000
	 * bytes written, and 0 disables byte-based steps.
	 */
	public boolean downloadFileHttp(String file,String toFile, int countLevel) throws IOException {


		countLevel = countLevel * 1024;

		if (toFile == null || toFile.equals("")) {
			toFile = file;
		}

		String fpath = Main.clientAppPath + toFile;

		System.out.println("PATH local: "+fpath);
		System.out.println("PATH web: http://downloads.example/"+file);

		// The parent is cut at the last '/' in fpath; if fpath has none, lastIndexOf gives -1 and
		// substring throws.
		File dir = new File(fpath.substring(0, fpath.lastIndexOf("/")));

		if (!dir.exists()) {
			dir.mkdirs();
		}
		
		int runcount = 0;

		
		URL url = new URL("http://downloads.example/"+file);
		URLConnection connection = url.openConnection();	
		InputStream stream = connection.getInputStream();		

		
		BufferedInputStream in = new BufferedInputStream(stream);

		FileOutputStream flout = new FileOutputStream(fpath);
		BufferedOutputStream out = new BufferedOutputStream(flout);

		int i;
		while ((i = in.read()) != -1) {
			out.write(i);

			runcount++;

			if (runcount >= countLevel && countLevel > 0) {
				getProgressValue().increaseValue(1);
				runcount = 0;
			}
		}

		out.flush();
		out.close();

		flout.flush();
		flout.close();

		in.close();
		stream.close();
		

		
		return true;
		
	}

	/**
	 * Set by downloadFileListFromHttp; the worker builds clients/client-<version>/lib/ from it for
	 * native files.
	 */
	private String version = "";
	
	/**
	 * Runs the HTTP batch on a worker thread, which restarts the whole file list after any
	 * exception, up to MAX_DOWNLOAD_TRIES passes. The caller polls once a second for up to 10001
	 * cycles, about 2.8 hours. It returns the worker's flag once the worker has terminated, and
	 * false if the worker is seen BLOCKED or the wait runs out.
	 */
	private boolean downloadFileThreadHttp() {

		boolean success = false;
		sucessfullDownload = false;
		// Both fields are static, so they are shared by every instance and by the FTP download
		// path; they are reset here before the worker starts.
		FtpClient.downloadTries =0;

		Thread downloadFile = new Thread(new Runnable() {

			public void run() {
				sucessfullDownload = false;
				FileOutputStream fout = null;
				while (FtpClient.downloadTries < MAX_DOWNLOAD_TRIES) {
					try {

						boolean increase = false;
						for (String file : files) {
							
							System.out.println(file);
							
							// Native entries go flat into the version's lib folder under their
							// bare name. The client jar and libs zip step progress per 5000 KB and
							// 3000 KB, and everything else keeps its remote path under clients/.
							if(file.startsWith("native") ){
								
								downloadFileHttp(file, "clients/client-"+version+"/lib/"+ file.substring(file.lastIndexOf("/")+1), 0);							
							}	
							else if(file.endsWith("client.jar")){
								downloadFileHttp(file, "clients/"+ file, 5000);	
							}
							else if(file.endsWith("libs.zip")){
								downloadFileHttp(file, "clients/"+ file, 3000);	
							}
							else{									
								downloadFileHttp(file, "clients/"+ file, 0);	
							}
							
							// Toggling makes progress step on every second file: the 1st, 3rd, 5th
							// and so on.
							increase = !increase;
							
							if (increase) {
								getProgressValue().increaseValue(1);
							}
						}
						sucessfullDownload = true;
					} catch (Exception ex) {
						ex.printStackTrace();
					} finally {

						try {
							if (fout != null) {
								fout.close();
							}

						} catch (IOException e) {

							e.printStackTrace();
						}

						// A pass ends either in success, which leaves the loop, or in an
						// exception, which counts one try and restarts the list from its first
						// file.
						if (!sucessfullDownload) {
							downloadTries++;
						} else {
							break;
						}
					}
				}

			}

		});

		downloadFile.start();

		int sleep = 1000;
		int maxcycles = 10000;

		for (int i = 0; i <= maxcycles; i++) {

			try {
				Thread.sleep(sleep);
				System.out.println(
						"Thread waiting ;) : " + Thread.State.TERMINATED + "  " + Thread.State.BLOCKED+"  "+sucessfullDownload);
				Thread.State state = downloadFile.getState();

				// BLOCKED is read as a stall: the wait ends with false while the worker is left
				// running.
				if (state == Thread.State.TERMINATED) {
					success = sucessfullDownload;
					break;
				} else if (state == Thread.State.BLOCKED) {
					success = false;
					break;
				} 
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return success;

	}

	/**
	 * Commons Net connection, replaced on each connect() and used by the worker threads started in
	 * downloadFileThread.
	 */
	public FTPClient client = null;

	private final static int MAX_DOWNLOAD_TRIES = 30;

	/**
	 * FTP methods hand it the remote file count through setCurrentUsageMaxIncreases before walking
	 * a tree.
	 */
	private ProgressValue progressValue = new ProgressValue(0, 100);

	/**
	 * main method for downloading path,subPath of verison on versionPath
	 * 
	 * @param versionPath
	 *            destination local path
	 * @param ftpPath
	 *            source on FTP Server
	 * @param verison
	 *            source client
	 * @throws IOException
	 */
	public boolean downloadVersion(String versionPath, String ftpPath, String verison) throws IOException {

		connect();

		// subPath starts at / so each recursive level appends name + / to it.
		String sourcePath = ftpPath + "client-" + verison;

		String subPath = "/";

		int totalFileCount = getTotalFileCount(sourcePath, subPath);

		progressValue.setCurrentUsageMaxIncreases(totalFileCount);

		downloadDirectory(versionPath, sourcePath, subPath);

		System.out.println(new Date() + "\t" + "PASSED: DownloadVerison - " + verison + " from FTP");

		close();

		// Success is judged by count: at least as many files must exist locally under versionPath
		// as were counted on the server.
		return verifyDownload(versionPath, totalFileCount);

	}

	private boolean verifyDownload(String localFile, int minimumNumberFiles) {

		if (SystemUtils.getNumberFilesRecursive(localFile) >= minimumNumberFiles) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * connects and logs in to the FTP server
	 * 
	 * @throws IOException
	 */
	private void connect() throws IOException {
		client = new FTPClient();
		try {
			client.connect(Main.ftpHost);

			client.login(Main.ftpUsername, Main.ftpPassword);
			client.enterRemotePassiveMode();
			client.enterLocalPassiveMode();

			// After connection attempt, you should check the reply code to
			// verify
			// success.
			int reply = client.getReplyCode();

			// The reply checked is that of the last command sent. A non-positive reply
			// disconnects, opens the application log if it exists, and ends the JVM with status 1;
			// otherwise transfers switch to binary so bytes are copied unchanged.
			if (!FTPReply.isPositiveCompletion(reply)) {
				System.err.print(client.getReplyString());

				client.disconnect();
				System.err.println("FTP server refused connection.");

				if (Desktop.isDesktopSupported()) {
					java.io.File logFile = new java.io.File(Main.clientAppPath + java.io.File.separator + Main.applicationname + ".log");

					if (logFile.exists() && logFile.isFile()) {

						if (SystemUtils.isWindows()) {
							String cmd = "rundll32 url.dll,FileProtocolHandler file:///" + logFile.getCanonicalPath();
							Runtime.getRuntime().exec(cmd);
						} else {
							Desktop.getDesktop().edit(logFile);
						}
					}
				}

				System.exit(1);
			}

			client.setFileType(FTPClient.BINARY_FILE_TYPE);

			System.out.println(new Date() + "\t" + "PASSED: FTP-Connect");
		} catch (IOException e) {

			System.out.println(new Date() + "\t" + "FAILED: FTP-Connect");
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * IO errors are only printed, so callers carry on after a failed logout or disconnect.
	 */
	private void close() {
		try {
			client.logout();
			client.disconnect();

			System.out.println(new Date() + "\t" + "PASSED: FTP-Close");

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called by the FTP worker after socket errors; any Throwable is swallowed, so a failed
	 * reconnect shows up as the next try failing and counting against MAX_DOWNLOAD_TRIES.
	 */
	private void reconnect() {
		System.out.println("reconnecting to ftp server");
		try {
			close();
			connect();
		} catch (Throwable t) {

		}

	}

	/**
	 * returns the native library folder name for the current operating
	 * system
	 * 
	 * @return native folder name
	 */
	public String getNative() {

		// Matching uses lowercase os.name substrings in the order win, mac, then ubuntu/nix/nux,
		// with bitness from sun.arch.data.model. For example, Linux on a 64-bit JVM gives linux64,
		// and any other OS gives an empty string.
		String path = "";

		if (System.getProperty("os.name").toLowerCase().indexOf("win") >= 0) {

			if (System.getProperty("sun.arch.data.model").contains("64")) {
				path += "win64";
			} else {
				path += "win32";
			}

		}

		else if (System.getProperty("os.name").toLowerCase().indexOf("mac") >= 0) {

			if (System.getProperty("os.version").contains("10.5")) {
				path += "mac10-5";

			} else {

				path += "mac10-6";
			}
		}

		else if (System.getProperty("os.name").toLowerCase().indexOf("ubuntu") >= 0
				|| System.getProperty("os.name").toLowerCase().indexOf("nix") >= 0
				|| System.getProperty("os.name").toLowerCase().indexOf("nux") >= 0) {

			if (System.getProperty("sun.arch.data.model").contains("64")) {
				path += "linux64";
			} else {
				path += "linux32";
			}

		}

		return path;
	}

	/**
	 * if client switches client or operation system will switch to right native
	 * version
	 * 
	 * @param clientDestinationPath
	 * @throws IOException
	 */
	public void downloadNativeLibs(String clientDestinationPath) throws IOException {
		connect();

		// Same OS choice as getNative, but as an FTP path with a trailing slash, e.g.
		// /native/win32/; an unrecognised OS leaves /native/ itself.
		String path = "/native/";

		if (System.getProperty("os.name").toLowerCase().indexOf("win") >= 0) {

			if (System.getProperty("sun.arch.data.model").contains("64")) {
				path += "win64/";
			} else {
				path += "win32/";
			}

		}

		else if (System.getProperty("os.name").toLowerCase().indexOf("mac") >= 0) {

			if (System.getProperty("os.version").contains("10.5")) {
				path += "mac10-5/";

			} else {

				path += "mac10-6/";
			}
		}

		else if (System.getProperty("os.name").toLowerCase().indexOf("ubuntu") >= 0
				|| System.getProperty("os.name").toLowerCase().indexOf("nix") >= 0
				|| System.getProperty("os.name").toLowerCase().indexOf("nux") >= 0) {

			if (System.getProperty("sun.arch.data.model").contains("64")) {
				path += "linux64/";
			} else {
				path += "linux32/";
			}

		}

		// Files land in <clientDestinationPath>/lib/, and the subPath / is appended after that
		// separator.
		String destination = clientDestinationPath + File.separator + "lib" + File.separator;

		progressValue.setCurrentUsageMaxIncreases(getTotalFileCount(path, "/"));

		downloadDirectory(destination, path, "/");

		System.out.println(new Date() + "\t" + "PASSED: native libs downloaded to " + destination + " from FTP. version " + path);

		close();

	}

	/**
	 * Counts regular files depth-first, skipping the . and .. entries; a folder holding two files
	 * and a subfolder of three gives 5. A listing error is printed, and the count reached at that
	 * level is returned.
	 */
	private int getTotalFileCount(String sourcePath, String subPath) {

		int count = 0;

		try {

			FTPFile[] ftpFiles = client.listFiles(sourcePath + subPath);

			for (FTPFile fFile : ftpFiles) {
				if (!fFile.getName().equals(".") && !fFile.getName().equals("..")) {
					if (fFile.isDirectory()) {

						count += getTotalFileCount(sourcePath, subPath + fFile.getName() + "/");

					} else {
						count++;
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return count;

	}

	/**
	 * 
	 * @param targetPath
	 *            local copy destination
	 * @param sourcePath
	 *            source on ftp
	 * @param subPath
	 *            sub destination or path
	 */
	private boolean downloadDirectory(String targetPath, String sourcePath, String subPath) {

		boolean result = true;

		// Local folders are created before listing, so empty remote folders still appear locally.
		File tDir = new File(targetPath + subPath);

		if (!tDir.exists()) {
			tDir.mkdirs();
		}

		try {

			FTPFile[] ftpFiles = client.listFiles(sourcePath + subPath);

			for (FTPFile fFile : ftpFiles) {
				if (!fFile.getName().equals(".") && !fFile.getName().equals("..")) {
					if (fFile.isDirectory()) {

						downloadDirectory(targetPath, sourcePath, subPath + fFile.getName() + "/");

					} else {
						String localFile = targetPath + subPath + "/" + fFile.getName();

						// result holds the outcome of the last file handled at this level.
						result = downloadFileThread(localFile, sourcePath + "/" + subPath + "/" + fFile.getName(), fFile);

					}

				}

				// Progress advances once per listing entry, including . and .. entries and
				// directories, not only per file.
				progressValue.increaseValue();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;

	}

	/**
	 * Retry counter and success flag, shared between the waiting thread and whichever worker is
	 * running; each download method resets both before starting.
	 */
	private static int downloadTries = 0;

	private static boolean sucessfullDownload = false;

	/**
	 * 
	 * download file
	 * 
	 */
	private boolean downloadFile(String file, String ftpPathfile, FTPFile fFile) {

		File tFile = new File(file);
		boolean ret = true;

		// Downloads only when the local file is missing or its length differs from the remote
		// size, and reports true only if retrieval succeeds and the sizes then match.
		if (!tFile.exists() || fFile.getSize() != tFile.length()) {
			ret = false;

			FileOutputStream fout = null;

			try {

				fout = new FileOutputStream(tFile);

				if (client.retrieveFile(ftpPathfile, fout)) {

					if (tFile.exists() && (fFile.getSize() == tFile.length())) {
						ret = true;
					}
				}

			} catch (IOException e) {
				ret = false;
				e.printStackTrace();
			} finally {

				try {
					if (fout != null) {
						fout.close();
					}

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return ret;

	}

	/**
	 * Downloads one FTP file on a worker thread when it is missing locally or its size differs,
	 * and returns false when no download is needed. The worker retries up to MAX_DOWNLOAD_TRIES
	 * times, reconnecting after socket errors and timeouts. BLOCKED, interruption or running out
	 * of polls gives false and interrupts the worker.
	 */
	private boolean downloadFileThread(String file, String ftpPathfile, FTPFile fFile) {

		boolean success = false;
		sucessfullDownload = false;
		FtpClient.downloadTries = 0;

		final File tFile = new File(file);

		if (!tFile.exists() || fFile.getSize() != tFile.length()) {
			Thread downloadFile = new Thread(new Runnable() {

				public void run() {
					sucessfullDownload = false;
					FileOutputStream fout = null;
					while (FtpClient.downloadTries < MAX_DOWNLOAD_TRIES) {
						try {
							fout = new FileOutputStream(tFile);
							// Each try reopens tFile, which truncates any partial data left by the
							// previous attempt.
							if (client.retrieveFile(ftpPathfile, fout)) {
								if (tFile.exists() && (fFile.getSize() == tFile.length())) {
									sucessfullDownload = true;
								}
							} else {
								sucessfullDownload = false;
							}
						} catch (SocketException ex) {
							reconnect();
						} catch (SocketTimeoutException sec) {
							reconnect();
						} catch (Throwable t) {
							t.printStackTrace();
						} finally {

							try {
								if (fout != null) {
									fout.close();
								}

							} catch (IOException e) {
								e.printStackTrace();
							}

							if (sucessfullDownload == false) {
								FtpClient.downloadTries++;
							} else {
								break;
							}
						}
					}

				}

			});

			downloadFile.start();

			int sleep = 400;
			// 1000 / 400 is 2 in integer arithmetic, so maxcycles is 120 and the wait spans 121
			// polls, about 48 seconds.
			int maxcycles = (1000 / sleep) * 60;

			for (int i = 0; i <= maxcycles; i++) {

				try {
					Thread.sleep(sleep);

					Thread.State state = downloadFile.getState();
					if (state == Thread.State.TERMINATED) {
						success = sucessfullDownload;
						break;
					} else if (state == Thread.State.BLOCKED) {
						success = false;
						break;
					} else if ((state != Thread.State.RUNNABLE) && (i % 10) == 0) {
						System.out.println("thread state: " + state.toString() + " file " + ftpPathfile);
					}
				} catch (InterruptedException e) {
					success = false;
					e.printStackTrace();
					break;
				}
			}

			if (success) {
				System.out.println(new Date() + "\t" + ftpPathfile);
			} else {
				System.out.println("download failed, trying again " + ftpPathfile);
				downloadFile.interrupt();
			}
		}

		return success;
	}

	public ProgressValue getProgressValue() {

		return progressValue;
	}

	public void setProgressValue(ProgressValue progressValue) {
		this.progressValue = progressValue;

	}

}
