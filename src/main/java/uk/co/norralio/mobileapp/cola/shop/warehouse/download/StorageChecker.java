package uk.co.norralio.mobileapp.cola.shop.warehouse.download;

/**
 * Queries about the external storage used as the download destination.
 */
public interface StorageChecker {
    boolean hasStorageAccess();

    /**
     * In StorageCheckerImpl this means strictly more than one GiB is free.
     */
    boolean hasSufficientStorageForInstallation();

    /**
     * @return true if the bytes supplied are less than what's available on disk
     */
    boolean hasAtLeast(long bytes);
}
