package com.google.firebase.storage;

import java.io.File;

/**
 * Part of the Storage replacement: one file of the storage folder.
 */
public class StorageReference {
    private final File mFile;

    StorageReference(File file) {
        mFile = file;
    }

    public FileDownloadTask getFile(File destination) {
        return new FileDownloadTask(mFile, destination);
    }
}
