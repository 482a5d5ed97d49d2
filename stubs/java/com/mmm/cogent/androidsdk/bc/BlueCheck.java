// Stand-in for the BlueCheck scanner SDK (com.mmm.cogent.androidsdk.bc), a device that can't be had:
// a plain stand-in scanner. A scanner is in range once switchOn names its serial number; like the device, it keeps
// the finger pattern it is set to across connections (right index and left index at first) and, while receiving,
// sends its receiver on a thread of its own one Finger per configured finger, taking the WSQ images of each place()
// in turn.
package com.mmm.cogent.androidsdk.bc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class BlueCheck {
    private static final Set<String> s_oInRange = new HashSet<>();
    private static final BlockingQueue<byte[][]> s_oPlaced = new LinkedBlockingQueue<>();
    private static final Map<String, boolean[]> s_oPatterns = new ConcurrentHashMap<>();

    private final boolean m_bBC2;
    private final String m_sSerialNumber;
    private volatile boolean m_bConnected = true;
    private volatile boolean m_bReceiving = false;

    public static synchronized void switchOn(String sSerialNumber) {
        s_oInRange.add(sSerialNumber);
    }

    /** Fingers laid on the scanner: one image for each configured finger, in finger number order. */
    public static void place(byte[]... aImages) {
        s_oPlaced.add(aImages);
    }

    private BlueCheck(String sSerialNumber, boolean bBC2) {
        m_sSerialNumber = sSerialNumber;
        m_bBC2 = bBC2;
    }

    public static synchronized BlueCheck connect(String sSerialNumber, boolean bBC2) throws IOException {
        if (!s_oInRange.contains(sSerialNumber)) {
            throw new IOException("BlueCheck " + sSerialNumber + " not found.");
        }
        boolean[] bIndexFingers = new boolean[10];
        bIndexFingers[1] = true;
        bIndexFingers[6] = true;
        s_oPatterns.putIfAbsent(sSerialNumber, bIndexFingers);
        return new BlueCheck(sSerialNumber, bBC2);
    }

    public boolean isConnected() { return m_bConnected; }

    public String getFirmwareVersion() { return m_bBC2 ? "BC2 2.0" : "BC1 1.0"; }

    public boolean[] getFingerPattern() { return s_oPatterns.get(m_sSerialNumber).clone(); }

    public void setFingerPattern(boolean[] bPattern) { s_oPatterns.put(m_sSerialNumber, bPattern.clone()); }

    public void startReceiving(final FingersReceiver oReceiver) {
        m_bReceiving = true;
        new Thread(new Runnable() {
            public void run() {
                while (m_bReceiving && m_bConnected) {
                    byte[][] aImages;
                    try {
                        aImages = s_oPlaced.poll(100, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        return;
                    }
                    if (aImages != null) {
                        List<Finger> oFingers = new ArrayList<>();
                        boolean[] bPattern = getFingerPattern();
                        for (int i = 0; i < bPattern.length && oFingers.size() < aImages.length; i++) {
                            if (bPattern[i]) {
                                oFingers.add(new Finger(aImages[oFingers.size()], i + 1));
                            }
                        }
                        oReceiver.receiveFingers(oFingers);
                    }
                }
            }
        }).start();
    }

    public void stopReceiving() { m_bReceiving = false; }

    public void disconnect() {
        m_bReceiving = false;
        m_bConnected = false;
    }
}
