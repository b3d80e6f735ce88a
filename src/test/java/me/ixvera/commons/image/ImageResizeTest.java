/*
 * Checks how ImageResize.getSmallImage turns a picture path into a thumbnail path, bounded by the
 * static BaseApplication fields thumbnailMaxVal and thumbnailMinVal. Each test sets those bounds
 * before any call because they are shared static state. When the name already carries a size such
 * as 800x600, only a new name with the thumbnail size appended is expected. Otherwise a real file
 * is written, and its size and colours are read back through BitmapFactory. The picture helper
 * writes a two-colour test image, thumbnail checks the produced size, and near maps lossy JPEG
 * pixels to pure red or blue.
 */
package me.ixvera.commons.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import me.ixvera.chatbase.BaseApplication;

/** The thumbnail name a picture message shows (and the API stand-in serves) follows the uploaded picture's size. */
@RunWith(RobolectricTestRunner.class)
public class ImageResizeTest {

    @Test
    public void thumbnailNameKeepsAspectWithinTheScreenBounds() {
        BaseApplication.thumbnailMaxVal = 200;
        BaseApplication.thumbnailMinVal = 112;
        String dir = "http://127.0.0.1:18080/upload/abc/def/";
        // For 800x600 the longer side is scaled to 200, a factor of 0.25, giving 200x150. The
        // portrait name swaps the two sides.
        assertEquals(dir + "9_800x600_x_200x150.jpg", ImageResize.getSmallImage(dir + "9_800x600_x.jpg"));
        assertEquals(dir + "9_600x800_x_150x200.jpg", ImageResize.getSmallImage(dir + "9_600x800_x.jpg"));
        // A panorama would fall under the minimum side: that side is raised and the other follows.
        assertEquals(dir + "9_1000x100_x_1120x112.jpg", ImageResize.getSmallImage(dir + "9_1000x100_x.jpg"));
    }

    /** A picture whose name gives no size gets a thumbnail file made from the picture itself. */
    @Test
    public void thumbnailFileIsScaledAndCroppedFromThePicture() throws Exception {
        BaseApplication.thumbnailMaxVal = 200;
        BaseApplication.thumbnailMinVal = 112;
        // A panorama and a tall strip: the minimum side is kept and the crop is the middle, where the two colours meet.
        Bitmap b = thumbnail(picture(1000, 100, "jpg"), 200, 112);
        // The 1000x100 picture scales to 1120x112, so its colour border moves from x=500 to x=560.
        // Keeping the middle 200 columns (460 to 660) puts the border at x=100, so column 90 is
        // red and column 110 is blue.
        assertEquals(Color.RED, near(b.getPixel(90, 56)));
        assertEquals(Color.BLUE, near(b.getPixel(110, 56)));
        b = thumbnail(picture(100, 1000, "jpg"), 112, 200);
        assertEquals(Color.RED, near(b.getPixel(56, 90)));
        assertEquals(Color.BLUE, near(b.getPixel(56, 110)));
        // A PNG gets a thumbnail of its own, not the full picture.
        String png = picture(400, 300, "png");
        // A PNG path must not come back unchanged; the thumbnail helper then checks that the
        // 400x300 picture yields a 200x150 file.
        assertNotEquals(png, ImageResize.getSmallImage(png));
        thumbnail(png, 200, 150);
        // A downloaded picture taller than the screen allows is stored shrunk to that height.
        BaseApplication.maxDisplaySize = 300;
        File www = new File("target/api-data/www");
        www.mkdirs();
        File big = new File(picture(200, 400, "jpg"));
        String url = "http://127.0.0.1:18080/" + big.getName();
        big.renameTo(new File(www, big.getName()));
        ImageResize.getSmallImage(url);
        BitmapFactory.Options o = bounds(BaseApplication.urlToFile(url).getAbsolutePath());
        // With maxDisplaySize 300, the 400 high picture shrinks by a factor of 0.75, so its width
        // of 200 becomes 150.
        assertEquals(150, o.outWidth);
        assertEquals(300, o.outHeight);
    }

    /** A picture of w×h, its first half red and the second blue along its longer side. */
    private static String picture(int w, int h, String ext) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++)
            for (int y = 0; y < h; y++)
                img.setRGB(x, y, (w > h ? x < w / 2 : y < h / 2) ? 0xff0000 : 0x0000ff);
        // A random name in the app cache stops pictures from earlier calls being overwritten or
        // picked up again.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), UUID.randomUUID().toString().replace("-", "") + "." + ext);
        ImageIO.write(img, ext, f);
        return f.getAbsolutePath();
    }

    private static Bitmap thumbnail(String path, int w, int h) {
        String small = ImageResize.getSmallImage(path);
        BitmapFactory.Options o = bounds(small);
        assertEquals(w, o.outWidth);
        assertEquals(h, o.outHeight);
        return BitmapFactory.decodeFile(small);
    }

    private static BitmapFactory.Options bounds(String path) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // inJustDecodeBounds fills only outWidth and outHeight without decoding pixels, so the
        // size can be checked cheaply.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        return o;
    }

    /** The pure colour a JPEG pixel is closest to. */
    private static int near(int c) {
        // JPEG compression shifts colours slightly, so pixels are classed by which channel
        // dominates instead of being compared exactly.
        return Color.red(c) > Color.blue(c) ? Color.RED : Color.BLUE;
    }
}
