/*
 * Turns JSON text into DEFLATE-compressed bytes and back. compress encodes the string as UTF-8 and
 * drains a Deflater in 8 KiB chunks, and decompress drains an Inflater the same way and decodes
 * the result as UTF-8. Each call creates its own Deflater or Inflater and ends it in a finally
 * block, so no state is shared between calls and native memory is released on every path.
 */
package dorlanex.paucbh.network;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * DEFLATE for the sync packets' JSON payloads, UTF-8 text.
 */
public final class PayloadCompression {

    private PayloadCompression() {
    }

    public static byte[] compress(String json) {
        Deflater deflater = new Deflater();
        try {
            deflater.setInput(json.getBytes(StandardCharsets.UTF_8));
            // finish() marks the input as complete; without it finished() would never turn true
            // and the loop would not end.
            deflater.finish();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            while (!deflater.finished()) {
                out.write(chunk, 0, deflater.deflate(chunk));
            }
            return out.toByteArray();
        } finally {
            deflater.end();
        }
    }

    /**
     * Input that is not a complete DEFLATE stream throws IllegalArgumentException.
     */
    public static String decompress(byte[] payload) {
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(payload);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            while (!inflater.finished()) {
                int count = inflater.inflate(chunk);
                // A zero count while the inflater still wants input or a dictionary means the
                // stream stopped early; without this check the loop would spin forever on
                // truncated data.
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new IllegalArgumentException("Truncated compressed payload");
                }
                out.write(chunk, 0, count);
            }
            return out.toString(StandardCharsets.UTF_8);
        } catch (DataFormatException e) {
            throw new IllegalArgumentException("Invalid compressed payload", e);
        } finally {
            inflater.end();
        }
    }
}
