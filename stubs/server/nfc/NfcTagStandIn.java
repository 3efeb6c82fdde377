/*
 * Stand-in for a writable NFC tag (NDEF), which cannot be had here: Robolectric gives the NFC
 * adapter but no tag behind android.nfc.tech.Ndef. These shadows play one tag: connect, the
 * writable/size checks, the write of the app's NDEF message (kept, as a tag keeps it) and close.
 * A test registers them with @Config(shadows = {NfcTagStandIn.NdefTag.class, NfcTagStandIn.Connection.class})
 * and presents the tag again as the intent Android sends when it is touched.
 */
package nfc;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

public class NfcTagStandIn {
    private static final int SIZE = 137; // bytes a small NTAG213 tag holds
    private static NdefMessage content;
    private static boolean connected;

    public static Tag newTag() {
        content = null;
        connected = false;
        return Shadow.newInstanceOf(Tag.class);
    }

    /** The intent Android sends the app when this tag touches the device. */
    public static Intent touch(String action) {
        Intent intent = new Intent(action);
        intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{content});
        return intent;
    }

    public static NdefMessage content() {
        return content;
    }

    /** connect/close are declared on the tag technology base class. */
    @Implements(className = "android.nfc.tech.BasicTagTechnology")
    public static class Connection {
        @Implementation
        protected void connect() {
            connected = true;
        }

        @Implementation
        protected void close() {
            connected = false;
        }
    }

    @Implements(Ndef.class)
    public static class NdefTag extends Connection {
        @Implementation
        protected static Ndef get(Tag tag) {
            return Shadow.newInstanceOf(Ndef.class);
        }

        @Implementation
        protected boolean isWritable() {
            return true;
        }

        @Implementation
        protected int getMaxSize() {
            return SIZE;
        }

        @Implementation
        protected void writeNdefMessage(NdefMessage message) throws java.io.IOException {
            if (!connected) throw new java.io.IOException("not connected");
            content = message;
        }
    }
}
