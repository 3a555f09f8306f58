/*
 * Contract for checking a file's contents against an expected MD5.
 */
package uk.co.norralio.mobileapp.cola.shop.warehouse.download;

import java.io.File;
import java.io.IOException;

public interface FileValidatorService {
    boolean isMd5Valid(File file, String md5) throws IOException;
}
