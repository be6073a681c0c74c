package com.tibco.tibbr.android.utilities;

import android.os.Environment;

/**
 * A storage info utility class. Contains methods used to know the storage state of 
 * device
 * 
 */
public final class StorageUtils {

    /**
     * It tells whether external storage is mounted or not.
     * @return the External Storage Mount state in Boolean Value
     */
    public static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts. A read-only mount returns false.
        boolean externalStorageMounted = Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED );
        return externalStorageMounted;
    }
}
