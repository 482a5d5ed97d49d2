// Stand-in for the BlueCheck scanner SDK (com.mmm.cogent.androidsdk.bc), a device that can't be had:
// a plain stand-in scanner. A scanner is in range once switchOn names its serial number; it keeps the finger
// pattern it is set to (right index and left index at first) and, while receiving, sends its receiver on a thread
// of its own one Finger per configured finger, taking the WSQ images of each place() in turn.
package com.mmm.cogent.androidsdk.bc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class BlueCheck {
    private static final Set<String> s_oInRange = new HashSet<>();
    private static final BlockingQueue<byte[][]> s_oPlaced = new LinkedBlockingQueue<>();

    private final boolean m_bBC2;
    private volatile boolean m_bConnected = true;
    private volatile boolean m_bReceiving = false;
    private boolean[] m_bPattern = new boolean[10];

    public static synchronized void switchOn(String sSerialNumber) {
        s_oInRange.add(sSerialNumber);
    }

    /** Fingers laid on the scanner: one image for each configured finger, in finger number order. */
    public static void place(byte[]... aImages) {
        s_oPlaced.add(aImages);
    }

    private BlueCheck(boolean bBC2) {
        m_bBC2 = bBC2;
        m_bPattern[1] = true;
        m_bPattern[6] = true;
    }

    public static synchronized BlueCheck connect(String sSerialNumber, boolean bBC2) throws IOException {
        if (!s_oInRange.contains(sSerialNumber)) {
            throw new IOException("BlueCheck " + sSerialNumber + " not found.");
        }
        return new BlueCheck(bBC2);
    }

    public boolean isConnected() { return m_bConnected; }

    public String getFirmwareVersion() { return m_bBC2 ? "BC2 2.0" : "BC1 1.0"; }

    public synchronized boolean[] getFingerPattern() { return m_bPattern.clone(); }

    public synchronized void setFingerPattern(boolean[] bPattern) { m_bPattern = bPattern.clone(); }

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
