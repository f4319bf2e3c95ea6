/*
 * Extracts href targets ending in .jar or .zip from anchor tags in HTML, returning each prefixed
 * with path.
 */
package ch.ixneria.twentyonestarter;

import java.util.ArrayList;

public class HtmlUtils {
	
	
	public static ArrayList<String> getFileListe(String html, String path){
		
		ArrayList<String> files = new ArrayList<String>();
		
		int htmlOffset = 0;
		int linkIndex = html.indexOf("<a", htmlOffset);
		while(linkIndex != -1 && html.length() > htmlOffset){
			int hrefIndex = html.indexOf("href=\"",  linkIndex);
			if(hrefIndex != -1){
				// An href with no closing quote makes indexOf return -1 and substring throw.
				int hrefEndIndex = html.indexOf("\"", hrefIndex + 6);
				String href = html.substring(hrefIndex + 6, hrefEndIndex);

				if(href.endsWith(".jar") || href.endsWith(".zip")){
					files.add(path+href);
				}
			
				htmlOffset = hrefEndIndex;
				linkIndex = html.indexOf("<a", htmlOffset);
			}else{
				linkIndex = -1;
			}
		}
		
		return files;
		
	}

}
