package br.com.sybefen.bizzapp.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.Uri;
import android.widget.ImageView;

import br.com.sybefen.bizzapp.R;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /**
     * Longest side, in pixels, of the images compressImage writes.
     */
    private static final int MAX_IMAGE_SIDE = 1280;
    private static final int JPEG_QUALITY = 80;

    /**
     * Loads the image at url into imageView, resized to width x height and cut to a circle when
     * circle is true. A blank url shows no_photo. Nothing is done for a null or destroyed activity,
     * since Glide refuses to start a load for a destroyed one.
     */
    public static void processImageWithGlide(Activity activity, ImageView imageView, String url, int width, int height, boolean circle) {
        if (ApplicationUtil.isDestroyed(activity) || imageView == null) {
            return;
        }
        if (StringUtils.isBlank(url)) {
            imageView.setImageResource(R.drawable.no_photo);
            return;
        }
        load(activity, Glide.with(activity).load(url), imageView, width, height, circle);
    }

    /**
     * Same as the String version, for a local image such as one just picked.
     */
    public static void processImageWithGlide(Activity activity, ImageView imageView, Uri uri, int width, int height, boolean circle) {
        if (ApplicationUtil.isDestroyed(activity) || imageView == null) {
            return;
        }
        if (uri == null) {
            imageView.setImageResource(R.drawable.no_photo);
            return;
        }
        load(activity, Glide.with(activity).load(uri), imageView, width, height, circle);
    }

    private static void load(Activity activity, DrawableRequestBuilder<?> request, ImageView imageView, int width, int height, boolean circle) {
        request = request.override(width, height)
                .placeholder(R.drawable.no_photo)
                .error(R.drawable.no_photo);
        if (circle) {
            request = request.transform(new CircleTransformation(activity));
        }
        request.into(imageView);
    }

    /**
     * Writes a JPEG copy of the image at uri (content://, file:// or a plain path) into the cache
     * dir, with its longest side at most 1280 px, and returns the copy's file Uri.
     */
    public static Uri compressImage(Context context, Uri uri) throws IOException {
        if (uri == null) {
            throw new IOException("No image to compress");
        }

        // First pass reads only the size, to pick a power-of-two sample size that keeps the
        // decoded bitmap at least MAX_IMAGE_SIDE on its longest side.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(context, uri, options);
        int longest = Math.max(options.outWidth, options.outHeight);
        if (longest <= 0) {
            throw new IOException("Cannot decode image " + uri);
        }
        int sampleSize = 1;
        while (longest / (sampleSize * 2) >= MAX_IMAGE_SIDE) {
            sampleSize *= 2;
        }

        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = decode(context, uri, options);
        if (bitmap == null) {
            throw new IOException("Cannot decode image " + uri);
        }

        longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longest > MAX_IMAGE_SIDE) {
            float scale = (float) MAX_IMAGE_SIDE / longest;
            int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
            int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
            if (scaled != bitmap) {
                bitmap.recycle();
            }
            bitmap = scaled;
        }

        File file = File.createTempFile("compressed_", ".jpg", context.getCacheDir());
        OutputStream out = new FileOutputStream(file);
        try {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
                throw new IOException("Cannot write image " + file);
            }
        } finally {
            out.close();
            bitmap.recycle();
        }
        return Uri.fromFile(file);
    }

    private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options options) throws IOException {
        // A Uri without a scheme is a plain path, as SiliCompressor's output reaches here.
        InputStream in = uri.getScheme() == null ? new FileInputStream(uri.getPath())
                : context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Cannot open image " + uri);
        }
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    /**
     * Crops the center square of the image and cuts it to a circle (Glide 3 has no built-in one).
     */
    private static class CircleTransformation extends BitmapTransformation {

        CircleTransformation(Context context) {
            super(context);
        }

        @Override
        protected Bitmap transform(BitmapPool pool, Bitmap source, int outWidth, int outHeight) {
            int size = Math.min(source.getWidth(), source.getHeight());
            int left = (source.getWidth() - size) / 2;
            int top = (source.getHeight() - size) / 2;

            // Bitmaps from the pool come back cleared to transparent.
            Bitmap result = pool.get(size, size, Bitmap.Config.ARGB_8888);
            if (result == null) {
                result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            }

            BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            Matrix matrix = new Matrix();
            matrix.setTranslate(-left, -top);
            shader.setLocalMatrix(matrix);

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setShader(shader);
            float radius = size / 2f;
            new Canvas(result).drawCircle(radius, radius, radius, paint);
            return result;
        }

        @Override
        public String getId() {
            return CircleTransformation.class.getName();
        }
    }
}
