package me.ixvera.commons.image;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.ixvera.chatbase.BaseApplication;

/** The thumbnail name a picture message shows (and the API stand-in serves) follows the uploaded picture's size. */
@RunWith(RobolectricTestRunner.class)
public class ImageResizeTest {

    @Test
    public void thumbnailNameKeepsAspectWithinTheScreenBounds() {
        BaseApplication.thumbnailMaxVal = 200;
        BaseApplication.thumbnailMinVal = 112;
        String dir = "http://127.0.0.1:18080/upload/abc/def/";
        assertEquals(dir + "9_800x600_x_200x150.jpg", ImageResize.getSmallImage(dir + "9_800x600_x.jpg"));
        assertEquals(dir + "9_600x800_x_150x200.jpg", ImageResize.getSmallImage(dir + "9_600x800_x.jpg"));
        // A panorama would fall under the minimum side: that side is raised and the other follows.
        assertEquals(dir + "9_1000x100_x_1120x112.jpg", ImageResize.getSmallImage(dir + "9_1000x100_x.jpg"));
    }
}
