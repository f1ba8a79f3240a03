package mil.jallanor.nfcplugin;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Parcelable;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class NFC.
 */
class NFC  {
    /**
     * Gets the NFC adapter.
     *
     * @param context the context
     *
     * @return the NFC adapter
     */
    final NfcAdapter getNFCAdapter(Context context) {
        return NfcAdapter.getDefaultAdapter(context);
    }

    // Write Methods

    /**
     * Write.
     *
     * @param intent the intent
     * @param toWrite the payload to write
     *
     * @return 0 on success, otherwise the maximum size of the tag
     *
     * @throws IOException Signals that an I/O exception has occurred.
     * @throws FormatException the format exception
     */
    final int write(Intent intent, String toWrite) throws IOException, FormatException {
        // The record is built before the tag is examined so its encoded size can be checked
        // against the tag's capacity.
        NdefRecord[] records = { this.createRecord(toWrite) };
        NdefMessage message = new NdefMessage(records);

        Tag tag;
        tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

        Ndef ndef;
        ndef = Ndef.get(tag);

        // Ndef.get returns null when the tag does not expose NDEF, so the tag is formatted and
        // written in one step instead.
        if (ndef == null) {
            // tag is not NDEF-formatted
            // format the tag with the message
            NdefFormatable formatable = NdefFormatable.get(tag);
            formatable.connect();
            try {
                formatable.format(message);
            } finally {
                formatable.close();
            }
        } else {
            // the tag is already NDEF-formatted
            if (ndef.getMaxSize() < message.getByteArrayLength()) {
                // The capacity is returned in place of writing; the caller treats any nonzero
                // result as an error carrying the tag's maximum size.
                return ndef.getMaxSize();
            }

            ndef.connect();
            try {
                ndef.writeNdefMessage(message);
            } finally {
                ndef.close();
            }
        }

        // Zero signals that the message was written.
        return 0;
    }

    /**
     * Write to device.
     *
     * @param nfcAdapter the NFC adapter
     * @param deviceActivity the device activity
     * @param toWrite the payload to write
     *
     * @return true, if successful
     */
    final boolean writeToDevice(NfcAdapter nfcAdapter, Activity deviceActivity, String toWrite) {
        NdefRecord[] records = { this.createRecord(toWrite) };
        NdefMessage message = new NdefMessage(records);

        if (nfcAdapter != null) {
            // The message is only registered for pushing when another device comes near, so true
            // here does not mean anything was received.
            nfcAdapter.setNdefPushMessage(message, deviceActivity);
        }

        return true;
    }

    /**
     * Creates the NDef text record.
     *
     * @param toWrite the payload to write
     *
     * @return the NDef record
     */
    final NdefRecord createRecord(String toWrite) {
        String lang = "en";
        byte[] payloadText = toWrite.getBytes();
        byte[] langBytes = lang.getBytes(Charset.forName("UTF-8"));

        int langLength = langBytes.length;
        int textLength = payloadText.length;
        // With "en" and payload "hi" this is 1 + 2 + 2 = 5 bytes: status, 'e', 'n', 'h', 'i'.
        byte[] toWriteBytes = new byte[1 + langLength + textLength];

        // Status byte holds the length of the language code
        toWriteBytes[0] = (byte) langLength;

        // Copy language bytes after the status byte, then the text
        System.arraycopy(langBytes, 0, toWriteBytes, 1, langLength);
        // Per the NFC Forum Text record layout, bit 7 of the status byte is clear because the
        // length is 2, which marks the text as UTF-8.
        System.arraycopy(payloadText, 0, toWriteBytes, 1 + langLength, textLength);

        // Well-known type plus RTD_TEXT makes this a standard Text record; the empty array gives
        // it no record ID.
        return new NdefRecord(
            NdefRecord.TNF_WELL_KNOWN,
            NdefRecord.RTD_TEXT, 
            new byte[0], 
            toWriteBytes);
    }

    /**
     * Read NFC tag.
     *
     * @param intent the intent
     *
     * @return the tech list and the decoded messages of the tag
     *
     * @throws JSONException the JSON exception
     */
    final JSONObject readNFCTagFromIntent(Intent intent) throws JSONException {
        Tag tag;
        tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        JSONObject result = new JSONObject();
        result.put("techlist", new JSONArray(tag.getTechList()));
 
        JSONArray decodedMsgs = new JSONArray();

        NdefMessage[] messages = null;

        // This extra is only present for NDEF intents; when absent, "decodedmsgs" stays an empty
        // array.
        Parcelable[] rawMsgs = intent
            .getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);

        if (rawMsgs != null) {
            messages = new NdefMessage[rawMsgs.length];

            for (int i = 0; i < rawMsgs.length; i++) {
                messages[i] = (NdefMessage) rawMsgs[i];
            }

            // Null messages are skipped, and all records of one message are joined into a single
            // string.
            for (int i = 0; i < messages.length; i++) {
                NdefRecord[] records = null;

                if (messages[i] != null) {
                    records = messages[i].getRecords();
                } else {
                    continue;
                }

                if (records != null) {
                    StringBuilder sb;
                    sb = new StringBuilder();

                    for (int j = 0; j < records.length; j++) {
                        byte[] payload = records[j].getPayload();
                        // A Text record's payload starts with a status byte (bit 7 set for UTF-16,
                        // bits 0-5 the language code's length) and the language code.
                        if (records[j].getTnf() == NdefRecord.TNF_WELL_KNOWN
                            && Arrays.equals(records[j].getType(), NdefRecord.RTD_TEXT) && payload.length > 0) {
                            int start = Math.min(1 + (payload[0] & 0x3F), payload.length);
                            String charset = (payload[0] & 0x80) == 0 ? "UTF-8" : "UTF-16";
                            sb.append(new String(payload, start, payload.length - start, Charset.forName(charset)));
                        } else {
                            sb.append(new String(payload, Charset.forName("UTF-8")));
                        }
                    }

                    decodedMsgs.put(sb.toString());
                }
            }
        }

        // The key is always set, even when no messages were found.
        result.put("decodedmsgs", decodedMsgs);


        return result;
    }

    //Foreground Methods

    /**
     * Enable foreground dispatch.
     *
     * @param currentActivity the current activity
     * @param nfcAdapter the NFC adapter
     * 
     * @throws RuntimeException the runtime exception
     */
    final void enableForegroundDispatch(Activity currentActivity,
        NfcAdapter nfcAdapter) throws RuntimeException {
            //Intent for the current activity
            Intent intent;
            intent = new Intent(currentActivity.getApplicationContext(), currentActivity.getClass());
            // SINGLE_TOP delivers the tag to the running activity through onNewIntent instead of
            // starting a new instance.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            //Pending intent delivering tags to the current activity
            PendingIntent pending;
            pending = PendingIntent.getActivity(currentActivity.getApplicationContext(), 0, intent, 0);
            //Intent filters for ACTION_NDEF_DISCOVERED
            IntentFilter[] filter;
            filter = new IntentFilter[] { new IntentFilter() };

            if (filter != null && filter[0] != null) {
                filter[0].addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
                filter[0].addCategory(Intent.CATEGORY_DEFAULT);
            }

            try {
                if (filter != null && filter[0] != null) {
                    filter[0].addDataType("text/plain");
                }
            } catch (IntentFilter.MalformedMimeTypeException e) {
                // The checked MIME exception is turned into an unchecked one so callers need no
                // handler.
                throw new RuntimeException("Check your MIME type");
            }

            if (nfcAdapter != null) {
                // With null filters and tech lists the activity receives every discovered tag,
                // whatever its type.
                nfcAdapter.enableForegroundDispatch(
                    currentActivity, pending, null, null);
            }
    }

    /**
     * Disable foreground dispatch.
     *
     * @param currentActivity the current activity
     * @param nfcAdapter the NFC adapter
     */
    final void disableForegroundDispatch(Activity currentActivity, NfcAdapter nfcAdapter) {
        // A device without NFC has no adapter, so this is a no-op there.
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(currentActivity);
        }
    }
}
