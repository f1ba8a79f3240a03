/*
 * Builds the intent Android gives the app for each hold, with a Tag whose proxy service shares the
 * formatted flag and message with this object, so writes made through it show in the next
 * discovered().
 */
package mil.jallanor.nfcplugin;

import android.content.Intent;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.lang.reflect.Proxy;

/**
 * Stand-in for an NFC tag held to the phone, a device these machines lack: each time it is held,
 * a real {@link Tag} whose tag service keeps the NDEF message written to it. Robolectric's
 * connect() only sets a flag, so the tag is marked connected to its one technology here.
 */
public final class HeldTag {
    private final int maxSize;
    private boolean formatted;
    /** What the tag holds; null until something is written. */
    private NdefMessage message;
    private final INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(),
        new Class<?>[] { INfcTag.class }, (proxy, method, args) -> {
            switch (method.getName()) {
                case "isTagUpToDate":
                    return true;
                case "isNdef":
                    return formatted;
                case "formatNdef":
                    formatted = true;
                    return 0;
                case "ndefWrite":
                    message = (NdefMessage) args[1];
                    return 0;
                default:
                    // Any other service call throws here, where Android's NFC service would carry
                    // it out.
                    throw new UnsupportedOperationException(method.getName());
            }
        });

    private HeldTag(int maxSize, boolean formatted, NdefMessage message) {
        this.maxSize = maxSize;
        this.formatted = formatted;
        this.message = message;
    }

    /** An NDEF-formatted tag of {@code maxSize} bytes, holding {@code message} (or nothing). */
    public static HeldTag formatted(int maxSize, NdefMessage message) {
        return new HeldTag(maxSize, true, message);
    }

    /** A blank tag of {@code maxSize} bytes that can be formatted for NDEF (NdefFormatable). */
    public static HeldTag unformatted(int maxSize) {
        return new HeldTag(maxSize, false, null);
    }

    /** The NDEF message the tag holds now. */
    public NdefMessage message() {
        return message;
    }

    /** The intent by which Android's NFC service hands this tag to the app when it is held. */
    public Intent discovered(String action) {
        int technology = formatted ? TagTechnology.NDEF : TagTechnology.NDEF_FORMATABLE;
        Bundle extras = new Bundle();
        if (formatted) {
            extras.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, maxSize);
            extras.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
            extras.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
            extras.putParcelable(Ndef.EXTRA_NDEF_MSG, message);
        }
        Tag tag = new Tag(new byte[] { 4, 1, 2, 3 }, new int[] { technology }, new Bundle[] { extras }, 1, 1L, service);
        tag.setConnectedTechnology(technology);

        Intent intent = new Intent(action);
        intent.putExtra(NfcAdapter.EXTRA_TAG, tag);
        intent.putExtra(NfcAdapter.EXTRA_ID, tag.getId());
        if (message != null) {
            intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] { message });
        }
        return intent;
    }
}
