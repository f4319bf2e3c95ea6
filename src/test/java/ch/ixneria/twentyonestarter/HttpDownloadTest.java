/*
 * each test gets a JDK HttpServer on a free port that serves a temporary site folder, answering a
 * directory with an HTML list of links to its entries and a file with its bytes. Setting the proxy
 * properties sends plain HTTP requests for any host to this server. Main.clientAppPath points at a
 * fresh app folder, where the tests look for what landed under clients/client-<version>.
 */
package ch.ixneria.twentyonestarter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/**
 * downloads from listing pages of a local HTTP server, reached as downloads.example through the
 * standard http.proxyHost/http.proxyPort settings
 */
public class HttpDownloadTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private HttpServer server;

	private File site;

	@Before
	public void startServer() throws Exception {
		site = folder.newFolder("site");
		// port 0 lets the system pick a free port, which is read back for the proxy setting
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// only the path of the request is used, so a full proxy URI maps to the same file
			// under site
			File file = new File(site, exchange.getRequestURI().getPath());
			byte[] body;
			if (file.isDirectory()) {
				StringBuilder html = new StringBuilder("<ul>");
				// entry names go into the hrefs unescaped, as links relative to the listing
				for (String name : file.list()) {
					html.append("<li><a href=\"").append(name).append("\">").append(name).append("</a></li>");
				}
				body = html.append("</ul>").toString().getBytes();
			} else {
				// a missing path or dangling link makes this throw, so no response is sent; the
				// tests use this to make a fetch fail
				body = Files.readAllBytes(file.toPath());
			}
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
		// ends with a separator because Main's paths are built by concatenation
		Main.clientAppPath = folder.newFolder("app").getPath() + File.separator;
	}

	@After
	public void stopServer() {
		server.stop(0);
		// cleared so that the proxy does not reach other tests running in the same JVM
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private byte[] sample(String path, int size) throws Exception {
		File file = new File(site, path);
		file.getParentFile().mkdirs();
		byte[] data = new byte[size];
		new java.util.Random(size).nextBytes(data);
		Files.write(file.toPath(), data);
		return data;
	}

	@Test
	public void downloadFromHttpFetchesTheJarAndZipFilesOfTheVersion() throws Exception {
		byte[] jar = sample("client-1.0/client.jar", 3000);
		byte[] zip = sample("client-1.0/libs.zip", 2000);
		// neither a jar nor a zip, so it is expected to be skipped
		sample("client-1.0/readme.txt", 10);

		assertTrue(new FtpClient().downloadFromHttp("1.0"));

		String clients = Main.clientAppPath + "clients/client-1.0/";
		assertArrayEquals(jar, Files.readAllBytes(new File(clients + "client.jar").toPath()));
		assertArrayEquals(zip, Files.readAllBytes(new File(clients + "libs.zip").toPath()));
		assertFalse(new File(clients + "readme.txt").exists());
	}

	@Test
	public void downloadNativeFromHttpPutsTheNativeLibsIntoTheVersionsLibFolder() throws Exception {
		FtpClient client = new FtpClient();
		byte[] lib = sample("native/" + client.getNative() + "/lwjgl.jar", 1000);

		assertTrue(client.downloadNativeFromHttp("1.0"));

		// the native lib is expected in the version's lib folder, not in a native folder
		assertArrayEquals(lib, Files.readAllBytes(new File(Main.clientAppPath + "clients/client-1.0/lib/lwjgl.jar").toPath()));
	}

	@Test
	public void downloadFromHttpReportsAFileOrListingThatCannotBeFetched() throws Exception {
		sample("client-1.0/libs.zip", 2000);
		// a link to a missing file shows up in the listing but cannot be read, so one failed file
		// is expected to give false
		Files.createSymbolicLink(new File(site, "client-1.0/client.jar").toPath(), new File(site, "missing").toPath());

		assertFalse(new FtpClient().downloadFromHttp("1.0"));

		try {
			// the folder of version 9.9 does not exist, so its listing fails and an IOException is
			// expected instead of false
			new FtpClient().downloadFromHttp("9.9");
			fail("a listing that cannot be fetched is not reported");
		} catch (IOException expected) {
		}
	}

}
