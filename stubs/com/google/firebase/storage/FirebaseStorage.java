// Stand-in for Firebase Storage: a working store on local files, under <files dir>/firebase-storage of the
// application (java.io.tmpdir/firebase-storage outside an app process).
package com.google.firebase.storage;

import android.content.Context;
import android.net.Uri;

import com.google.firebase.AppContext;

import java.io.File;

public class FirebaseStorage {

    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference(String location) {
        return new StorageReference(this, join("", location));
    }

    /** Takes back a download URL (the file:// URL of a stored object); any other URL is refused, as Firebase does. */
    public StorageReference getReferenceFromUrl(String fullUrl) {
        Uri uri = Uri.parse(fullUrl);
        String rootPath = root().getAbsolutePath() + "/";
        if (!"file".equals(uri.getScheme()) || uri.getPath() == null || !uri.getPath().startsWith(rootPath)) {
            throw new IllegalArgumentException("The storage Uri could not be parsed: " + fullUrl);
        }
        return new StorageReference(this, join("", uri.getPath().substring(rootPath.length())));
    }

    File root() {
        Context context = AppContext.get();
        File base = context != null ? context.getFilesDir() : new File(System.getProperty("java.io.tmpdir"));
        return new File(base, "firebase-storage");
    }

    static String join(String path, String child) {
        StringBuilder result = new StringBuilder(path);
        for (String segment : child.split("/")) {
            if (!segment.isEmpty()) {
                result.append(result.length() == 0 ? "" : "/").append(segment);
            }
        }
        return result.toString();
    }
}
