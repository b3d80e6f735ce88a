/*
 * Builds a size-bounded thumbnail for an image chat message and later uploads a size-reduced copy
 * of the full image. The constructor reads the picture's bounds and EXIF orientation into the
 * fields. It then writes or reuses a cached small JPEG, named from the hash of the original
 * message text, and shows it in the given view. Finally it rewrites chat.msg as small path,
 * newline, original path and saves the chat. sendChatImage relies on hc, bigFile, width, height
 * and angle as the constructor sets them, so it must run on an instance built that way.
 */
package me.ixvera.chatbase.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.SoftReference;

import me.ixvera.chatbase.BaseApplication;
import me.ixvera.chatbase.Consts;
import me.ixvera.chatbase.utils.ChatUtils;
import me.ixvera.chatbase.utils.IOUtil;
import me.ixvera.commons.image.ImageCrop;
import me.ixvera.commons.image.ImageResize;
import me.ixvera.commons.image.ResizeMode;

/**
 * 用此类来发送压缩图片.
 */
public class ChatImage implements Serializable {
    private static final String TAG = "ChatImage";
    public BaseChat chat;
    public String bigFile;
    /**
     * Hash of chat.msg taken before the message is rewritten, so both cache file names stay tied
     * to the original image path.
     */
    public String hc;
    public int orientation;
    /**
     * Clockwise degrees taken from EXIF: 90, 180 or 270, and 0 for the normal orientation and any
     * other value, including mirrored ones.
     */
    public int angle;

    /**
     * Raw pixel size of the original file before any rotation, read in bounds-only mode.
     */
    public int width;
    public int height;

    /**
     * 处理图片，生成并显示小图。
     * 
     * @param chat
     * @param tv_content_img
     */
    public ChatImage(BaseChat chat, ImageView tv_content_img) {
        try {
            this.chat = chat;
            hc = String.valueOf(chat.msg.hashCode());

            bigFile = chat.msg;
            File smallFile = BaseApplication.getCacheFile(hc + "_small.jpg");
            // A cached thumbnail under 10 bytes is removed so it is rebuilt below instead of being
            // shown.
            if (smallFile.exists() && smallFile.length() < 10) {
                smallFile.delete();
            }

            int ztHeight = 0;
            int ztWidth = 0;
            ResizeMode resizeMode;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only decode fills outWidth and outHeight without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(bigFile, options);
            height = options.outHeight;
            width = options.outWidth;

            // The longer side is set to thumbnailMaxVal and the other side scaled in proportion;
            // square images take the else branch. If the short side falls under thumbnailMinVal,
            // it is raised to the minimum and the long side grows instead, to be cropped later.
            // Example with a max of 200 and a min of 80: a 1000x3000 image gives 66 wide, so width
            // becomes 80 and height 3000*80/1000 = 240, using FIT_TO_WIDTH.
            if (height > width) {
                ztHeight = BaseApplication.thumbnailMaxVal;
                ztWidth = (width * ztHeight / height);
                if (ztWidth < BaseApplication.thumbnailMinVal) {
                    ztWidth = BaseApplication.thumbnailMinVal;

                    ztHeight = (height * ztWidth / width);
                    resizeMode = ResizeMode.FIT_TO_WIDTH;
                } else {
                    resizeMode = ResizeMode.FIT_TO_HEIGHT;
                }
            } else {
                ztWidth = BaseApplication.thumbnailMaxVal;
                ztHeight = (height * ztWidth / width);
                if (ztHeight < BaseApplication.thumbnailMinVal) {
                    ztHeight = BaseApplication.thumbnailMinVal;
                    ztWidth = (width * ztHeight / height);
                    resizeMode = ResizeMode.FIT_TO_HEIGHT;
                } else {
                    resizeMode = ResizeMode.FIT_TO_WIDTH;
                }
            }

            // android得到图片角度
            ExifInterface exif = new ExifInterface(bigFile);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                angle = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                angle = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                angle = 270;
            }

            // The thumbnail is rebuilt only when no cached copy exists; otherwise the image loader
            // shows the cached file.
            if (!smallFile.exists()) {

                Bitmap bm = ImageResize.resize(new File(bigFile), ztWidth, ztHeight, resizeMode);

                // 缩略图超出最大尺寸时调用jni进行裁剪
                if (bm.getWidth() > BaseApplication.thumbnailMaxVal) {
                    Log.i(TAG, "jni crop small:" + bm.getWidth() + ";" + bm.getHeight());
                    // Centre crop: for a 240-wide bitmap and a max of 200, the x offset is
                    // (240-200)/2 = 20, keeping columns 20 to 219.
                    bm = ImageCrop.cropBitmap(bm, (bm.getWidth() - BaseApplication.thumbnailMaxVal) / 2, 0, BaseApplication.thumbnailMaxVal,
                            bm.getHeight());
                }
                if (bm.getHeight() > BaseApplication.thumbnailMaxVal) {
                    Log.i(TAG, "jni crop small:" + bm.getWidth() + ";" + bm.getHeight());
                    bm = ImageCrop.cropBitmap(bm, 0, (bm.getHeight() - BaseApplication.thumbnailMaxVal) / 2, bm.getWidth(),
                            BaseApplication.thumbnailMaxVal);
                }

                Log.i(TAG, "resize to small:" + bm.getWidth() + ";" + bm.getHeight());

                // Rotation runs after the size checks and crops, so for 90 or 270 degrees the
                // saved thumbnail has its width and height swapped relative to the crop.
                bm = rate(bm);

                IOUtil.bitmapToFile(bm, smallFile);
                SoftReference<Bitmap> badd = new SoftReference<Bitmap>(bm);
                tv_content_img.setImageBitmap(badd.get());
            } else {
                final String imageUri = "file://" + smallFile.getAbsolutePath();
                ImageLoader.getInstance().displayImage(imageUri, tv_content_img);
            }

            /* 给的格式是小图的存储地址\n大图的地址，所以有了此代码 */
            chat.msg = smallFile.getAbsolutePath() + "\n" + chat.msg;
            chat.update();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示图片的时候要调用此方法进行处理角度的需求
     * 执行图片旋转
     * 
     * @param bm
     *            位图
     * @return 新的位图，如果没有处理就为原图
     */
    private Bitmap rate(Bitmap bm) {
        // Returns bm itself when angle is 0. Otherwise it returns a rotated copy and recycles bm,
        // so callers must use only the returned bitmap.
        Matrix m = new Matrix();

        Bitmap bm2 = bm;

        if (angle != 0) {
            m.postRotate(angle);

            bm2 = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);

            bm.recycle();// 回收内存
            System.gc();// 垃圾回收
        }

        return bm2;
    }

    /**
     * 上传本图片。然后发消息到服务器
     * 
     * @throws IOException
     */
    public void sendChatImage() throws IOException {

        // The upload copy is cached as hc.jpg, and an existing file of 10 bytes or more is reused
        // without resizing. A missing file has length 0, so the delete is then a no-op.
        File uploadFile = BaseApplication.getCacheFile(hc + ".jpg");
        boolean delUploadfile = false;
        if (uploadFile.length() < 10) {
            uploadFile.delete();
        }
        if (!uploadFile.exists()) {
            // Images no wider than ZipImageWidth are sent as the original file, which is never
            // deleted afterwards.
            if (width <= Consts.ZipImageWidth) {
                uploadFile = new File(bigFile);
            } else {
                Bitmap bitmap;
                // Portrait images are scaled to ZipImageWidth wide; all others are scaled to
                // ZipImageWidth high.
                if (width < height) {
                    bitmap = ImageResize.resize(new File(bigFile), Consts.ZipImageWidth, height, ResizeMode.FIT_TO_WIDTH);
                } else {
                    bitmap = ImageResize.resize(new File(bigFile), width, Consts.ZipImageWidth, ResizeMode.FIT_TO_HEIGHT);
                }
                IOUtil.bitmapToFile(bitmap, uploadFile);
                bitmap.recycle();
                System.gc();

                File uf2 = new File(bigFile);
                // If re-encoding produced a bigger file, the original is sent instead and the
                // cached copy is kept. delUploadfile marks only a re-encoded copy that is actually
                // sent for removal.
                if (uploadFile.length() > uf2.length()) {
                    Log.e(TAG, "压缩后文件更大了：" + uploadFile.getAbsolutePath() + ";" + uf2.getAbsolutePath());
                    uploadFile = uf2;
                } else {
                    delUploadfile = true;
                }
            }
        }

        // 把原始图片上传保存
        String anstr = "";
        // Pixels are not rotated for upload; the EXIF angle travels as an extra parameter string
        // such as &angle=90.
        if (angle != 0) {
            anstr = "&angle=" + angle;
        }

        // The intermediate copy is deleted only after a successful upload, so a failure leaves it
        // cached for the next attempt.
        if (ChatUtils.uploadAndSendChatMsg(chat, uploadFile, anstr)) {
            if (delUploadfile) {
                Log.i(TAG, "上传文件成功。删除上传的中间图片。" + uploadFile.getAbsolutePath());
                uploadFile.delete();
            }
        } else {
            Log.e(TAG, "上传文件并发送信息失败。");
        }
    }
}
