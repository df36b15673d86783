// Stand-in for the vendored video-compression code (VideoCompress): runs in the background and
// reports on the main thread; copying the file stands in for transcoding, a device codec's work.
package br.com.sybefen.bizzapp.utils.videocompressor;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class VideoCompress {

    public interface CompressListener {
        void onStart();

        void onSuccess();

        void onFail();

        void onProgress(float percent);
    }

    /** Writes the low-quality version of srcPath to destPath; progress is given in percent. */
    public static VideoCompressTask compressVideoLow(String srcPath, String destPath, CompressListener listener) {
        VideoCompressTask task = new VideoCompressTask(listener);
        task.execute(srcPath, destPath);
        return task;
    }

    public static class VideoCompressTask extends AsyncTask<String, Float, Boolean> {

        private final CompressListener listener;

        VideoCompressTask(CompressListener listener) {
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            listener.onStart();
        }

        @Override
        protected Boolean doInBackground(String... paths) {
            File src = new File(paths[0]);
            File dest = new File(paths[1]);
            if (dest.getParentFile() != null) {
                dest.getParentFile().mkdirs();
            }
            long total = src.length();
            long done = 0;
            try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    publishProgress(total > 0 ? done * 100f / total : 100f);
                }
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        @Override
        protected void onProgressUpdate(Float... percent) {
            listener.onProgress(percent[0]);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                listener.onSuccess();
            } else {
                listener.onFail();
            }
        }
    }
}
