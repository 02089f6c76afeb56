/*
 * Keeps one splash image as a PNG file named splash_screen, located through InternalFiles.
 * saveSplash writes the bitmap to that file with ImageUtils.saveAsPng. getSplash decodes the same
 * file back, and like BitmapFactory.decodeFile it yields null when the file is absent or cannot be
 * decoded.
 */
package app.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lornerex.utilities.ImageUtils;
import com.lornerex.utilities.InternalFiles;

import java.io.File;
import java.io.FileNotFoundException;

public class SplashCache {

    private String splashFileName = "splash_screen";
    private InternalFiles fileStore;

    public SplashCache(Context context) {
        fileStore = new InternalFiles(context);
    }

    public Bitmap getSplash() {
        return BitmapFactory.decodeFile(fileStore.getFile(splashFileName).getAbsolutePath());
    }

    public void saveSplash(Bitmap splash) {
        File splashFile = fileStore.getFile(splashFileName);
        try {
            ImageUtils.saveAsPng(splash, splashFile);
        } catch (FileNotFoundException e) {        
        }
    }
}
