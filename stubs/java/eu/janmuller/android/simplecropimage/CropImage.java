// Stand-in for simple-crop-image's CropImage: crops the image at IMAGE_PATH to the largest centred
// region of the aspect ratio ASPECT_X:ASPECT_Y, scales it to OUTPUT_X x OUTPUT_Y when SCALE is set and
// both are given, saves it back to IMAGE_PATH as JPEG and returns RESULT_OK with IMAGE_PATH. No UI.
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CropImage extends Activity {

    public static final String IMAGE_PATH = "image-path";
    public static final String SCALE = "scale";
    public static final String ASPECT_X = "aspectX";
    public static final String ASPECT_Y = "aspectY";
    public static final String OUTPUT_X = "outputX";
    public static final String OUTPUT_Y = "outputY";

    private static final String TAG = "CropImage";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String path = intent.getStringExtra(IMAGE_PATH);
        // The library's CropImage shows the picture with a crop frame the user can move and waits
        // for them to save or discard. This stub crops as soon as it is created and finishes
        // inside onCreate, so the caller gets its result with no user step.
        if (path != null && crop(path, intent.getIntExtra(ASPECT_X, 0), intent.getIntExtra(ASPECT_Y, 0),
                intent.getIntExtra(OUTPUT_X, 0), intent.getIntExtra(OUTPUT_Y, 0),
                intent.getBooleanExtra(SCALE, true))) {
            setResult(RESULT_OK, new Intent().putExtra(IMAGE_PATH, path));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private boolean crop(String path, int aspectX, int aspectY, int outputX, int outputY, boolean scale) {
        Bitmap source = BitmapFactory.decodeFile(path);
        if (source == null) {
            Log.e(TAG, "Cannot decode " + path);
            return false;
        }
        int width = source.getWidth();
        int height = source.getHeight();
        if (aspectX > 0 && aspectY > 0) {
            if ((long) width * aspectY > (long) height * aspectX) {
                width = (int) ((long) height * aspectX / aspectY);
            } else {
                height = (int) ((long) width * aspectY / aspectX);
            }
        }
        Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - width) / 2,
                (source.getHeight() - height) / 2, Math.max(width, 1), Math.max(height, 1));
        if (scale && outputX > 0 && outputY > 0) {
            cropped = Bitmap.createScaledBitmap(cropped, outputX, outputY, true);
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(path);
            return cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.e(TAG, "Cannot save " + path, e);
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, "Cannot close " + path, e);
                }
            }
        }
    }
}
