// Stand-in for the app's own REST backend (see BackendServer): draws the seed data's pictures.
package backend;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Encodes a small RGB PNG: the seed's pictures are plain colour fields with a lighter diagonal
 * band, so that they can be told apart on a screenshot. Uses only java.util.zip.
 */
final class Png {

    private Png() {
    }

    static byte[] picture(String hexColor, int width, int height) {
        int rgb = parseColor(hexColor);
        int r = (rgb >> 16) & 0xff;
        int g = (rgb >> 8) & 0xff;
        int b = rgb & 0xff;
        int lr = Math.min(255, r + 60);
        int lg = Math.min(255, g + 60);
        int lb = Math.min(255, b + 60);
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            DeflaterOutputStream deflater = new DeflaterOutputStream(raw);
            int band = Math.max(4, width / 6);
            for (int y = 0; y < height; y++) {
                deflater.write(0); // filter: none
                for (int x = 0; x < width; x++) {
                    boolean light = ((x + y) / band) % 3 == 0;
                    deflater.write(light ? lr : r);
                    deflater.write(light ? lg : g);
                    deflater.write(light ? lb : b);
                }
            }
            deflater.finish();

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream headerData = new DataOutputStream(header);
            headerData.writeInt(width);
            headerData.writeInt(height);
            headerData.writeByte(8);  // bit depth
            headerData.writeByte(2);  // colour type: RGB
            headerData.writeByte(0);
            headerData.writeByte(0);
            headerData.writeByte(0);
            chunk(out, "IHDR", header.toByteArray());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream stream = new DataOutputStream(out);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        stream.writeInt(data.length);
        stream.write(typeBytes);
        stream.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        stream.writeInt((int) crc.getValue());
    }

    private static int parseColor(String hexColor) {
        try {
            String hex = hexColor.startsWith("#") ? hexColor.substring(1) : hexColor;
            return Integer.parseInt(hex, 16);
        } catch (Exception ex) {
            return 0x7f8c8d;
        }
    }
}
