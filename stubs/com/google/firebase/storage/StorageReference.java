// Stand-in for com.google.firebase.storage (firebase-storage is not served by Maven here): bytes kept in memory by path.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

/** A path in the bucket. */
public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String childPath) {
        StringBuilder sb = new StringBuilder(path);
        for (String segment : childPath.split("/")) {
            if (segment.isEmpty()) continue;
            if (sb.length() > 0) sb.append('/');
            sb.append(segment);
        }
        return new StorageReference(sb.toString());
    }

    public UploadTask putBytes(byte[] bytes) {
        byte[] copy = bytes.clone();
        return new UploadTask(FirebaseStorage.run(() -> {
            FirebaseStorage.FILES.put(path, copy);
            return new UploadTask.TaskSnapshot();
        }));
    }

    /** Uploads a file: Uri (file scheme); fails if it cannot be read. */
    public UploadTask putFile(Uri uri) {
        String scheme = uri.getScheme();
        String file = uri.getPath();
        return new UploadTask(FirebaseStorage.run(() -> {
            // Only file: uris are read here, unlike Firebase, which also uploads content: uris.
            if (!"file".equals(scheme) || file == null) throw new IOException("Only file: uris can be uploaded: " + uri);
            FirebaseStorage.FILES.put(path, Files.readAllBytes(new File(file).toPath()));
            return new UploadTask.TaskSnapshot();
        }));
    }

    /** Writes the stored bytes to destination; fails if nothing is stored here. */
    public FileDownloadTask getFile(File destination) {
        return new FileDownloadTask(FirebaseStorage.run(() -> {
            Files.write(destination.toPath(), stored());
            return new FileDownloadTask.TaskSnapshot();
        }));
    }

    public Task<Void> delete() {
        return FirebaseStorage.run(() -> {
            // A missing object fails with FileNotFoundException here, where Firebase fails with a
            // StorageException whose code means the object was not found.
            if (FirebaseStorage.FILES.remove(path) == null) throw missing();
            return null;
        });
    }

    private byte[] stored() throws FileNotFoundException {
        byte[] bytes = FirebaseStorage.FILES.get(path);
        if (bytes == null) throw missing();
        return bytes;
    }

    private FileNotFoundException missing() {
        return new FileNotFoundException("Object does not exist at location: " + path);
    }
}
