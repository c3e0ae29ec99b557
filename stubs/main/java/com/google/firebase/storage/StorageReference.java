// Stands in for Firebase Storage's StorageReference: an object is a file under the storage.root folder.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    private File file() {
        // Objects are files under storage.root, default "stubs/storage", not in a Cloud Storage
        // bucket.
        return new File(System.getProperty("storage.root", "stubs/storage"), path);
    }

    public StorageReference child(String pathString) {
        StringBuilder joined = new StringBuilder(path);
        for (String segment : pathString.split("/")) {
            if (!segment.isEmpty()) joined.append(joined.length() == 0 ? "" : "/").append(segment);
        }
        return new StorageReference(joined.toString());
    }

    public String getName() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String getPath() {
        return "/" + path;
    }

    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        File file = file();
        if (!file.isFile()) return Tasks.forException(new FileNotFoundException("Object does not exist: " + getPath()));
        if (file.length() > maxDownloadSizeBytes) return Tasks.forException(new IOException(getPath() + " is larger than " + maxDownloadSizeBytes + " bytes"));
        try {
            // Read at once on the calling thread; Firebase downloads in the background.
            return Tasks.forResult(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<ListResult> listAll() {
        List<StorageReference> items = new ArrayList<>();
        List<StorageReference> prefixes = new ArrayList<>();
        File[] files = file().listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) (f.isDirectory() ? prefixes : items).add(child(f.getName()));
        }
        return Tasks.forResult(new ListResult(items, prefixes));
    }
}
