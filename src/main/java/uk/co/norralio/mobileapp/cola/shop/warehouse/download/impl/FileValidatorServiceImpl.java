/*
 * Computes a file's MD5 with Apache Commons Codec and compares it to an expected hex string. A
 * null file or a null or empty MD5 throws IllegalArgumentException and a missing file throws
 * IOException, but a read failure during hashing is logged and reported as a mismatch.
 */
package uk.co.norralio.mobileapp.cola.shop.warehouse.download.impl;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.codec.digest.DigestUtils;

import uk.co.norralio.mobileapp.cola.shop.utils.logging.DebugLogger;
import uk.co.norralio.mobileapp.cola.shop.warehouse.download.FileValidatorService;

/**
 * Android-level implementation of a component that checks whether a given file
 * has a given md5.
 */
public class FileValidatorServiceImpl implements FileValidatorService {
    @Override
    public boolean isMd5Valid(File file, String md5) throws IOException {
        if (file == null) {
            throw new IllegalArgumentException("Null file passed!");
        }

        if (md5 == null || md5.isEmpty()) {
            throw new IllegalArgumentException("Invalid MD5 value");
        }

        if (!file.exists()) {
            throw new IOException("File " + file.getName() + " does not exist!");
        }

        boolean isMatch = false;
        try {
            String calculatedMD5 = generateMd5(file);
            // The comparison is case-sensitive and md5Hex yields lowercase hex, so an expected
            // value written in uppercase never matches.
            if (calculatedMD5.equals(md5)) {
                isMatch = true;
            } else {
                Log.e(FileValidatorService.class.getName(), "Error validating " + file.getName() + ".  " +
                        "Expected MD5: " + md5 + " but calculated was: " + calculatedMD5);
            }
        } catch (IOException e) {
            // A hashing failure makes the method return false instead of propagating the
            // IOException.
            Log.e(FileValidatorService.class.getSimpleName(), "Error generating MD5", e);
        }

        DebugLogger.debug(FileValidatorService.class.getSimpleName(), "File Validation was complete for: " + file.getName());

        return isMatch;
    }

    /**
     * Closes the stream on both success and failure, then rethrows any failure wrapped in a new
     * IOException.
     */
    private String generateMd5(File file) throws IOException {
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(file);
            String md5Hex = DigestUtils.md5Hex(fileInputStream);
            fileInputStream.close();
            return md5Hex;
        } catch (IOException e) {
            if (fileInputStream != null) {
                fileInputStream.close();
            }
            throw new IOException("Problem generating MD5", e);
        }
    }
}
