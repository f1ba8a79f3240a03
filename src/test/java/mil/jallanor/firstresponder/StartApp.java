/*
 * Runs the write-then-read round trip once on a launched MainActivity and only prints what the
 * page gets after each hold, asserting nothing.
 */
package mil.jallanor.firstresponder;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import mil.jallanor.nfcplugin.HeldTag;

import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app under Robolectric, which is Android here (see README): the page asks to write
 * the text of -Dtag, a blank stand-in tag from stubs/ is held to the phone, then held again to
 * be read. Prints what the page is given. Not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        // Set before setup() so NFC is present from the activity's first lifecycle call.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .setSystemFeature(PackageManager.FEATURE_NFC, true);
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        SystemWebView page = app.get().findViewById(100);
        // A blank 137-byte tag, so on the first hold the plugin has to format it before writing.
        HeldTag tag = HeldTag.unformatted(137);

        // The args as the page would send them, e.g. ["Hello, first responder"] when no tag
        // property is set.
        String text = new JSONArray().put(System.getProperty("tag", "Hello, first responder")).toString();
        page.getCordovaWebView().getPluginManager().exec("NFCPlugin", "write", "write1", text);
        for (int i = 0; i < 2; i++) {
            // discovered() reflects the tag's state at each call, so the second hold offers the
            // formatted tag holding the written message.
            app.newIntent(tag.discovered(NfcAdapter.ACTION_TAG_DISCOVERED));
            System.out.println("The page is given: " + shadowOf(page).getLastLoadedUrl());
        }
        app.pause().stop().destroy();
    }
}
