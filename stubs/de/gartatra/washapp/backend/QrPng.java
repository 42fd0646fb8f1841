package de.gartatra.washapp.backend;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Part of the small replacement of the app's backend for runs and tests (see WashBackend): draws a
 * QR code as a greyscale PNG of the asked size, with a plain pixel loop (no AWT).
 */
final class QrPng {

  private QrPng() {
  }

  /**
   * @param text   what the QR code holds
   * @param width  image width in pixels, at least 1
   * @param height image height in pixels, at least 1
   * @return the PNG file's bytes
   */
  static byte[] encode(String text, int width, int height) throws WriterException, IOException {
    Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
    hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
    hints.put(EncodeHintType.MARGIN, 2);
    // zxing scales the code into the asked size and pads it with white, so the matrix has exactly
    // width x height cells (or more, when the code does not fit).
    BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height, hints);

    // Raw scan lines: each row starts with filter type 0, then one grey byte per pixel.
    ByteArrayOutputStream raw = new ByteArrayOutputStream();
    try (DeflaterOutputStream deflater = new DeflaterOutputStream(raw)) {
      byte[] row = new byte[width + 1];
      for (int y = 0; y < height; y++) {
        row[0] = 0;
        for (int x = 0; x < width; x++) {
          boolean dark = x < matrix.getWidth() && y < matrix.getHeight() && matrix.get(x, y);
          row[x + 1] = (byte) (dark ? 0x00 : 0xFF);
        }
        deflater.write(row);
      }
    }

    ByteArrayOutputStream png = new ByteArrayOutputStream();
    png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
    ByteArrayOutputStream header = new ByteArrayOutputStream();
    DataOutputStream headerData = new DataOutputStream(header);
    headerData.writeInt(width);
    headerData.writeInt(height);
    headerData.writeByte(8);  // bit depth
    headerData.writeByte(0);  // colour type: greyscale
    headerData.writeByte(0);  // compression
    headerData.writeByte(0);  // filter
    headerData.writeByte(0);  // no interlace
    chunk(png, "IHDR", header.toByteArray());
    chunk(png, "IDAT", raw.toByteArray());
    chunk(png, "IEND", new byte[0]);
    return png.toByteArray();
  }

  private static void chunk(ByteArrayOutputStream out, String type, byte[] data)
      throws IOException {
    DataOutputStream stream = new DataOutputStream(out);
    byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
    CRC32 crc = new CRC32();
    crc.update(typeBytes);
    crc.update(data);
    stream.writeInt(data.length);
    stream.write(typeBytes);
    stream.write(data);
    stream.writeInt((int) crc.getValue());
  }
}
