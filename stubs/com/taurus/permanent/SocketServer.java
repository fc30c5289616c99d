// Stand-in for the Taurus framework's socket server: TCP, one JSON object per line, UTF-8, a thread
// per connection. Request {"cmd","gid","param"}; response {"gid","result","param"}; event {"cmd","param"}.
package com.taurus.permanent;

import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.permanent.data.Session;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public abstract class SocketServer {
    protected abstract void onRequest(Session sender, String cmd, ITObject params, int gid);

    protected abstract void onDisconnect(Session sender);

    public void start(int port) throws IOException {
        ServerSocket server = new ServerSocket(port);
        new Thread(() -> {
            while (true) {
                try {
                    Session session = new Session(server.accept());
                    new Thread(() -> serve(session)).start();
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
    }

    private void serve(Session session) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(session.socket.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null;) {
                JSONObject req = new JSONObject(line);
                onRequest(session, req.optString("cmd"), new TObject(req.optJSONObject("param", new JSONObject())), req.optInt("gid"));
            }
        } catch (Exception e) {
            // a closed or broken connection
        }
        onDisconnect(session);
    }

    public void sendResponse(int gid, int result, ITObject params, Session sender) {
        sender.send(new JSONObject().put("gid", gid).put("result", result).put("param", params == null ? null : params.toJson()).toString());
    }

    public void sendEvent(String cmd, ITObject params, Session sender) {
        sender.send(new JSONObject().put("cmd", cmd).put("param", params == null ? null : params.toJson()).toString());
    }
}
