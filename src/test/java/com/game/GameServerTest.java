/*
 * Starts the real MainServer once on port 18701 and drives it with line-delimited JSON over
 * sockets. Rooms, sessions and member hp are seeded straight into Redis databases 0 and 10. Client
 * C numbers its requests, reads until the wanted command arrives and remembers every command it
 * sees. sync uses a chat round trip to wait for earlier room work. The tests then check result
 * codes, events and the Redis fields the server writes.
 */
package com.game;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

// Each test runs the server's jobs over TCP against a local Redis, with room ids new to each run.
public class GameServerTest {
    /**
     * Passed to the server as the game.port property before main runs.
     */
    static final int PORT = 18701;
    /**
     * Two connections to the same Redis server: db0 stays on database 0, and db10 is switched to
     * 10 in startServer.
     */
    static final Jedis db0 = new Jedis("localhost", Integer.getInteger("redis.port", 6379));
    static final Jedis db10 = new Jedis("localhost", Integer.getInteger("redis.port", 6379));
    /**
     * Room ids start from the current second modulo 100000, times 10; a time of n*100000+123
     * seconds gives 1230, so the first room is 1231.
     */
    static int lastRoom = (int) (System.currentTimeMillis() / 1000 % 100000) * 10;

    /**
     * One client connection. gid counts requests, so each send carries the next id, starting from
     * 1.
     */
    static class C {
        final Socket socket;
        final BufferedReader in;
        final List<String> seen = new ArrayList<>();
        int gid;

        C() throws IOException {
            socket = new Socket("localhost", PORT);
            // Reads block for at most 5 seconds, so a message that never arrives fails the test
            // instead of hanging it.
            socket.setSoTimeout(5000);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8));
        }

        /**
         * kv alternates keys and values: send("1006", "msg", "hi") sends the param {msg: hi}, and
         * an odd count throws.
         */
        void send(String cmd, Object... kv) throws IOException {
            JSONObject param = new JSONObject();
            for (int i = 0; i < kv.length; i += 2) {
                param.put((String) kv[i], kv[i + 1]);
            }
            // Each request is one JSON line holding cmd, gid and param.
            socket.getOutputStream().write((new JSONObject().put("cmd", cmd).put("gid", ++gid).put("param", param) + "\n").getBytes(UTF_8));
        }

        // the param of the next message with this cmd ("" for a response, its result added)
        JSONObject next(String cmd) throws IOException {
            while (true) {
                // Every message read is added to seen, including skipped ones, so tests can later
                // ask what arrived.
                JSONObject msg = new JSONObject(in.readLine());
                seen.add(msg.optString("cmd"));
                if (msg.optString("cmd").equals(cmd)) {
                    // A message without param yields an empty object, and result defaults to 0
                    // when absent.
                    return msg.optJSONObject("param", new JSONObject()).put("result", msg.optInt("result"));
                }
            }
        }

        // a chat to the room: what the room's queue held before it has reached this client
        void sync() throws IOException {
            // Chat 1006 is echoed as 2017 to every player, the sender included, as chatAndPosition
            // shows.
            send("1006");
            next("2017");
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // Only db10 selects database 10; db0 keeps the default.
        db10.select(10);
        System.setProperty("game.port", String.valueOf(PORT));
        MainServer.main(new String[0]);
    }

    /**
     * Writes a fresh room hash with status 0 and group 1; the kv pairs add or override fields, as
     * in room(2, "gps_check", "1").
     */
    static String room(int maxPlayers, String... kv) {
        String id = String.valueOf(++lastRoom);
        // owner is the room id with "1" appended, which is the id join gives player 1: room 1231
        // has owner 12311.
        Map<String, String> hash = new HashMap<>(Map.of("status", "0", "owner", id + 1, "maxPlayers", "" + maxPlayers, "create_time", "1700000000", "group", "1", "agent", "0"));
        for (int i = 0; i < kv.length; i += 2) {
            hash.put(kv[i], kv[i + 1]);
        }
        db0.hset("room:" + id, hash);
        return id;
    }

    // player k of the room (id <room><k>, session s<id>, token t<id>, hp 100) connects and sends join
    static C join(String room, int k, Object... param) throws IOException {
        // The player id is the room id with k appended: room 1231 and k 2 give 12312.
        String id = room + k;
        db0.hset("s" + id, Map.of("id", id, "nick", "p" + id, "room", "room:" + room));
        db0.hset("t" + id, "user", "s" + id);
        // hsetnx keeps an hp that a test has already changed.
        db10.hsetnx("gm:1:" + id, "hp", "100");
        C c = new C();
        Object[] all = new Object[param.length + 2];
        all[0] = "session";
        // The default session value is "s<id>,t<id>". Extra pairs are put after it, so a later
        // session pair replaces it in the JSON.
        all[1] = "s" + id + ",t" + id;
        System.arraycopy(param, 0, all, 2, param.length);
        c.send("1002", all);
        return c;
    }

    static int code(C c) throws IOException {
        // The empty cmd matches responses, which carry no cmd.
        return c.next("").getInt("result");
    }

    /**
     * Joins and requires result 0.
     */
    static C in(String room, int k, Object... param) throws IOException {
        C c = join(room, k, param);
        assertEquals(0, code(c));
        return c;
    }

    /**
     * Polls up to 100 times at 20 ms intervals, about 2 seconds, for a field written by a room
     * thread. It returns whatever value is there, so a failing assertEquals shows the actual
     * value.
     */
    static String await(Jedis db, String key, String field, String want) throws InterruptedException {
        for (int i = 0; i < 100 && !want.equals(db.hget(key, field)); i++) {
            Thread.sleep(20);
        }
        return db.hget(key, field);
    }

    @Test
    public void joinTellsTheOthers() throws Exception {
        String r = room(2);
        C a = in(r, 1);
        // The second join's response lists both players, and player 1 gets 2001 carrying the
        // newcomer's id.
        JSONObject res = join(r, 2).next("");
        assertEquals(0, res.getInt("result"));
        assertEquals(2, res.getJSONObject("tableInfo").getJSONArray("playerData").length());
        assertEquals(Integer.parseInt(r + 2), a.next("2001").getInt("aid"));
    }

    @Test
    public void joinRefusals() throws Exception {
        String r = room(1);
        in(r, 1);
        // Codes seen: 2 for a token from another player or an empty session, and 10 for a full
        // room.
        assertEquals(2, code(join(r, 2, "session", "s" + r + "2,t" + r + "1")));
        assertEquals(2, code(join(r, 2, "session", "")));
        assertEquals(10, code(join(r, 2)));
        r = room(2, "gps_check", "1");
        // 55 when gps_check is on and no position is sent; 54 for a position within 100 metres of
        // a seated player.
        assertEquals(55, code(join(r, 1)));
        in(r, 1, "pos", "116.40,39.90");
        // These two positions are about 70 metres apart: 0.0005 degrees of latitude is about 56 m,
        // and of longitude at 39.9 degrees about 43 m.
        assertEquals(54, code(join(r, 2, "pos", "116.4005,39.9005")));
        r = room(2, "ip_check", "1");
        in(r, 1);
        // 53 when ip_check finds a seated player with the same IP; both clients connect from
        // localhost.
        assertEquals(53, code(join(r, 2)));
        // 1026 when the member's hp of 100 is below limitInRoom 500, and 80 for a room with status
        // 3.
        assertEquals(1026, code(join(room(2, "hpData", "{\"limitInRoom\":500}"), 1)));
        assertEquals(80, code(join(room(2, "status", "3"), 1)));
        // A non-numeric status makes the join fail with 2. The same connection can retry once the
        // hash holds a number.
        C c = join(r = room(2, "status", "x"), 1);
        c.send("1002", "session", "");
        assertEquals(2, code(c));
        db0.hset("room:" + r, "status", "0");
        c.send("1002", "session", "s" + r + "1,t" + r + "1");
        assertEquals(0, code(c));
    }

    @Test
    public void rejoinAndRoomBuiltAgainFromRedis() throws Exception {
        String r = room(2);
        C a = in(r, 1);
        in(r, 2);
        // Player 2 joins again on a new connection, and player 1 sees 2003 with online 1.
        in(r, 2);
        assertEquals(1, a.next("2003").getInt("online"));
        // Dropping the room from the manager's map makes the next join rebuild it from Redis, with
        // both seats still filled.
        Global.roomMgr.tableMap.remove(r);
        JSONObject res = join(r, 2).next("");
        assertEquals(0, res.getInt("result"));
        assertEquals(2, res.getJSONObject("tableInfo").getJSONArray("playerData").length());
    }

    @Test
    public void chatAndPosition() throws Exception {
        String r = room(2);
        C a = in(r, 1), b = in(r, 2);
        a.send("1006", "msg", "hi");
        assertEquals("hi", b.next("2017").getString("msg"));
        assertEquals("hi", a.next("2017").getString("msg"));
        // 1001 reports a position, and the other players get 2000 with that position and the
        // sender's seat.
        b.send("1001", "pos", "1,2");
        JSONObject pos = a.next("2000");
        assertEquals("1,2", pos.getString("pos"));
        assertEquals(2, pos.getInt("seat"));
    }

    @Test
    public void disconnect() throws Exception {
        String r = room(2);
        C a = in(r, 1), b = in(r, 2);
        for (int i = Global.sessionMgr.size(); i > 0; i--) {
            new C().socket.close();
        }
        Thread.sleep(300);
        a.sync();
        b.sync();
        // Closing b's socket gives a 2003 with online 0 and sets offline2 to 1 in Redis.
        b.socket.close();
        assertEquals(0, a.next("2003").getInt("online"));
        assertEquals("1", db0.hget("room:" + r, "offline2"));
    }

    @Test
    public void readyStartsAFullRoom() throws Exception {
        // anchou 5 is taken from each player's hp of 100 when the game starts, leaving 95.
        String r = room(2, "hpData", "{\"anchou\":5}");
        C a = in(r, 1), b = in(r, 2);
        a.send("1003");
        // 2009 carries start 0 after the first ready and start 1 once the room is full and
        // everyone is ready.
        assertEquals(0, a.next("2009").getInt("start"));
        assertEquals(0, b.next("2009").getInt("start"));
        b.send("1003");
        assertEquals(1, a.next("2009").getInt("start"));
        assertEquals("1", await(db0, "room:" + r, "status", "1"));
        assertEquals("1", db0.hget("room:" + r, "round"));
        assertEquals("95", db10.hget("gm:1:" + r + 1, "hp"));
        assertEquals("95", db10.hget("gm:1:" + r + 2, "hp"));
    }

    @Test
    public void readyAndShuffle() throws Exception {
        String r = room(3);
        C a = in(r, 1), b = in(r, 2);
        // 201004 readies with a shuffle, so b sees 202009 for a and xi_pai1 is set; 20836 is b's
        // shuffle request, stored as xi_pai2.
        a.send("201004");
        assertEquals(Integer.parseInt(r + 1), b.next("202009").getInt("aid"));
        assertEquals("1", db0.hget("room:" + r, "xi_pai1"));
        b.send("20836");
        assertEquals("1", await(db0, "room:" + r, "xi_pai2", "1"));
    }

    @Test
    public void startGameNeedsAllReady() throws Exception {
        String r = room(3);
        C a = in(r, 1), b = in(r, 2);
        // 1003 readies and 1004 is start_game. While b is not ready, status stays 0; once both are
        // ready, start_game starts with 2 of 3 seats filled.
        a.send("1003");
        a.send("1004");
        a.sync();
        assertEquals("0", db0.hget("room:" + r, "status"));
        b.send("1003");
        b.send("1004");
        assertEquals("1", await(db0, "room:" + r, "status", "1"));
    }

    @Test
    public void hpFallenAtRoundZeroEndsTheRoom() throws Exception {
        String r = room(2, "hpData", "{\"limitInRoom\":50}");
        C a = in(r, 1), b = in(r, 2);
        // Player 1's hp of 10 is below limitInRoom 50, so that player's ready ends the room. Both
        // players get 3001, status becomes 3, results are saved, ban and group_ban are set, and
        // later joins get 80.
        db10.hset("gm:1:" + r + 1, "hp", "10");
        a.send("1003");
        a.next("3001");
        b.next("3001");
        assertEquals("3", db0.hget("room:" + r, "status"));
        assertNotNull(db0.hget("room:" + r, "military"));
        assertEquals("1", await(db10, "gm:1:" + r + 1, "ban", "1"));
        assertEquals("1", await(db10, "gm:1:" + r + 1, "group_ban", "1"));
        assertEquals(80, code(join(r, 3)));
    }

    @Test
    public void exitRoom() throws Exception {
        String r = room(3);
        C a = in(r, 1), b = in(r, 2), c = in(r, 3);
        // 1005 leaves the room: the others get 2002, and the session's room and seat fields and
        // the room's seat2 field are removed.
        b.send("1005");
        assertEquals(0, code(b));
        assertEquals(Integer.parseInt(r + 2), a.next("2002").getInt("aid"));
        a.sync();
        assertFalse(db0.hexists("s" + r + 2, "room"));
        assertFalse(db0.hexists("s" + r + 2, "seat"));
        assertFalse(db0.hexists("room:" + r, "seat2"));
        // When player 1, the owner, exits, the room is destroyed and the remaining player gets
        // 3001.
        a.send("1005");
        a.next("3001");
        c.next("3001");
        assertEquals("3", db0.hget("room:" + r, "status"));
    }

    @Test
    public void dismissVote() throws Exception {
        String r = room(2);
        C a = in(r, 1), b = in(r, 2);
        // 1007 asks to dismiss, and 2005 lists both players. An agreeing 1008 ends the room with
        // dismiss true in military.
        a.send("1007");
        assertEquals(2, b.next("2005").getJSONArray("list").length());
        b.send("1008", "result", true);
        a.next("3001");
        b.next("3001");
        assertEquals("3", db0.hget("room:" + r, "status"));
        assertTrue(new JSONObject(db0.hget("room:" + r, "military")).getBoolean("dismiss"));

        r = room(2);
        a = in(r, 1);
        b = in(r, 2);
        a.send("1007");
        b.next("2005");
        // A refusal sends 2027 to the asker; a new vote then lists a player with result 0.
        b.send("1008", "result", false);
        a.next("2027");
        a.send("1007");
        assertTrue(b.next("2005").getJSONArray("list").toString().contains("\"result\":0"));
    }

    @Test
    public void rejoinDuringVoteGetsTheVote() throws Exception {
        String r = room(2, "status", "1");
        C a = in(r, 1);
        in(r, 2);
        a.send("1007");
        a.next("2005");
        // Rejoining mid-vote sends 2005 to the new connection only; player 1 has still seen just
        // the first one.
        C b = join(r, 2);
        assertEquals(0, code(b));
        b.next("2005");
        a.sync();
        assertEquals(1, Collections.frequency(a.seen, "2005"));
    }

    @Test
    public void removeRoom() throws Exception {
        String r = room(2);
        C a = in(r, 1), admin = new C();
        // 1000 from a connection with no player removes a room. It returns 0 and sends 3001 to the
        // room's players for a known room, and returns 1 for an unknown room.
        admin.send("1000", "room", r);
        assertEquals(0, code(admin));
        a.next("3001");
        admin.send("1000", "room", "none");
        assertEquals(1, code(admin));
    }

    @Test
    public void entrust() throws Exception {
        String r = room(2, "status", "1", "entrust", "1");
        C a = in(r, 1), b = in(r, 2);
        // 1301 with ok toggles entrust in a playing room, and the others get 3003 with type 5;
        // turning entrust off also brings 22011.
        a.send("1301", "ok", true);
        JSONObject evt = b.next("3003");
        assertEquals(5, evt.getInt("type"));
        assertTrue(evt.getBoolean("entrust"));
        a.send("1301", "ok", false);
        assertFalse(b.next("3003").getBoolean("entrust"));
        b.next("22011");
        // In a room still at status 0, ok true sends no 3003.
        C c = in(room(2, "entrust", "1"), 1);
        c.send("1301", "ok", true);
        c.sync();
        assertFalse(c.seen.contains("3003"));
    }

    @Test
    public void autoCard() throws Exception {
        C a = in(room(2), 1);
        // With entrust off in the room, 1303 sends no 3003; in an entrust room it sends 3003 with
        // entrust true, followed by 2009.
        a.send("1303", "autoCard", true);
        a.sync();
        assertFalse(a.seen.contains("3003"));
        C b = in(room(2, "entrust", "1"), 1);
        b.send("1303", "autoCard", true);
        assertTrue(b.next("3003").getBoolean("entrust"));
        b.next("2009");
    }
}
