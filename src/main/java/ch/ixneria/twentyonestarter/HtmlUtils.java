package ch.ixneria.twentyonestarter;

import java.util.ArrayList;

public class HtmlUtils {
	
	
	public static ArrayList<String> getFileListe(String html, String path){
		
		ArrayList<String> files = new ArrayList<String>();
		
		int htmlOffset = 0;
		int imgIndex = html.indexOf("<a", htmlOffset);
		while(imgIndex != -1 && html.length() > htmlOffset){
			int srcIndex = html.indexOf("href=\"",  imgIndex);
			if(srcIndex != -1){
				int srcEndIndex = html.indexOf("\"", srcIndex + 6);
				String imgSrc = html.substring(srcIndex + 6, srcEndIndex);

				if(imgSrc.endsWith(".jar") || imgSrc.endsWith(".zip")){
					files.add(path+imgSrc);
				}
			
				htmlOffset = srcEndIndex;
				imgIndex = html.indexOf("<a", htmlOffset);
			}else{
				imgIndex = -1;
			}
		}
		
		return files;
		
	}

}
