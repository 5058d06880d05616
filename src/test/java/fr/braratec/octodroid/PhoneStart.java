/*
 * Runs the phone app once for inspection rather than asserting anything. It starts an
 * OctoPrintServer whose port is read back through getPort, stores settings and a profile for it,
 * launches MainActivity in a 960 by 600 dp landscape configuration with native graphics, and waits
 * for the connection. It then creates the polling service the app asked for, lets the looper run,
 * prints every visible non-empty text in the window and writes a PNG of the drawn window. The
 * server is stopped in finally whatever fails.
 */
package fr.braratec.octodroid;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import fr.braratec.octodroid.api.Memory;
import fr.braratec.octodroid.config.PrinterProfile;
import fr.braratec.octodroid.tool.data.PreferencesManager;

import stub.octoprint.OctoPrintServer;

/**
 * Starts the phone app (not a test: run it with -Dtest=PhoneStart): the OctoPrint stand-in on
 * 127.0.0.1, a printer profile pointing at it as a user types it, the tutorial already ended, then
 * the home screen, which connects. It prints the texts shown and saves target/phone-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h600dp-land")
public class PhoneStart
{
    @Test
    public void start() throws Exception
    {
        // The profile below stores this same key, so the app's requests match what the server was
        // given.
        OctoPrintServer server = new OctoPrintServer(0, "PHONESTARTKEY").start();
        server.setState(OctoPrintServer.OPERATIONAL);
        try
        {
            Context context = RuntimeEnvironment.getApplication();
            PreferencesManager.getSettings(context).edit()
                              .putBoolean("tutorial-ended", true)
                              .putBoolean("first-launch", false)
                              .commit();
            PrinterProfile.load(context);
            PrinterProfile.setPrinterName("Workshop printer");
            PrinterProfile.setLanIp("127.0.0.1");
            PrinterProfile.setLanPort(server.getPort());
            PrinterProfile.setApiKey("PHONESTARTKEY");
            PrinterProfile.setBaudrate(115200);
            PrinterProfile.updateSelectedProfile(context);
            PrinterProfile.save(context);

            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = controller.get();

            // Bounded: until the server is up and the dashboard shows the printer's state.
            long end = System.currentTimeMillis() + 20000L;
            while (System.currentTimeMillis() < end
                   && !(Memory.isServerUp() && "Operational".equals(activity.mPrinterState)))
            {
                // Each round runs due looper work and then sleeps 20 ms of real time, letting
                // network threads answer.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            // The host creates the polling service the app started, as the system would.
            android.content.Intent started;
            // Robolectric records started services without creating them; each PullService start
            // is created and given a start command here, unless its running flag says one already
            // runs.
            while ((started = shadowOf(activity.getApplication()).getNextStartedService()) != null)
            {
                if (PullService.class.getName().equals(started.getComponent().getClassName()) && !PullService.mIsRunning)
                {
                    Robolectric.buildService(PullService.class, started).create().startCommand(0, 1);
                }
            }
            // About 100 rounds of 20 ms let the service's work and the UI updates it posts arrive
            // before the capture.
            for (int i = 0; i < 100; i++)
            {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }

            View decor = activity.getWindow().getDecorView();
            System.out.println("Phone app, server up: " + Memory.isServerUp() + ", printer: " + activity.mPrinterState);
            printTexts(decor);

            // Native graphics mode makes this draw real pixels, and the decor's size comes from
            // the qualifier layout.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File png = new File("target/phone-start.png");
            png.getParentFile().mkdirs();
            // try-with-resources closes the file even when compressing fails; for PNG the quality
            // argument is ignored.
            try (FileOutputStream out = new FileOutputStream(png))
            {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        }
        finally
        {
            server.stop();
        }
    }

    /**
     * Walks the view tree depth first, skipping a view and its whole subtree unless it is VISIBLE,
     * and prints each TextView with text, indented by two spaces.
     */
    private static void printTexts(View view)
    {
        if (view.getVisibility() != View.VISIBLE)
        {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
