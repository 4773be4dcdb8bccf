package com.brivodor.cast.Helpers;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PhotoHelper {
    private static final String TAG = "PhotoHelper";

    /**
     * A new, uniquely named JPEG file in the public pictures folder, for the camera to write into.
     */
    public static File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        storageDir.mkdirs();
        return File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", storageDir);
    }

    /**
     * Decodes the image at uri scaled down to fit within maxWidth by maxHeight, keeping its aspect
     * ratio. Smaller images keep their size. Returns null when the image can't be read.
     */
    public static Bitmap scaleImage(Context context, Uri uri, int maxWidth, int maxHeight) {
        try {
            ContentResolver resolver = context.getContentResolver();

            // Read only the size first
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream in = resolver.openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();

            // Halve while the halved image would still be at least as big as the final one, so
            // e.g. 4000x3000 into 1000x1000 decodes at 2000x1500.
            int sampleSize = 1;
            while (options.outWidth / (sampleSize * 2) >= maxWidth
                    || options.outHeight / (sampleSize * 2) >= maxHeight) {
                sampleSize *= 2;
            }

            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            in = resolver.openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();

            if (bitmap == null) {
                return null;
            }

            float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
            if (scale < 1) {
                bitmap = Bitmap.createScaledBitmap(bitmap,
                        Math.round(bitmap.getWidth() * scale),
                        Math.round(bitmap.getHeight() * scale), true);
            }
            return bitmap;
        } catch (IOException e) {
            Log.e(TAG, "Could not read image " + uri, e);
            return null;
        } catch (SecurityException e) {
            Log.e(TAG, "Not allowed to read image " + uri, e);
            return null;
        }
    }
}
