/*
 * Copies an image chosen by URI into the app's private files as bg.png, scaled down to the
 * display's real size when it is larger, then sets the "hasnewimage" preference; getImage and
 * hasImage read that same file. importFile casts its context to Activity, so it must be called
 * from one.
 */
package com.syberio.fireborderlighting;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PVI_ImageProvider
{

    public void importFile(Uri uri, Context context) throws IOException {
        File path = context.getFilesDir();
        File file = new File(path + File.separator + "bg.png");

        Log.e("BL##", "Decode start: " + System.nanoTime());

        InputStream is = context.getContentResolver().openInputStream(uri);
        // decodeStream returns null for data it cannot decode, which is turned into an
        // IOException.
        Bitmap b = BitmapFactory.decodeStream(is);
        is.close();
        if (b == null) {
            throw new IOException("Not an image: " + uri);
        }

        Log.e("BL##", "Decode End: " + System.nanoTime());

        Point size = new Point();
        ((Activity) context).getWindowManager().getDefaultDisplay().getRealSize(size);

        int width = size.x;
        int height = size.y;

        Log.e("BL##", String.format("DW: %d, OW: %d, DH: %d, OH: %d", width, b.getWidth(), height, b.getHeight()));

        // extractThumbnail scales and center-crops to the exact display size; for example a
        // 4000x3000 image on a 1080x2340 display exceeds the height, so it becomes 1080x2340.
        if (width < b.getWidth() || height < b.getHeight()) {
            Log.e("BL##", "Image resized");
            b = ThumbnailUtils.extractThumbnail(b, width, height);
        }
        else {
            Log.e("BL##", "Image not resized");
        }

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);

            Log.e("BL##", "Compress start: " + System.nanoTime());
            if (!b.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new IOException("Could not write " + file);
            }

            Log.e("BL##", "Compress end: " + System.nanoTime());

            // The preference is set only after compress succeeds, so a failed write leaves the
            // flag unchanged.
            context.getSharedPreferences("com.syberio.fireborderlighting", Context.MODE_PRIVATE).edit().putBoolean("hasnewimage", true).apply();
            // PNG is a lossless format, the compression factor (100) is ignored
        } catch (IOException e) {
            e.printStackTrace();
            file.delete(); // a partial image is not kept as the background
            throw e;
        } catch (Throwable ignore) {
        } finally {
            // The stream is closed on every path, and errors while closing are ignored.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Throwable ignore) {
            }
        }
    }


    public Bitmap getImage(Context context)
    {
        File path = context.getFilesDir();
        File file = new File(path + File.separator + "bg.png");
        if (!file.exists()) {
            return null;
        }
        // decodeFile returns null when the file cannot be decoded as an image.
        return BitmapFactory.decodeFile(context.getFilesDir() + File.separator + "bg.png");
    }

    public boolean hasImage(Context context)
    {
        File path = context.getFilesDir();
        File file = new File(path + File.separator + "bg.png");
        // Checks existence only; a file that fails to decode still counts.
        return file.exists();
    }
}
