/*
 * starts one embedded FTP server for the whole class, serving a temporary home folder of random
 * sample files, and points Main's static FTP settings at it so FtpClient connects there. Most
 * tests download into the same temporary folder and compare bytes with the generated arrays. The
 * last test runs the packaged jar as a separate process, so target/starter.jar must exist before
 * this test runs.
 */
package ch.ixneria.twentyonestarter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * downloads from a real FTP server (Apache FtpServer) on port 21, the port the code connects to;
 * an integration test, so that the refused login runs in target/starter.jar
 */
public class FtpClientIT {

	/**
	 * a class rule, so the folder outlives every test and holds both the server's home and the
	 * download targets
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static FtpServer server;

	private static byte[] jar, extra, lib, slowJar;

	@BeforeClass
	public static void startServer() throws Exception {
		File home = folder.newFolder("ftp");
		jar = sample(home, "client-1.0/client.jar", 3000);
		extra = sample(home, "client-1.0/lib/extra.jar", 2000);
		// the native folder is named by getNative, so the sample follows the system the test runs
		// on
		lib = sample(home, "native/" + new FtpClient().getNative() + "/lwjgl.jar", 1000);
		// at 1000 bytes per second the 36000 bytes of this file take about 36 s for the slow user,
		// which is over half a minute
		slowJar = sample(home, "client-2.0/client.jar", 36000);

		FtpServerFactory factory = new FtpServerFactory();
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		BaseUser user = new BaseUser();
		user.setName("starter");
		user.setPassword("secret");
		user.setHomeDirectory(home.getPath());
		users.save(user);
		// the same BaseUser is saved a second time under another name, keeping password and home
		// but adding a download limit of 1000 bytes per second
		user.setName("slow");
		user.setAuthorities(Arrays.asList(new TransferRatePermission(1000, 0)));
		users.save(user);
		factory.setUserManager(users);
		server = factory.createServer();
		server.start();

		// ftpPath is not set here; the tests pass "/" to downloadVersion directly
		Main.ftpHost = "127.0.0.1";
		Main.ftpUsername = "starter";
		Main.ftpPassword = "secret";
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	private static byte[] sample(File home, String path, int size) throws Exception {
		File file = new File(home, path);
		file.getParentFile().mkdirs();
		byte[] data = new byte[size];
		// seeded by the size, so each sample gets the same content on every run
		new java.util.Random(size).nextBytes(data);
		Files.write(file.toPath(), data);
		return data;
	}

	private static byte[] read(String path) throws Exception {
		return Files.readAllBytes(new File(path).toPath());
	}

	@Test
	public void downloadVersionFetchesTheVersionTreeAndVerifiesIt() throws Exception {
		String versionPath = folder.getRoot() + "/clients/client-1.0";

		assertTrue(new FtpClient().downloadVersion(versionPath, "/", "1.0"));

		assertArrayEquals(jar, read(versionPath + "/client.jar"));
		assertArrayEquals(extra, read(versionPath + "/lib/extra.jar"));
	}

	@Test
	public void downloadVersionWaitsForATransferOfOverHalfAMinute() throws Exception {
		String versionPath = folder.getRoot() + "/clients/client-2.0";
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// captures System.out so the test can look for a "download failed" line
		System.setOut(new PrintStream(log, true));
		Main.ftpUsername = "slow";
		try {
			new FtpClient().downloadVersion(versionPath, "/", "2.0");
		} finally {
			// restored in finally, so later tests use the unlimited user and the real console even
			// if the download throws
			Main.ftpUsername = "starter";
			System.setOut(out);
		}

		// the captured log is the failure message, to show what went wrong
		assertFalse(log.toString(), log.toString().contains("download failed"));
		assertArrayEquals(slowJar, read(versionPath + "/client.jar"));
	}

	@Test
	public void downloadNativeLibsFetchesTheLibsOfThisSystemIntoLib() throws Exception {
		String versionPath = folder.getRoot() + "/native-test";

		new FtpClient().downloadNativeLibs(versionPath);

		assertArrayEquals(lib, read(versionPath + "/lib/lwjgl.jar"));
	}

	@Test
	public void starterExitsWithTheRefusalInItsLogWhenTheLoginIsRefused() throws Exception {
		// written into target, beside the jar, where the child process looks for its settings; the
		// wrong password makes the login fail
		File settings = new File("target", Main.PROPERTIESFILE);
		Files.write(settings.toPath(), "ftpHost=127.0.0.1\nftpPath=/\nftpUsername=starter\nftpPassword=wrong\n".getBytes());
		try {
			Process starter = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
					"-jar", "target/starter.jar", "1.0").inheritIO().start();

			// the child is expected to exit with status 1 and to end its log with the refusal text
			assertEquals(1, starter.waitFor());
			String log = new String(Files.readAllBytes(new File("target/starter.log").toPath())).trim();
			assertTrue(log, log.endsWith("FTP server refused connection."));
		} finally {
			settings.delete();
		}
	}

}
