/*
 * Renders text as a QR code PNG and returns it as bare Base64 (no data: prefix).
 */
package site.melvitro.core.util;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Base64;
import java.util.Map;

import javax.imageio.ImageIO;

public class QrCodeGenerator {
    /**
     * Requested width and height in pixels; the image below takes the matrix's own dimensions
     * rather than this value.
     */
    private static final int SIZE = 300;

    public static String generateQrCodeBase64(String text) {
        BitMatrix matrix;
        try {
            // UTF-8 lets non-ASCII text be encoded, and a margin of 1 keeps a one-module quiet
            // zone around the code.
            matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE,
                    Map.of(EncodeHintType.CHARACTER_SET, "UTF-8", EncodeHintType.MARGIN, 1));
        } catch (WriterException e) {
            // The checked encoding failure is rethrown unchecked, so callers need no throws
            // clause.
            throw new IllegalStateException("二维码生成失败", e);
        }
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < matrix.getWidth(); x++) {
            for (int y = 0; y < matrix.getHeight(); y++) {
                // Set bits are dark modules and become black, the rest white; TYPE_INT_RGB has no
                // alpha, so the background is opaque.
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // The stream is in memory, so an IOException is not expected here; it is wrapped
            // rather than declared.
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The basic encoder inserts no line breaks.
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
