// Stand-in for the scanner maker's NBIS utilities (com.integratedbiometrics.NbisUtilities), which can't be had.
// expand decodes WSQ for real, through jnbis. compress is a plain stand-in: no WSQ encoder is served, so it
// gives the image's grey pixels (the bytes "GREY", width and height as 4-byte big-endian ints, one byte a pixel),
// not WSQ.
package com.integratedbiometrics.NbisUtilities;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.jnbis.api.Jnbis;

import java.nio.ByteBuffer;

public class WsqUtilities {
    public static Bitmap expand(byte[] oWSQ) {
        org.jnbis.api.model.Bitmap oGrey = Jnbis.wsq().decode(oWSQ).asBitmap();
        int[] aPixels = new int[oGrey.getWidth() * oGrey.getHeight()];
        byte[] aGrey = oGrey.getPixels();
        for (int i = 0; i < aPixels.length; i++) {
            int iGrey = aGrey[i] & 0xff;
            aPixels[i] = Color.rgb(iGrey, iGrey, iGrey);
        }
        return Bitmap.createBitmap(aPixels, oGrey.getWidth(), oGrey.getHeight(), Bitmap.Config.ARGB_8888);
    }

    public static byte[] compress(Bitmap oBitmap, float fBitRate) {
        int iWidth = oBitmap.getWidth();
        int iHeight = oBitmap.getHeight();
        ByteBuffer oBuffer = ByteBuffer.allocate(12 + iWidth * iHeight);
        oBuffer.put("GREY".getBytes()).putInt(iWidth).putInt(iHeight);
        for (int y = 0; y < iHeight; y++) {
            for (int x = 0; x < iWidth; x++) {
                int iColor = oBitmap.getPixel(x, y);
                oBuffer.put((byte) ((Color.red(iColor) + Color.green(iColor) + Color.blue(iColor)) / 3));
            }
        }
        return oBuffer.array();
    }
}
