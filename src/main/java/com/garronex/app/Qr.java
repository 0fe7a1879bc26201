/*
 * Encodes text as a QR code with UTF-8, a one-module margin and level-M error correction, and
 * paints each matrix cell dark or white into an ARGB bitmap; it returns null for null or empty
 * input and for any encoding failure.
 */
package com.garronex.app;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

/** ZXing 二维码生成 */
public class Qr {
    public static Bitmap make(String content, int size) {
        if (content == null || content.isEmpty()) return null;
        try {
            Map<EncodeHintType, Object> hints = new HashMap<>();
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.MARGIN, 1);
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
            BitMatrix bm = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);
            // Uses the matrix's own size, which ZXing may make larger than requested when the
            // content needs more modules.
            int bw = bm.getWidth(), bh = bm.getHeight();
            int[] pix = new int[bw * bh];
            for (int y = 0; y < bh; y++) for (int x = 0; x < bw; x++) pix[y * bw + x] = bm.get(x, y) ? 0xFF15202B : 0xFFFFFFFF;
            return Bitmap.createBitmap(pix, bw, bh, Bitmap.Config.ARGB_8888);
        } catch (Exception e) { return null; }
    }
}
