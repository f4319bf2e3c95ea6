/*
 * checks PropertiesUtil against a settings file written into a temporary folder. Since the
 * settings live in Main's static fields, each test first sets some of them to values that show
 * whether loading or saving changed them.
 */
package ch.ixneria.twentyonestarter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.commons.net.ftp.FTPClient;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PropertiesUtilTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File settings(String text) throws Exception {
		File file = new File(folder.getRoot(), Main.PROPERTIESFILE);
		Files.write(file.toPath(), text.getBytes());
		return file;
	}

	@Test
	public void loadReadsTheSettingsAndAppendsTheServerUrls() throws Exception {
		// no serverurl.1 and a serverurl.20 are given; the assertions expect only a and c to be
		// read
		settings("ftpHost=host\nftpPath=/p/\nftpUsername=user\nftpPassword=pw\npassD64=TRUE\n"
				+ "waitForExecution=TRUE\nserverurl.0=a\nserverurl.2=c\nserverurl.20=x\n");
		Main.clientAppPath = "/kept/";
		Main.autoConnect = true;
		Main.appList.clear();
		// added beforehand so the assertion can show that loading appends to the list instead of
		// replacing it
		Main.appList.add("old");

		PropertiesUtil.loadUpdaterProperties(folder.getRoot().getPath());

		assertEquals("host", Main.ftpHost);
		assertEquals("/p/", Main.ftpPath);
		assertEquals("user", Main.ftpUsername);
		assertEquals("pw", Main.ftpPassword);
		assertEquals("/kept/", Main.clientAppPath);
		assertEquals("false", Main.passD64);
		assertTrue(Main.waitForExecution);
		// autoConnect was true and is absent from the file, yet it is expected to end up false
		assertFalse(Main.autoConnect);
		assertEquals(Arrays.asList("old", "a", "c"), Main.appList);
	}

	@Test
	public void saveWritesItsKeysAndKeepsTheOthers() throws Exception {
		// serverurl.2 is stale: with two entries in appList only serverurl.0 and serverurl.1 are
		// expected afterwards
		File file = settings("ftpHost=host\nautoConnect=false\nserverurl.2=removed\n");
		Main.autoConnect = true;
		Main.clientAppPath = "/app/";
		Main.appList.clear();
		Main.appList.addAll(Arrays.asList("a", "b"));

		PropertiesUtil.saveUpdaterProperties(folder.getRoot().getPath());

		assertEquals("host", PropertiesUtil.getProperty(file, "ftpHost"));
		assertEquals("true", PropertiesUtil.getProperty(file, "autoConnect"));
		assertEquals("/app/", PropertiesUtil.getProperty(file, "clientAppPath"));
		assertEquals("b", PropertiesUtil.getProperty(file, "serverurl.1"));
		assertNull(PropertiesUtil.getProperty(file, "serverurl.2"));
	}

	@Test
	public void folderHelpersFindTheFolderTheCodeIsLoadedFrom() throws Exception {
		// the folder of the jar holding FTPClient is expected as the result for an FTPClient
		// object
		File netJar = new File(FTPClient.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		assertEquals(netJar.getParent(), PropertiesUtil.getPathToJarfileDir(new FTPClient()));

		File classes = new File(PropertiesUtil.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		// for PropertiesUtil itself the full location is expected, not its parent, and with no
		// trailing separator
		assertEquals(classes.getAbsolutePath(), PropertiesUtil.getPathToJar());
	}

}
