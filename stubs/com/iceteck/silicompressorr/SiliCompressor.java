// Stand-in for SiliCompressor (com.iceteck.silicompressorr): shrinks images with the platform's
// BitmapFactory and JPEG encoder; videos are copied, as transcoding is a device codec's work.
package com.iceteck.silicompressorr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Images are really shrunk, by power-of-two sampling and then a rescale to at most 1280 px on the
 * longest side, but compressVideo does no transcoding. Both methods read plain paths from disk and
 * scheme-bearing URIs through the content resolver.
 */
public class SiliCompressor {

    private static final int MAX_SIDE = 1280;
    private static final int JPEG_QUALITY = 80;

    private final Context context;

    private SiliCompressor(Context context) {
        this.context = context;
    }

    public static SiliCompressor with(Context context) {
        return new SiliCompressor(context);
    }

    /**
     * Decodes the image (a file path or a file:/content: URI), scales it so its longest side is at
     * most 1280 px, keeping the aspect ratio, and writes it as a JPEG into destDir.
     * Returns the new file's path.
     */
    public String compress(String imagePath, File destDir) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = open(imagePath)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        int longest = Math.max(bounds.outWidth, bounds.outHeight);
        if (longest <= 0) {
            throw new IOException("Cannot decode image " + imagePath);
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (longest / (options.inSampleSize * 2) >= MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap;
        try (InputStream in = open(imagePath)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        if (bitmap == null) {
            throw new IOException("Cannot decode image " + imagePath);
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (Math.max(width, height) > MAX_SIDE) {
            float scale = (float) MAX_SIDE / Math.max(width, height);
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                    Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), true);
            bitmap.recycle();
            bitmap = scaled;
        }

        destDir.mkdirs();
        File dest = new File(destDir, "IMG_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(dest)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
                throw new IOException("Cannot encode image " + imagePath);
            }
        } finally {
            bitmap.recycle();
        }
        return dest.getAbsolutePath();
    }

    /** Copies the video into destDir and returns the copy's path. */
    public String compressVideo(String videoPath, String destDir) throws IOException {
        Uri uri = Uri.parse(videoPath);
        String name = uri.getScheme() == null ? new File(videoPath).getName() : uri.getLastPathSegment();
        int dot = name != null ? name.lastIndexOf('.') : -1;
        String extension = dot >= 0 ? name.substring(dot) : ".mp4";

        File dir = new File(destDir);
        dir.mkdirs();
        File dest = new File(dir, "VIDEO_" + System.currentTimeMillis() + extension);
        // The copy keeps every byte, so the output is as large as the input, unlike the library's
        // compressVideo, which re-encodes the video into a smaller file.
        try (InputStream in = open(videoPath); OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
        return dest.getAbsolutePath();
    }

    private InputStream open(String path) throws IOException {
        Uri uri = Uri.parse(path);
        if (uri.getScheme() == null) {
            return new FileInputStream(path);
        }
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Cannot open " + path);
        }
        return in;
    }
}
