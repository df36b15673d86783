// Stand-in for Firebase Storage: an upload, here a copy of the file under the local storage folder. The copy runs
// on the main thread as one message posted by putFile (so listeners added right after putFile see all of it);
// progress snapshots go to the progress listeners after each 64 KB, then the task completes.
package com.google.firebase.storage;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.AppContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {

    public static class TaskSnapshot {

        private final long bytesTransferred;
        private final long totalByteCount;

        TaskSnapshot(long bytesTransferred, long totalByteCount) {
            this.bytesTransferred = bytesTransferred;
            this.totalByteCount = totalByteCount;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        /** -1 while the size of a content:// source is unknown. */
        public long getTotalByteCount() {
            return totalByteCount;
        }
    }

    private final File target;
    private final Uri uri;

    UploadTask(File target, Uri uri) {
        this.target = target;
        this.uri = uri;
    }

    void start() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                copy();
            }
        });
    }

    private void copy() {
        long total = -1;
        long done = 0;
        try {
            InputStream in;
            if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
                File file = new File(uri.getPath());
                total = file.length();
                in = new FileInputStream(file);
            } else {
                in = AppContext.get().getContentResolver().openInputStream(uri);
            }
            target.getParentFile().mkdirs();
            try (InputStream input = in; OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    progress(new TaskSnapshot(done, total));
                }
            }
            if (total < 0) {
                progress(new TaskSnapshot(done, done));
            }
            source.setResult(new TaskSnapshot(done, done));
        } catch (IOException | RuntimeException e) {
            target.delete();
            source.setException(e);
        }
    }
}
