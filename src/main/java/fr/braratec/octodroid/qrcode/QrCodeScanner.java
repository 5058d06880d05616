/*
 * Has no layout of its own. On first creation it asks the camera app for a picture, decodes the
 * returned bitmap with ZXing and finishes at once with the result. decode is static and
 * package-visible, so it works on any bitmap without the activity.
 */
package fr.braratec.octodroid.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;

/**
 * Reads a QR code (the server's API key) from a picture taken by the platform's camera app, and
 * returns its text in the extra "key" with RESULT_OK; RESULT_CANCELED when no picture or no code.
 */
public class QrCodeScanner extends Activity
{
    public static final String EXTRA_KEY = "key";
    private static final int CAPTURE_REQUEST_CODE = 1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // This runs only on the first creation. A recreated activity keeps waiting for the pending
        // result instead of opening the camera again.
        if(savedInstanceState == null)
        {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAPTURE_REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Without EXTRA_OUTPUT the camera app returns the picture in the "data" extra.
        final Bitmap picture = (resultCode == RESULT_OK && data != null && data.getExtras() != null) ? (Bitmap) data.getExtras().get("data") : null;
        // A cancelled capture or missing extras give a null picture. That skips decoding and ends
        // in RESULT_CANCELED, the same as a picture without a readable code.
        final String text = picture != null ? decode(picture) : null;

        if(text != null)
        {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_KEY, text));
        }
        else
        {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /**
     * @return the text of the first code found in the picture, null when none.
     */
    static @Nullable String decode(Bitmap picture)
    {
        final int width = picture.getWidth();
        final int height = picture.getHeight();
        final int[] pixels = new int[width * height];
        // Pixels are copied as packed ARGB ints, row by row with a stride equal to the width,
        // which is the layout RGBLuminanceSource reads.
        picture.getPixels(pixels, 0, width, 0, 0, width, height);

        final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // TRY_HARDER makes the reader spend more time searching the picture for a code.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);

        try
        {
            // The hybrid binarizer turns the luminance into black and white before decoding.
            // MultiFormatReader accepts any format it supports, not only QR.
            final Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints);
            return result.getText();
        }
        catch(Exception e)
        {
            // Any failure, including no code found, ends as null.
            return null;
        }
    }
}
