package mil.jallanor.nfcplugin;

import android.content.Intent;
import android.nfc.NfcAdapter;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin for reading and writing NFC tags.
 */
public class NFCPlugin extends CordovaPlugin {
    /** The boolean to determine write to tag. */
    private boolean isWriting = false;

    /** The callback context of the last call. */
    private static CallbackContext callbackContext;

    /** The payload to write. */
    private String writePayload = "";

    /** The NFC adapter. */
    private NfcAdapter nfcAdapter = null;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        NFC nfcUtil = new NFC();
        // Null on devices without NFC; execute retries the lookup.
        nfcAdapter = nfcUtil.getNFCAdapter(cordova.getActivity());
    }

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) {
        // Instantiate NFC needed to call its methods.     
        if (nfcAdapter == null) {
            NFC nfcUtil = new NFC();
            nfcAdapter = nfcUtil.getNFCAdapter(cordova.getActivity()); 
            if (nfcAdapter == null) {
                // NFC is null
                callbackContext.error("Device doesn't support NFC");
                // Returning false also makes Cordova report the call as failed.
                return false;
            }
        }

        // Kept static so onNewIntent can answer this call later; each new call replaces the
        // previous context.
        NFCPlugin.callbackContext = callbackContext;

        if (action.equals("write")) {
            // Nothing is written here; the flag makes the next discovered tag a write target, and
            // the callback is answered from onNewIntent.
            isWriting = true;

            try {
                writePayload = data.getString(0);
            } catch (JSONException e) {
                NFCPlugin.callbackContext.error("Write payload was null or irretrievable");
                e.printStackTrace();
                isWriting = false;
            }

            return true;
        } else if (action.equals("writeToDevice")) {
            try {
                writePayload = data.getString(0);
            } catch (JSONException e) {
                NFCPlugin.callbackContext.error("Write payload was null or irretrievable");
                e.printStackTrace();
                return true;
            }

            try {
                NFC nfcUtil = new NFC();
                boolean writeSuccessful = nfcUtil.writeToDevice(nfcAdapter, cordova.getActivity(), writePayload);

                if (writeSuccessful) {
                    NFCPlugin.callbackContext.success();
                } else {
                    NFCPlugin.callbackContext.error("Write To Device Failed");
                }
            } catch (Exception e) {
                NFCPlugin.callbackContext.error("Write Exception Thrown");
            } 
            return true;
        }

        // Unknown actions return false, which Cordova reports as an invalid action.
        return false;
    }

    @Override
    public void onResume(boolean multitasking) {
        // Instantiate NFC needed to call its methods.
        NFC nfcUtil = new NFC();
        super.onResume(multitasking);
        // Dispatch is enabled on every resume and disabled in onPause, since Android requires it
        // to be off before the activity pauses.
        nfcUtil.enableForegroundDispatch(cordova.getActivity(), nfcAdapter);
    }

    @Override
    public void onPause(boolean multitasking) {
        // Instantiate NFC needed to call its methods.
        NFC nfcUtil = new NFC();
        super.onPause(multitasking);
        nfcUtil.disableForegroundDispatch(cordova.getActivity(), nfcAdapter);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        String action = intent.getAction();

        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
            || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
            || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            // Instantiate NFC needed to call its methods.
            NFC nfcUtil = new NFC();

            // The mode set by the "write" action decides whether this tag is read or written.
            if (!isWriting) {
                // Here we are reading a tag.
                try {
                    //Read the tech list and messages of the tag.
                    JSONObject tagContents = nfcUtil.readNFCTagFromIntent(intent);

                    //Pass the results to the web view
                    this.passMessage("TagDiscovered", tagContents.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Here we are writing to a tag.
                try {
                    // The message is a JavaScript empty string literal, sent before the write is
                    // attempted.
                    this.passMessage("TagToWriteToDiscovered", "\"\"");

                    int writeResultCode = nfcUtil.write(intent, writePayload);
                    if (writeResultCode != 0) {
                        // The error value is the tag's maximum size, so JavaScript receives a
                        // number.
                        callbackContext.error(writeResultCode);
                    } else {
                        callbackContext.success();
                    }

                    //Leave writing mode.
                    isWriting = false;
                } catch (Exception e) {
                    callbackContext.error("Write Exception Thrown");
                    isWriting = false;
                }
            }
        }
    }

    /**
     * Passes the NFC tag event to the web view, updating the UI accordingly.
     *
     * @param eventName The name of the event to send the message.
     * @param message The payload to pass, as a JavaScript expression.
     */
    private void passMessage(String eventName, String message) {
        try {
            // The message is inserted as JavaScript; the read result is JSON text, which is a
            // valid object literal. A javascript: URL is percent-decoded before it runs, so '%' is
            // encoded to reach the page unchanged, and line separators, which end a string literal
            // in older script engines, are escaped.
            String script = message.replace("%", "%25").replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
            webView.loadUrl("javascript:var event = new CustomEvent('" + eventName + "'); event.message = " + script + "; document.dispatchEvent(event);");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Getters and Setters
    public static CallbackContext getCallbackContext() {
        return callbackContext;
    }
}
