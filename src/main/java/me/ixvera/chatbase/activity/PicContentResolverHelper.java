/*
 * Reads image records from the MediaStore external images table through the content resolver.
 * queryLocalImageDir returns one representative per directory (bucket), and for each it calls
 * queryLocalImageNum, which runs one extra query to count that bucket's non-empty images.
 * queryLocalImage lists one bucket's images newest first and leaves out names containing "_small".
 * The two listing methods return null rather than an empty list when the provider gives no cursor
 * or a required column is missing.
 */
package me.ixvera.chatbase.activity;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;

import me.ixvera.chatbase.data.LocalPhoto;

public class PicContentResolverHelper {

    /**
     * Lists one photo per image directory (bucket), each with the number of images in it.
     */
    public static ArrayList<LocalPhoto> queryLocalImageDir(Context context) {
        Cursor cursor = null;

        String[] projection = new String[]{MediaStore.Images.Media.DATA,
                MediaStore.Images.Media._ID, MediaStore.Images.Media.ORIENTATION,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DISPLAY_NAME};

        // non-empty images, grouped by directory
        StringBuffer selection = new StringBuffer();
        // The text closes the WHERE parenthesis and opens a GROUP BY, giving "size>0) GROUP BY
        // (bucket_display_name". This depends on the provider wrapping the selection in
        // parentheses, which yields "(size>0) GROUP BY (bucket_display_name)".
        selection.append(MediaStore.Images.Media.SIZE).append(">0").append(") GROUP BY (")
                .append(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);

        cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, selection.toString(),
                null,
                null);

        // The caller must handle null here, as distinct from an empty list.
        if (cursor == null)
            return null;

        ArrayList<LocalPhoto> gridPhotoList = new ArrayList<LocalPhoto>();
        try {
            int pathColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            int orientationColumn = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.ORIENTATION);
            int dirNameColumn = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            int nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
            int bitmapIdColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            // position after the last row so the backward loop also reads the last one
            cursor.moveToPosition(cursor.getCount());
            // Walking backwards returns the grouped rows in reverse of the provider's order.
            while (cursor != null && cursor.moveToPrevious()) {
                LocalPhoto gridphoto = new LocalPhoto();
                gridphoto.setPath(cursor.getString(pathColumn));
                gridphoto.setBitmapId(cursor.getInt(bitmapIdColumn));
                gridphoto.setOrientation(cursor.getInt(orientationColumn));
                gridphoto.setName(cursor.getString(nameColumn));
                gridphoto.setDir(cursor.getString(dirNameColumn));

                // One count query per directory. The count is stored as text, so 12 images give
                // "12".
                gridphoto.setDirImageNum(queryLocalImageNum(context, gridphoto.getDir()) + "");
                gridPhotoList.add(gridphoto);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (!cursor.isClosed())
                cursor.close();
        }

        return gridPhotoList;

    }

    /**
     * Lists the images of one directory, newest first.
     */
    public static ArrayList<LocalPhoto> queryLocalImage(Context context, String dir) {
        Cursor cursor = null;
        String[] projection = new String[]{MediaStore.Images.Media.DATA,
                MediaStore.Images.Media._ID, MediaStore.Images.Media.ORIENTATION,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.DATE_MODIFIED};

        StringBuffer selection = new StringBuffer();
        StringBuffer sortOrder = new StringBuffer();
        selection.append(MediaStore.Images.Media.SIZE).append(">0").append(" AND ");
        // The bucket name is bound as an argument. String.valueOf on a null dir yields the text
        // "null", which only matches a bucket literally named so.
        selection.append(MediaStore.Images.Media.BUCKET_DISPLAY_NAME).append("=?");
        sortOrder.append(MediaStore.Images.Media.DATE_MODIFIED).append(" DESC");

        cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, selection.toString(),
                new String[]{String.valueOf(dir)},
                sortOrder.toString());

        if (cursor == null)
            return null;

        ArrayList<LocalPhoto> photolist = new ArrayList<LocalPhoto>();
        try {
            int pathColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            int orientationColumn = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.ORIENTATION);
            int dirNameColumn = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            int nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
            int modifydateColumn = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED);
            int bitmapIdColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            while (cursor != null && cursor.moveToNext()) {
                LocalPhoto localPhoto = new LocalPhoto();
                localPhoto.setPath(cursor.getString(pathColumn));
                // The id is read as text and parsed. A non-numeric value throws
                // NumberFormatException, a subclass of IllegalArgumentException, so the catch
                // below returns null for the whole list.
                localPhoto.setBitmapId(Integer.parseInt(cursor.getString(bitmapIdColumn)));
                localPhoto.setOrientation(cursor.getInt(orientationColumn));
                localPhoto.setName(cursor.getString(nameColumn));
                localPhoto.setDir(cursor.getString(dirNameColumn));
                localPhoto.setModify_date(cursor.getString(modifydateColumn));
                if (localPhoto.getName().indexOf("_small") < 0) {
                    // skip the compressed "_small" copies, they are not to be uploaded
                    photolist.add(localPhoto);
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (!cursor.isClosed())
                cursor.close();
        }

        return photolist;
    }

    /**
     * Counts the non-empty images in one directory.
     */
    public static int queryLocalImageNum(Context context, String dir) {
        // Counts by stepping through every row. It returns 0 when no cursor is returned or the
        // bucket has no non-empty images.
        int num = 0;
        Cursor cursor = null;
        String[] projection = new String[]{MediaStore.Images.Media.DATA,
                MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DISPLAY_NAME};

        StringBuffer selection = new StringBuffer();
        selection.append(MediaStore.Images.Media.SIZE).append(">0").append(" AND ");
        selection.append(MediaStore.Images.Media.BUCKET_DISPLAY_NAME).append("=?");

        cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, selection.toString(),
                new String[]{String.valueOf(dir)},
                MediaStore.Images.Media.DISPLAY_NAME);

        if (cursor != null) {
            while (cursor != null && cursor.moveToNext()) {
                num++;
            }
            if (!cursor.isClosed())
                cursor.close();
        }

        return num;
    }

}
