// Stand-in for the Taurus framework: one client connection.
package com.taurus.permanent.data;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class Session {
    public final Socket socket;
    private String hashId;

    public Session(Socket socket) {
        this.socket = socket;
    }

    public String getAddress() {
        return socket.getInetAddress().getHostAddress();
    }

    public void setHashId(String hashId) {
        this.hashId = hashId;
    }

    public synchronized void send(String line) {
        try {
            socket.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // the connection's close reaches onDisconnect
        }
    }
}
