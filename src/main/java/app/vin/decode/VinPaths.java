/*
 * Builds two directory paths under the external storage root once, at class initialization; both
 * end with a slash so file names can be appended directly.
 */
package app.vin.decode;

import android.os.Environment;

/** 外置存储上的图像与样本目录 */
public abstract class VinPaths {
    public static final String resourcesImageDir;
    public static final String sampleDir;

    static {
        String storageDir = Environment.getExternalStorageDirectory().getPath();
        resourcesImageDir = storageDir + "/vindetect/resources/image/";
        sampleDir = storageDir + "/vindetect/sample/";
    }
}
