/*
 * Reports whether external storage is mounted and whether its free space passes a threshold,
 * computing free space as available blocks times block size from StatFs.
 */
package uk.co.norralio.mobileapp.cola.shop.warehouse.download.impl;

import android.os.Environment;
import android.os.StatFs;

import uk.co.norralio.mobileapp.cola.shop.warehouse.download.StorageChecker;

public class StorageCheckerImpl implements StorageChecker {

    private static final int GIGABYTE_IN_BYTES = 1073741824;

    private static final int GIGABYTES_REQUIRED_FOR_INSTALLATION = 1;

    /**
     * @return true if the external storage is available and has write access
     */
    @Override
    public boolean hasStorageAccess() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public boolean hasSufficientStorageForInstallation() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Multiplying as doubles avoids the int overflow the two int values could hit on large
        // volumes.
        double bytesAvailable = (double) stat.getAvailableBlocks() * (double) stat.getBlockSize();
        double gbAvailable = bytesAvailable / GIGABYTE_IN_BYTES;

        // Strictly greater: exactly 1 GB free, 1073741824 bytes, returns false.
        return gbAvailable > GIGABYTES_REQUIRED_FOR_INSTALLATION;
    }

    @Override
    public boolean hasAtLeast(long bytesNeeded) {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        double bytesAvailable = (double) stat.getAvailableBlocks() * (double) stat.getBlockSize();
        // Also strict, so asking for exactly the free byte count returns false.
        return bytesNeeded < bytesAvailable;

    }
}
