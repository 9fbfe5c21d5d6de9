package de.taldevan.marinenavigator.ais;

import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/**
 * Receives NMEA sentences sent to a UDP port of this device; a datagram may hold several lines.
 */
class UdpReceiver implements Runnable {
    private static final String TAG = UdpReceiver.class.getName();

    private final WeakReference<AisService> service;
    private final int port;

    UdpReceiver(WeakReference<AisService> service, int port) {
        this.service = service;
        this.port = port;
    }

    @Override
    public void run() {
        AisMessages messages = new AisMessages();
        byte[] buffer = new byte[4096];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        // The socket is closed before startWorker, so a pending replacement can bind the port.
        try (DatagramSocket socket = new DatagramSocket(port)) {
            // receive does not react to interrupts; the timeout lets the loop check for them.
            socket.setSoTimeout(1000);
            while (!Thread.currentThread().isInterrupted()) {
                packet.setLength(buffer.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                AisService aisService = service.get();
                if (aisService == null)
                    break;
                String text = new String(buffer, 0, packet.getLength(), StandardCharsets.US_ASCII);
                for (String line : text.split("[\r\n]+")) {
                    AisMessages.AisMessage message = messages.decode(line);
                    if (message != null)
                        aisService.dispatchMessage(message);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "AIS UDP port " + port, e);
        }
        AisService aisService = service.get();
        if (aisService != null)
            aisService.startWorker(null);
    }
}
