/*
 * Reads and writes DNS names in wire format: length-prefixed labels that end in a zero byte.
 * Compression pointers refer back into the full message. readName consumes labels from a stream,
 * and on reaching a pointer it switches to readCompressedName. That method walks the raw message
 * bytes recursively and tracks the offsets it visits so that loops are rejected. encodeName writes
 * uncompressed output only.
 */
package dns.codec;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.IDN;
import java.util.HashSet;

public abstract class DnsNameCodec {

    public static String readName(DataInputStream inputStream, byte[] messageBytes) throws IOException {
        int length = inputStream.readUnsignedByte();
        // Top two bits set: a compression pointer into the message
        if ((length & 0xc0) == 0xc0) {
            // A pointer is 14 bits spread over two bytes, so 0xC0 0x0C gives offset 12; the stream
            // is left just after these two bytes.
            int nextOffset = ((length & 0x3f) << 8) + inputStream.readUnsignedByte();
            HashSet<Integer> offsets = new HashSet<>();
            offsets.add(nextOffset);
            return readCompressedName(messageBytes, nextOffset, offsets);
        } else if (length == 0) {
            return "";
        } else {
            byte[] data = new byte[length];
            inputStream.readFully(data);
            String name = IDN.toUnicode(new String(data));
            String tail = readName(inputStream, messageBytes);
            // Labels are joined with dots, and the empty tail produced by the terminating zero
            // adds no trailing dot.
            return tail.length() > 0 ? name + "." + tail : name;
        }
    }

    public static String readCompressedName(byte[] messageBytes, int offset, HashSet<Integer> offsets) {
        if (offset < 0 || offset >= messageBytes.length) {
            throw new IllegalStateException("Name offset outside of message.");
        }
        int length = messageBytes[offset] & 0xff;
        if ((length & 0xc0) == 0xc0) {
            if (offset + 1 >= messageBytes.length) {
                throw new IllegalStateException("Name offset outside of message.");
            }
            int nextOffset = ((length & 0x3f) << 8) + (messageBytes[offset + 1] & 0xff);
            // Every pointer target is recorded, so a chain that revisits an offset throws instead
            // of recursing forever.
            if (offsets.contains(nextOffset)) {
                throw new IllegalStateException("Cyclic offsets detected.");
            } else {
                offsets.add(nextOffset);
                return readCompressedName(messageBytes, nextOffset, offsets);
            }
        } else if (length == 0) {
            return "";
        } else {
            // The length byte and the label must fit in the message; at offset 10 in a 15-byte
            // message a label can be at most 4 bytes.
            if (length > messageBytes.length - offset - 1) {
                throw new IllegalStateException("Label length exceeds message.");
            }
            // The pre-increment skips the length byte, so the tail starts right after the label.
            String name = new String(messageBytes, ++offset, length);
            String tail = readCompressedName(messageBytes, offset + length, offsets);
            return tail.length() > 0 ? name + "." + tail : name;
        }
    }

    public static byte[] encodeName(String name) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(64);
        DataOutputStream outputStream = new DataOutputStream(bytes);
        // Names are split on the ASCII dot and three Unicode full-stop forms; an empty name
        // encodes as the lone zero byte.
        for (String part : name.isEmpty() ? new String[0] : name.split("[.\u3002\uff0e\uff61]")) {
            byte[] data = IDN.toASCII(part).getBytes();
            // Each label becomes a length byte followed by its bytes, so "a.bc" encodes as 1 'a' 2
            // 'b' 'c' 0.
            outputStream.writeByte(data.length);
            outputStream.write(data);
        }
        outputStream.writeByte(0);
        outputStream.flush();
        return bytes.toByteArray();
    }
}
