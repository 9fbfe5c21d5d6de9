/*
 * Connects to a TCP server with a 5 s timeout and splits the incoming bytes into lines at each CR
 * or LF. Each line is decoded with a fresh AisMessages per connection and passed to
 * dispatchMessage. Once the connection fails or ends, the receiver waits 5 s and passes itself to
 * startWorker for a new attempt, or passes null if its thread was interrupted. If the service has
 * been collected when a line completes, run returns without either.
 */
package de.taldevan.marinenavigator.ais;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Reads NMEA sentences from a TCP server, line by line. When the connection fails or ends, it
 * waits a little and hands itself back to the service to connect again.
 */
class TcpReceiver implements Runnable {
    private static final String TAG = TcpReceiver.class.getName();
    /**
     * Serves both as the connect timeout and as the pause before reconnecting.
     */
    private static final int RETRY_DELAY = 5000;

    private final WeakReference<AisService> service;
    private final InetAddress address;
    private final int port;

    TcpReceiver(WeakReference<AisService> service, InetAddress address, int port) {
        this.service = service;
        this.address = address;
        this.port = port;
    }

    @Override
    public void run() {
        // A new decoder per connection drops parts of multi-sentence messages from an earlier
        // connection.
        AisMessages messages = new AisMessages();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(address, port), RETRY_DELAY);
            // read does not react to interrupts; the timeout lets the loop check for them.
            socket.setSoTimeout(1000);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            StringBuilder line = new StringBuilder();
            // The loop ends on interrupt or at end of stream.
            while (!Thread.currentThread().isInterrupted()) {
                int c;
                try {
                    c = in.read();
                } catch (SocketTimeoutException e) {
                    continue;
                }
                if (c < 0)
                    break;
                // Each byte becomes one char, so the input is read as ASCII.
                if (c != '\r' && c != '\n') {
                    line.append((char) c);
                    continue;
                }
                // A CR LF pair yields an empty line, which decode rejects.
                AisService aisService = service.get();
                if (aisService == null)
                    return;
                AisMessages.AisMessage message = messages.decode(line.toString());
                if (message != null)
                    aisService.dispatchMessage(message);
                line.setLength(0);
            }
        } catch (IOException e) {
            Log.e(TAG, "AIS server " + address + ":" + port, e);
        }
        // No pause when the thread was interrupted, so it stops quickly.
        if (!Thread.currentThread().isInterrupted()) {
            try {
                Thread.sleep(RETRY_DELAY);
            } catch (InterruptedException e) {
                // Restores the flag, so startWorker below receives null instead of this receiver.
                Thread.currentThread().interrupt();
            }
        }
        AisService aisService = service.get();
        if (aisService != null)
            aisService.startWorker(Thread.currentThread().isInterrupted() ? null : this);
    }
}
