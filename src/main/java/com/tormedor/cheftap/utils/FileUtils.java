package com.tormedor.cheftap.utils;

import java.io.File;
import java.io.FileNotFoundException;

public class FileUtils {

    /**
     * Deletes a file, or a folder with everything in it.
     *
     * @throws FileNotFoundException when there is no such file or folder.
     */
    public static void deleteRecursive(File fileOrDirectory) throws FileNotFoundException {
        if (!fileOrDirectory.exists()) {
            throw new FileNotFoundException(fileOrDirectory.getAbsolutePath() + " does not exist");
        }
        File[] children = fileOrDirectory.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        fileOrDirectory.delete();
    }
}
