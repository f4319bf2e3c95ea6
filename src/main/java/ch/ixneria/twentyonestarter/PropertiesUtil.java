/*
 * Reads and writes application settings in a properties file named by Main.PROPERTIESFILE, and
 * finds the directory the code is running from. Loading copies file values into static fields of
 * Main and adds saved server URLs to Main.appList. Saving reads the existing file first, so keys
 * it does not set, such as the ftp entries, are kept when it writes autoConnect, clientAppPath and
 * the server URLs back.
 */
package ch.ixneria.twentyonestarter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Properties;

public class PropertiesUtil {

	/**
	 * Resolves the directory containing the jar (or class folder) the given object's class was loaded from.
	 * 
	 * @param classToUse
	 * @return Path
	 */
	public static String getPathToJarfileDir(Object classToUse) {
		// Builds the class's resource path, e.g. ch.ixneria.twentyonestarter.PropertiesUtil
		// becomes /ch/ixneria/twentyonestarter/PropertiesUtil.class, then gets its URL as text.
		String url = classToUse.getClass().getResource("/" + classToUse.getClass().getName().replaceAll("\\.", "/") + ".class").toString();
		// strip the "jar:" prefix and everything from the jar file name onwards
		url = url.substring(4).replaceFirst("/[^/]+\\.jar!.*$", "/");
		try {
			// For jar:file:/opt/app/x.jar!/ch/... the line above leaves file:/opt/app/, which
			// becomes the absolute path /opt/app.
			File dir = new File(new URL(url).toURI());
			url = dir.getAbsolutePath();
		} catch (MalformedURLException mue) {
			// A URL that cannot be parsed or turned into a URI makes the method return null.
			url = null;
		} catch (URISyntaxException ue) {
			url = null;
		}
		return url;
	}
	
	/**
	 * @return the platform file encoding, UTF-8 if unset
	 */
	public static String defaultCharset() {
		return System.getProperty("file.encoding", "UTF-8");
	}
	
	/**
	 * @return the directory of the application jar
	 */
	public static String getPathToJar() {
		  URL location = PropertiesUtil.class.getProtectionDomain().getCodeSource().getLocation();
		  // Stays empty if the code source location cannot be converted to a URI.
		  String path="";
		  try {
			File fle = new File( location.toURI() );
			path = fle.getAbsolutePath();
		  }
		  catch ( URISyntaxException e ) {}
		// Removes the jar name, so /opt/app/Name.jar becomes /opt/app/ with its trailing
		// separator.
		return path.replace(Main.applicationname+".jar","");
	}

	/**
	 * Writes the updater settings into the properties file in the given directory.
	 * 
	 * @param path
	 */
	public static void saveUpdaterProperties(String path) {
		Properties props = new Properties();
		File fle = new File(path + File.separator + Main.PROPERTIESFILE);
		// Creates an empty file so that the load below has something to read.
		if (!fle.exists()) {
			try {
				fle.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			try (FileInputStream in = new FileInputStream(fle)) { props.load(in); }
			
			props.setProperty("autoConnect",Boolean.toString(Main.autoConnect));
			
			props.setProperty("clientAppPath", Main.clientAppPath);
			// Writes each list entry under its index, as serverurl.0, serverurl.1 and so on, in
			// place of the saved ones, so that a removed URL does not come back.
			props.keySet().removeIf(key -> key.toString().startsWith("serverurl."));
			for (int i=0;i<Main.appList.size();i++){
				String url = Main.appList.get(i);
				props.setProperty("serverurl." + i, url);
			}
			

			try (FileOutputStream out = new FileOutputStream(fle)) { props.store(out, ""); }
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Reads the updater settings from the properties file in the given directory, if it exists.
	 * 
	 * @param path
	 */
	public static void loadUpdaterProperties(String path) {
		Properties props = new Properties();
		File fle = new File(path + File.separator + Main.PROPERTIESFILE);
		if(!fle.exists()) return;
		try {
			try (FileInputStream in = new FileInputStream(fle)) { props.load(in); }
			// Each of these four fields becomes null when its key is absent.
			Main.ftpPath = props.getProperty("ftpPath");
			Main.ftpHost = props.getProperty("ftpHost");
			Main.ftpUsername = props.getProperty("ftpUsername");
			Main.ftpPassword = props.getProperty("ftpPassword");
			// Keeps the current value when the key is missing.
			Main.clientAppPath = props.getProperty("clientAppPath", Main.clientAppPath);
			
			// Only the exact lowercase "true" gives "true"; anything else, or a missing key, gives
			// "false".
			Main.passD64 = (props.getProperty("passD64") == null) ? "false" : ("true".equals(props.getProperty("passD64")) ? "true" : "false");
			if (props.getProperty("waitForExecution")!=null && props.getProperty("waitForExecution").equalsIgnoreCase("true"))
				Main.waitForExecution = true;
			else
				Main.waitForExecution = false;
			if (props.getProperty("autoConnect")!=null && props.getProperty("autoConnect").equalsIgnoreCase("true"))
				Main.autoConnect = true;
			else
				Main.autoConnect = false;
			
			 // Only keys serverurl.0 through serverurl.19 are read, missing indexes are skipped,
			 // and found URLs are added after any entries already in the list.
			 for (int i=0;i<20;i++){
				String url = props.getProperty("serverurl."+i);
				if (url != null){
					Main.appList.add(url);
				}
			 }
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * @param fle
	 * @param property
	 * @return Property Value
	 */
	public static String getProperty(File fle, String property) {
		String ret = "";
		Properties props = new Properties();
		try {
			try (FileInputStream in = new FileInputStream(fle)) { props.load(in); }
			// Null if the key is absent; the empty string remains only when loading fails.
			ret = props.getProperty(property);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}

}
