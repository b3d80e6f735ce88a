/*
 * Turns an image URI string into a file path.
 */
package me.ixvera.chatbase.utils;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import me.ixvera.chatbase.BaseApplication;

public class StringUtils {

	
	public static String getRealPathFromURI(String realPath) { 
	    String [] proj={MediaStore.Images.Media.DATA}; 
	    Uri contentUri = Uri.parse(realPath);
	    String filePath;
	    String scheme = contentUri.getScheme();
		if (scheme!= null&&scheme.equals("content")) {
			ContentResolver contentResolver=BaseApplication.getAppContext().getContentResolver();
		    Cursor actualimagecursor = contentResolver.query(contentUri,proj,null,null,null); 
		    int actual_image_column_index=actualimagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA); 
		    actualimagecursor.moveToFirst(); 
		    filePath = actualimagecursor.getString(actual_image_column_index);
		    actualimagecursor.close();
		} else {
			filePath = contentUri.getPath();	
		}
		return filePath;
	}
}
