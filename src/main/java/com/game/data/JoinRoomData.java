/*
 * Plain carrier for a join: the target room, session key, connection and reported GPS position.
 */
package com.game.data;

import com.taurus.permanent.data.Session;

public class JoinRoomData {
    public Room room;
    public String session_key;
    public Session sender;
    public String gps_pos;
}
