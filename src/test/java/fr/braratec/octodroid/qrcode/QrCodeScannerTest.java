/*
 * Robolectric tests for QrCodeScanner through its camera round trip. answerCamera builds the
 * activity and checks that it asked for an image capture. It then feeds back a result, with an
 * optional bitmap in the "data" extra, and returns the shadow so the test can read the activity's
 * own result. qrCode draws a real QR code with ZXing, so decoding runs on actual pixels. The plain
 * Application in @Config keeps the app's own application class from running.
 */
package fr.braratec.octodroid.qrcode;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * The scanner as FragmentPrinterProfiles starts it: it asks the camera app for a picture and
 * answers with the code's text in "key".
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class QrCodeScannerTest
{
    private static Bitmap qrCode(String text) throws Exception
    {
        // ZXing encodes the text into a 200 by 200 BitMatrix, where a set bit is a dark module.
        final BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        final Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for(int x = 0; x < 200; x++)
        {
            for(int y = 0; y < 200; y++)
            {
                // Set bits become black pixels and the rest white, giving the decoder full
                // contrast.
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return bitmap;
    }

    private static ShadowActivity answerCamera(int resultCode, Bitmap picture)
    {
        final QrCodeScanner scanner = Robolectric.buildActivity(QrCodeScanner.class).setup().get();
        final ShadowActivity shadow = shadowOf(scanner);
        // The next activity started for result must be the camera capture; its intent is reused to
        // deliver the answer.
        final ShadowActivity.IntentForResult capture = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());

        final Intent data = new Intent();
        if(picture != null)
        {
            // The picture goes under "data", the extra a camera thumbnail result carries.
            data.putExtra("data", picture);
        }
        // receiveResult delivers this code and intent to the scanner's onActivityResult.
        shadow.receiveResult(capture.intent, resultCode, data);
        return shadow;
    }

    @Test
    public void returnsTheKeyReadFromThePicture() throws Exception
    {
        final ShadowActivity shadow = answerCamera(Activity.RESULT_OK, qrCode("0123456789ABCDEF0123456789ABCDEF"));

        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("0123456789ABCDEF0123456789ABCDEF", shadow.getResultIntent().getStringExtra("key"));
    }

    @Test
    public void cancelsWithoutPictureOrCode() throws Exception
    {
        // A cancelled capture without a picture must end cancelled.
        assertEquals(Activity.RESULT_CANCELED, answerCamera(Activity.RESULT_CANCELED, null).getResultCode());

        final Bitmap blank = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        // A plain white image holds no code, so even an OK answer must end cancelled.
        blank.eraseColor(Color.WHITE);
        assertEquals(Activity.RESULT_CANCELED, answerCamera(Activity.RESULT_OK, blank).getResultCode());
    }
}
