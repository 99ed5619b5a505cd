package www.glinkwin.com.netcamera;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class CFile {
	private static CFile singleton=null;
	public String filePath;
	private CFile(){
		// The trailing slash lets saveBitmap append a bare file name directly.
		filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/NetCameraRecord/";
		File file = new File(filePath);
		if(!file.exists()){
			file.mkdirs();
		}	
	}
	public static CFile getInstance(){
		if(singleton==null){
			singleton = new CFile();
		}
		return singleton;
	}
	/**
	 * Returns 1 on success. Returns 0 when the file cannot be opened or closing the stream fails;
	 * flush errors are just printed.
	 */
	public int saveBitmap(Bitmap bitmap,String filename) throws IOException{
		File file = new File(filePath +filename);
		file.createNewFile();
    	FileOutputStream fileOutputStream = null;
    	try {
    		fileOutputStream = new FileOutputStream(file);
    	} catch (FileNotFoundException e) {
    		e.printStackTrace();
    		return 0;
    	}
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
        } catch (RuntimeException e) {
            fileOutputStream.close();
            throw e;
        }
        try {
			fileOutputStream.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
        try {
			fileOutputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
			return 0;
		}
    	return 1;
	}
	/**
	 * Adds matching bare names, not paths, to files without clearing it first. Returns 0 if sRoot
	 * does not exist or cannot be listed, else 1.
	 */
	public int getFileList(List<String> files,String sRoot,String sSub){
		File file = new File(sRoot);
		int dotIndex;
		if(!file.exists()) {return 0;}
		File[] list = file.listFiles();
		if(list == null) {return 0;}
		for(int i=0;i<list.length;i++){
			if(list[i].isFile()){
				String name = list[i].getName();
				dotIndex = name.lastIndexOf('.');
				// Names with no dot or ending in a dot have no extension and are skipped.
				if(dotIndex < 0) continue;
				if(dotIndex == name.length()-1) continue;
				String type = name.substring(dotIndex+1);
				// Only the file's extension is uppercased, so sSub must be given uppercase without
				// the dot, e.g. "JPG" matches "a.jpg".
				if(type.toUpperCase().equals(sSub)){
					files.add(list[i].getName());
				}
			}
		}
		
		return 1;
	}
}
