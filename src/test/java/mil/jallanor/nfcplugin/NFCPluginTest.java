/*
 * Each test starts MainActivity under Robolectric with the NFC feature on or off, then drives
 * NFCPlugin either through execute with an Answer that keeps the reply, or by handing the running
 * activity a tag intent built by HeldTag. What the plugin tells the page is read back as the last
 * javascript: URL loaded into the web view and compared with an event() string. A write takes two
 * steps: execute("write") only arms it, and the next discovered-tag intent carries it out and
 * answers.
 */
package mil.jallanor.nfcplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import mil.jallanor.firstresponder.MainActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;

/** Tests of the NFC plugin, each from MainActivity as Android and Cordova start it. */
@RunWith(RobolectricTestRunner.class)
public class NFCPluginTest {
    /**
     * The args array the page passes to the plugin: one string, "hi".
     */
    private static final String HI = "[\"hi\"]";
    /** What the page is given for a tag that holds {@link #textHi()}. */
    private static final String READ_HI =
        "{\"techlist\":[\"android.nfc.tech.Ndef\"],\"decodedmsgs\":[\"hi\"]}";

    /** The NFC Forum Text record for "hi": status byte (language length 2, UTF-8), "en", "hi". */
    private static NdefMessage textHi() {
        // assertEquals against this message holds only when the plugin writes the same TNF, type,
        // empty id and payload, since NdefRecord equality compares all four.
        return new NdefMessage(new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT,
            new byte[0], new byte[] { 2, 'e', 'n', 'h', 'i' }));
    }

    /** What the plugin answers a call. */
    private static final class Answer extends CallbackContext {
        /**
         * Null until the plugin answers; a later answer replaces an earlier one.
         */
        PluginResult result;

        Answer(Activity activity) {
            // "cb" is the callback id; the web view only serves the superclass, since replies are
            // kept here.
            super("cb", webView(activity).getCordovaWebView());
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            result = pluginResult;
        }
    }

    /**
     * setup() runs create, start and resume, so the NFC feature is set before it to be in place
     * from the first lifecycle call.
     */
    private ActivityController<MainActivity> launch(boolean nfc) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .setSystemFeature(PackageManager.FEATURE_NFC, nfc);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static SystemWebView webView(Activity activity) {
        return activity.findViewById(100);
    }

    private static PluginManager plugins(Activity activity) {
        return webView(activity).getCordovaWebView().getPluginManager();
    }

    private static CordovaPlugin plugin(Activity activity) {
        return plugins(activity).getPlugin("NFCPlugin");
    }

    private static String page(Activity activity) {
        // Only the latest load is kept, so each check has to follow the intent it is about.
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    private static String event(String name, String message) {
        // For example, event("TagToWriteToDiscovered", "\"\"") gives javascript:var event = new
        // CustomEvent('TagToWriteToDiscovered'); event.message = "";
        // document.dispatchEvent(event);
        return "javascript:var event = new CustomEvent('" + name + "'); event.message = " + message
            + "; document.dispatchEvent(event);";
    }

    private static ShadowNfcAdapter adapter(Activity activity) {
        // The shadow records which activity enabled and disabled foreground dispatch, and the NDEF
        // push message.
        return shadowOf(NfcAdapter.getDefaultAdapter(activity));
    }

    @Test
    public void startEnablesForegroundDispatchAndPauseDisablesIt() {
        ActivityController<MainActivity> controller = launch(true);
        MainActivity activity = controller.get();

        assertSame(activity, adapter(activity).getEnabledActivity());
        Intent toActivity = shadowOf(adapter(activity).getIntent()).getSavedIntent();
        assertEquals(MainActivity.class.getName(), toActivity.getComponent().getClassName());
        // Single-top makes a tag seen while the activity is in front arrive through onNewIntent,
        // which is why the tests deliver tags with controller.newIntent.
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP, toActivity.getFlags());
        assertNull(adapter(activity).getDisabledActivity());

        controller.pause();
        assertSame(activity, adapter(activity).getDisabledActivity());
    }

    @Test
    public void discoveredTagIsReadIntoThePage() {
        ActivityController<MainActivity> controller = launch(true);
        HeldTag tag = HeldTag.formatted(64, textHi());

        controller.newIntent(tag.discovered(NfcAdapter.ACTION_NDEF_DISCOVERED));

        // techlist comes from the tag's one technology and decodedmsgs from the text of its
        // record.
        assertEquals(event("TagDiscovered", READ_HI), page(controller.get()));

        // A UTF-16 Text record whose text holds a percent-escape reaches the page's script as it
        // is, once WebView has percent-decoded the javascript: URL.
        byte[] text = "a%20b".getBytes(StandardCharsets.UTF_16);
        // 0x82 sets bit 7 for UTF-16 and a language code of 2 bytes; UTF_16 adds a 2-byte
        // byte-order mark, so text is 12 bytes and the payload 15.
        byte[] payload = Arrays.copyOf(new byte[] { (byte) 0x82, 'e', 'n' }, 3 + text.length);
        System.arraycopy(text, 0, payload, 3, text.length);
        tag = HeldTag.formatted(64, new NdefMessage(new NdefRecord(NdefRecord.TNF_WELL_KNOWN,
            NdefRecord.RTD_TEXT, new byte[0], payload)));
        controller.newIntent(tag.discovered(NfcAdapter.ACTION_NDEF_DISCOVERED));
        // The URL must decode to the literal a%20b, so a percent sign in tag text has to reach the
        // page escaped once.
        assertEquals(event("TagDiscovered", READ_HI.replace("hi", "a%20b")),
            Uri.decode(page(controller.get())));
    }

    @Test
    public void writeWritesTheNextTagThenReadsAgain() throws Exception {
        ActivityController<MainActivity> controller = launch(true);
        MainActivity activity = controller.get();
        Answer answer = new Answer(activity);
        HeldTag tag = HeldTag.formatted(64, null);

        // true with no reply yet: the write waits for the next tag.
        assertTrue(plugin(activity).execute("write", new JSONArray(HI), answer));
        assertNull(answer.result);
        controller.newIntent(tag.discovered(NfcAdapter.ACTION_TAG_DISCOVERED));

        assertEquals(event("TagToWriteToDiscovered", "\"\""), page(activity));
        // The tag now holds what the plugin wrote through HeldTag's ndefWrite.
        assertEquals(textHi(), tag.message());
        assertEquals(PluginResult.Status.OK.ordinal(), answer.result.getStatus());

        // discovered() now reports the written message, so holding the same tag again reads it
        // back.
        controller.newIntent(tag.discovered(NfcAdapter.ACTION_NDEF_DISCOVERED));
        assertEquals(event("TagDiscovered", READ_HI), page(activity));
    }

    @Test
    public void writeToDevicePushesTheTextRecordThroughCordova() {
        MainActivity activity = launch(true).get();

        // Goes through PluginManager.exec as a page call would; no reply is captured here.
        plugins(activity).exec("NFCPlugin", "writeToDevice", "cb", HI);

        assertEquals(textHi(), adapter(activity).getNdefPushMessage());
    }

    @Test
    public void phoneWithoutNfcAnswersThatItHasNone() throws Exception {
        MainActivity activity = launch(false).get();
        Answer answer = new Answer(activity);

        assertFalse(plugin(activity).execute("write", new JSONArray(HI), answer));
        assertEquals(PluginResult.Status.ERROR.ordinal(), answer.result.getStatus());
        assertEquals("Device doesn't support NFC", answer.result.getStrMessage());
    }

    @Test
    public void unknownActionIsRefused() throws Exception {
        MainActivity activity = launch(true).get();
        Answer answer = new Answer(activity);

        assertFalse(plugin(activity).execute("erase", new JSONArray(HI), answer));
        assertNull(answer.result);
    }

    @Test
    public void messageLargerThanTheTagIsNotWrittenAndAnswersTheTagSize() throws Exception {
        ActivityController<MainActivity> controller = launch(true);
        Answer answer = new Answer(controller.get());
        // Too small for the "hi" message, whose one short record takes 9 bytes: header, type
        // length, payload length, type T and the 5-byte payload.
        HeldTag tag = HeldTag.formatted(4, null);

        plugin(controller.get()).execute("write", new JSONArray(HI), answer);
        controller.newIntent(tag.discovered(NfcAdapter.ACTION_TAG_DISCOVERED));

        assertNull(tag.message());
        assertEquals(PluginResult.Status.ERROR.ordinal(), answer.result.getStatus());
        // The reply is the tag's maximum size, 4, sent as a number.
        assertEquals(PluginResult.MESSAGE_TYPE_NUMBER, answer.result.getMessageType());
        assertEquals("4", answer.result.getMessage());
    }

    @Test
    public void unformattedTagIsFormattedWithTheRecord() throws Exception {
        ActivityController<MainActivity> controller = launch(true);
        Answer answer = new Answer(controller.get());
        // Offers only the NdefFormatable technology, so the plugin must format it to write.
        HeldTag tag = HeldTag.unformatted(137);

        plugin(controller.get()).execute("write", new JSONArray(HI), answer);
        controller.newIntent(tag.discovered(NfcAdapter.ACTION_TECH_DISCOVERED));

        assertEquals(textHi(), tag.message());
        assertEquals(PluginResult.Status.OK.ordinal(), answer.result.getStatus());
    }

    @Test
    public void writeErrorsAreAnswered() throws Exception {
        ActivityController<MainActivity> controller = launch(true);
        Answer answer = new Answer(controller.get());

        // An empty args array has no text to write, so the call answers at once without waiting
        // for a tag.
        plugin(controller.get()).execute("write", new JSONArray(), answer);
        assertEquals("Write payload was null or irretrievable", answer.result.getStrMessage());

        // A discovered intent that carries no tag makes the write throw.
        plugin(controller.get()).execute("write", new JSONArray(HI), answer);
        // The new answer replaces the earlier error in the same Answer.
        controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED));
        assertEquals("Write Exception Thrown", answer.result.getStrMessage());
    }
}
