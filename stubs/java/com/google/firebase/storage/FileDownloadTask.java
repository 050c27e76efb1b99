package com.google.firebase.storage;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Part of the Storage replacement: copies the stored file to the destination; a missing file
 * fails the task.
 */
public class FileDownloadTask {
    public class TaskSnapshot {
    }

    private final Task<TaskSnapshot> mTask;

    /**
     * The copy finishes in this constructor, so the task is complete at once, unlike Firebase,
     * whose download runs in the background.
     */
    FileDownloadTask(File source, File destination) {
        Task<TaskSnapshot> task;
        try {
            Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            task = Tasks.forResult(new TaskSnapshot());
        } catch (IOException e) {
            task = Tasks.forException(e);
        }
        mTask = task;
    }

    public Task<TaskSnapshot> addOnCompleteListener(OnCompleteListener<TaskSnapshot> listener) {
        return mTask.addOnCompleteListener(listener);
    }
}
