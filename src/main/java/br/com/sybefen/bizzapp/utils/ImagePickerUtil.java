package br.com.sybefen.bizzapp.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import br.com.sybefen.bizzapp.R;

import java.io.File;

/**
 * Picks an image from the gallery or takes one with the camera. The camera writes to a file named
 * imageName in the cache dir, so the caller must pass the same imageName to both methods.
 */
public class ImagePickerUtil {

    /**
     * A chooser of the gallery, with the camera as an extra option.
     */
    public static Intent getPickImageIntent(Context context, String imageName) {
        Intent pickIntent = new Intent(Intent.ACTION_PICK);
        pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getCameraFile(context, imageName)));

        Intent chooserIntent = Intent.createChooser(pickIntent, context.getString(R.string.choose_an_action));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
        return chooserIntent;
    }

    /**
     * The Uri of the photo the camera saved for imageName. Null when the pick was not OK or the
     * camera wrote nothing. data is not read: callers use the data Uri themselves when there is one.
     */
    public static Uri getImageUri(Context context, int resultCode, Intent data, String imageName) {
        if (resultCode != Activity.RESULT_OK) {
            return null;
        }
        File file = getCameraFile(context, imageName);
        if (file.isFile() && file.length() > 0) {
            return Uri.fromFile(file);
        }
        return null;
    }

    private static File getCameraFile(Context context, String imageName) {
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        return new File(dir, imageName);
    }
}
