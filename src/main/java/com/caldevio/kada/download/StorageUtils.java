package com.caldevio.kada.download;

import com.caldevio.KaDaApplication;
import com.caldevio.utils.FileUtils;

import java.io.File;

/**
 * Free space where the downloads are stored.
 */
public class StorageUtils {

    /**
     * Bytes free for this app on the volume of the app's cache folder, where books and stories
     * are downloaded to; 0 when there is no cache folder.
     */
    public static long getAvailableStorage() {
        String path = FileUtils.getCachePath(KaDaApplication.getInstance());
        if (path == null || path.length() == 0) {
            return 0;
        }
        return new File(path).getUsableSpace();
    }
}
