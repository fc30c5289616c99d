/*
 * Routes client action keys for a room-based card game. Each handler forwards to the player's or
 * the room's state machine, to the room's dismiss runner, or to the helpers further down, which
 * build TObject payloads and broadcast them to the room. Joining happens in two steps.
 * routerJoinRoom checks the session against a Redis token and sets a hash id on the session.
 * joinRoom then either rebinds an existing player or admits a new one after capacity, GPS, IP and
 * hp checks. ready and readyAndXipai refresh hp from Redis and may destroy the room; otherwise
 * they set the start flag from the other players' states.
 */
package com.game;

import com.data.bean.AccountBean;
import com.data.cache.AccountCache;
import com.data.cache.GroupMemberCache;
import com.game.data.JoinRoomData;
import com.game.data.Player;
import com.game.data.Room;
import com.game.player.state.PlayerInitState;
import com.game.player.state.PlayerReadyState;
import com.game.room.state.RoomDestoryGameState;
import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TArray;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.plugin.redis.RedisLock;
import com.taurus.core.routes.ActionKey;
import com.taurus.core.routes.IController;
import com.taurus.core.util.StringUtil;
import com.taurus.permanent.data.Session;

import java.util.List;
import java.util.Map;

import redis.clients.jedis.Jedis;

/**
 * Handlers that take a Player act on that player and its room. The two marked validate = 1 receive
 * only the session, params and gid.
 */
public class GameController implements IController {

	@ActionKey("1006")
	public void routerChat(Session sender, ITObject params, int gid, Player owner) {
		// Chat params are relayed to the room exactly as received.
		owner.room.broadCastToClient(0, "2017", params);
	}
	
	@ActionKey("1003")
	public void routerReady(Session sender, ITObject params, int gid,Player owner){ 
		// Readiness goes through the player's state machine, so the current state decides whether
		// the request takes effect.
		owner.stateMachine.execute("ready", gid, params);
	}
	
	@ActionKey("201004")
	public void routerReadyAndXiPai(Session sender, ITObject params, int gid, Player owner) {
		owner.stateMachine.execute("ready_and_xipai", gid, params);
	}
	
	@ActionKey("1004")
	public void routerStartGame(Session sender, ITObject params, int gid, Player owner) {
		owner.room.stateMachine.execute("start_game", gid, params);
	}
	
	@ActionKey("20836")
	public void routerXiPai(Session sender, ITObject params, int gid, Player owner) {
		// The shuffle event goes to the player's machine first and then to the room's, and both
		// get gid 0 instead of the request gid.
		owner.stateMachine.execute("xi_pai", 0, params);
		owner.room.stateMachine.execute("xi_pai", 0, params);
	}
	
	@ActionKey("1301")
	public void routerEntrust(Session sender,ITObject params, int gid, Player owner){
		// Entrust changes are accepted only while room.status is 1 and the room allows entrust;
		// otherwise the request is dropped with no response.
		if(owner.room.status != 1 || !owner.room.isEntrust()){
			return;
		}
		owner.entrust = params.getBoolean("ok");
		// The flag is broadcast before the state machine runs, so clients see the change whatever
		// the current state does with the event.
		Global.gameCtr.updatePlayerEntrust(owner);
		Global.logger.info(owner+" manual "+(owner.entrust ? "entrust" : "quitEntrust"));
		if(owner.entrust){
			// Entrust settings from params are stored before the current state handles the
			// "entrust" event.
			owner.setEntrustData(params);
			owner.stateMachine.curState.execute(owner, "entrust", gid, params);
		}else{
			owner.exitEntrust();
		}
	}

	@ActionKey(value = "1002", validate = 1)
	public void routerJoinRoom(Session sender, ITObject params, int gid) {
		// The session param carries "sessionId,token". Anything that does not split into exactly
		// two parts leaves token null and is answered with code 2.
		String session_id = params.getUtfString("session");
		String token = null;
		if(StringUtil.isEmpty(session_id)) {
			Global.logger.info("---------------参数session为null，参数params：{}", params);
			// An empty session param is logged and continued with an empty key, so the token check
			// is skipped entirely.
			session_id = "";
		} else {
			String[] sourceStrArray = session_id.split(",");
			if(sourceStrArray.length == 2) {
				session_id = sourceStrArray[0];
				token = sourceStrArray[1];
			} 
			
			if(StringUtil.isNotEmpty(token) && StringUtil.isNotEmpty(session_id)) {
				// The token hash's "user" field must equal the session id. For example, "abc,t1"
				// passes only if hget("t1","user") returns "abc". A missing or different value
				// answers code 2 and stops.
				String token_session = Redis.use("group1_db0").hget(token, "user");
				if(StringUtil.isEmpty(token_session)) {
					MainServer.instance.sendResponse(gid, 2, null, sender);
					return;
				} else {
					if(!token_session.equals(session_id)) {
						MainServer.instance.sendResponse(gid, 2, null, sender);
						return;
					}
				}
			} else {
				MainServer.instance.sendResponse(gid, 2, null, sender);
				return;
			}
		}
		
		String robotId = params.getString("robot_id");
		if(StringUtil.isNotEmpty(robotId)) {
			// Robot joins reuse the real session id but get their own hash id, session_robot_id;
			// joinRoom cuts that suffix off again.
			sender.setHashId(session_id+"_robot_" + robotId);
		} else {
			sender.setHashId(session_id);
		}
		String pos = params.getUtfString("pos");
		Global.roomMgr.joinRoom(sender, session_id, gid, pos);
	}

	@ActionKey("1303")
	public void routerAutoCard(Session sender, ITObject params, int gid, Player owner) {
		// Turning auto-card on in a room without openEntrust resets it to false and returns before
		// entrust is touched or broadcast. Turning it off always proceeds.
		owner.manualAutoCard = params.getBoolean("autoCard");
		if (owner.manualAutoCard) {
			if (!owner.room.openEntrust) {
				owner.manualAutoCard = false;
				return;
			}
		}
		// Unlike routerEntrust, this path has no room.status check, and entrust simply mirrors
		// manualAutoCard.
		owner.entrust = owner.manualAutoCard;
		Global.gameCtr.updatePlayerEntrust(owner);
		Global.logger.info(owner+" manualAutoCard "+(owner.entrust ? "entrust" : "quitEntrust"));
		if(owner.manualAutoCard){
			owner.stateMachine.curState.execute(owner, "entrust", gid, params);
		}else{
			owner.exitEntrust();
		}
	}

	@ActionKey(value = "1000", validate = 1)
	public void routerRemoveRoom(Session sender, ITObject params, int gid) {
		try {
			String roomid = params.getUtfString("room");
			Global.logger.info(roomid+" is destroy!");
			Global.roomMgr.dismissRoom(roomid, true);
			// Success answers code 0; any exception during dismissal is logged and answered with
			// code 1.
			MainServer.instance.sendResponse(gid, 0, null, sender);
		} catch (Exception e) {
			Global.logger.error(e);
			MainServer.instance.sendResponse(gid, 1, null, sender);
		}
	}

	@ActionKey("1005")
	public void routerExitRoom(Session sender, ITObject params, int gid, Player owner) {
		owner.stateMachine.execute("exit_room", gid, params);
	}

	@ActionKey("1007")
	public void routerAskDismiss(Session sender, ITObject params, int gid, Player owner) {
		// Dismiss requests and the boolean "result" votes are both handed to room.dismissRunable.
		owner.room.dismissRunable.askDismiss(owner, gid);
	}

	@ActionKey("1008")
	public void routerDismissRoomVote(Session sender, ITObject params, int gid, Player owner) {
		boolean agree = params.getBoolean("result");
		owner.room.dismissRunable.responseDismiss(owner, agree);
	}

	@ActionKey("1001")
	public void routerUpdatePos(Session sender, ITObject params, int gid, Player owner) {
		owner.gps_pos = params.getUtfString("pos");
		// The new position is stored first, so updatePlayerPos broadcasts the fresh value.
		updatePlayerPos(owner);
	}

	@ActionKey("1302")
	public void routerJoinSeat(Session sender, ITObject params, int gid, Player owner) {
		Global.gameCtr.joinSeat(owner,gid);
	}

	/**
	 * Returns 0 on success, or an error code for a new player: 10, 55, 54, 53 or 1026. Each
	 * rejection also clears the session's Redis room and seat via delRoomSeat. A player already in
	 * playerMapById skips every check, so a rejoin never fails on capacity, GPS, IP or hp.
	 */
	public int joinRoom(JoinRoomData parm, int gid) {
		Room room = parm.room;
		String session_key = parm.session_key;
		Session sender = parm.sender;
		String gps_pos = parm.gps_pos;

		// 机器人会话的键带有 "_robot_" 后缀，取前面的真实会话键
		String actual_session_key = session_key;
		if (session_key.contains("_robot_")) { 
			int robotIndex = session_key.indexOf("_robot_");
			actual_session_key = session_key.substring(0, robotIndex);
		}

		// The account, looked up by the real session key, supplies the player id, the profile
		// fields and the IP.
		AccountBean acc = AccountCache.getAccount(actual_session_key);
		int playerid = acc.id;
		
		System.out.println("joinRoom - 正在处理加入请求-PlayerId: " + playerid + ", Session: " + session_key + ", Sender: " + sender);
		
		// full counts seated players before this player is added. reload is true only when
		// room.status is 1.
		boolean full = room.playerMapBySeat.size() >= room.maxPlayers;
		boolean reload = (room.status == 1);
		String ip = acc.ip;
		if (StringUtil.isEmpty(ip)) {
			// The socket address is used when the account has no stored IP.
			ip = sender.getAddress();
		}
		
		Player player = null;
		boolean new_player = false;
		if (room.playerMapById.containsKey(playerid)) {
			player = room.playerMapById.get(playerid);
			
			System.out.println("joinRoom - 已找到现有玩家-PlayerId: " + playerid + ", Player: " + player + ", isConnect: " + player.isConnect);
			
			// A player flagged isReload is put back into PlayerInitState before the new session is
			// attached.
			if (player.isReload) {
				player.isReload = false;
				player.stateMachine.changeState(Global.getState(PlayerInitState.class));
			}
			
			// The old connection flag and sender are kept only so the log lines can compare them
			// with the values after setSender.
			boolean wasConnected = player.isConnect;
			Session oldSender = player.sender;
			
			// 更新参数
			System.out.println("joinRoom - Before setSender - PlayerId: " + player.playerid + ", Old isConnect: " + wasConnected + ", Old sender: " + oldSender + ", New sender: " + sender);
			player.setSender(sender);
			System.out.println("joinRoom - After setSender - PlayerId: " + player.playerid + ", New isConnect: " + player.isConnect + ", New sender: " + player.sender);
			
			if (!wasConnected && player.isConnect) {
				System.out.println("joinRoom - Player connection restored - PlayerId: " + player.playerid + ", Previous was connected: " + wasConnected + ", New is connected: " + player.isConnect);
			}
			
			// A rebound player has their online state and position broadcast to the others.
			Global.gameCtr.playerNetState(player);
			Global.gameCtr.updatePlayerPos(player);
		} else {
			if (full) {
				// Clears the hash id set in routerJoinRoom before refusing the full room.
				sender.setHashId(null);
				delRoomSeat(actual_session_key, room.room_key);
				System.out.println("joinRoom - 房间已满，拒绝玩家: " + playerid);
				return 10;
			}
			
			boolean openGps = room.isOpenGPSCheck();
			boolean openIP = room.isOpenIPCheck();
			if (openGps || openIP) {
				int errResult = 0;
				// GPS is checked first: code 55 when isOpenGPS rejects gps_pos, else 54 when
				// checkGps reports a conflict. The IP check runs only while errResult is still 0,
				// so one code is returned and a GPS code takes precedence.
				if (openGps) {//校验gps 一次都可以
					Global.warn("room:{},playid:{},gps:{}",room.room_key,playerid,gps_pos);
					if (!GPSUtil.isOpenGPS(gps_pos)) {
						errResult = 55;
					} else {
						if (room.checkGps(gps_pos)) {
							errResult = 54;// gps距离冲突
						}
					}
				}
				if (openIP) {//校验ip
					if (errResult == 0) {
						if (room.checkIp(ip)) {
							errResult = 53;// ip冲突
						}
					}
				}
				if (errResult != 0) {
					delRoomSeat(actual_session_key, room.room_key);
					return errResult;
				}
			}
			
			boolean onseat = true;
			long cur_hp = 0;
			// onseat is fixed true, so hp is checked whenever room.hpData is set. For example,
			// with limitInRoom 100 and a Redis hp of 80, the join returns 1026.
			if (onseat) {
				if (room.hpData != null) {
					cur_hp = Util.readRedisHp(room.groupId, playerid);
					if (!checkHplimitInRoom(room, cur_hp)) {
						delRoomSeat(actual_session_key, room.room_key);
						return 1026;
					}
				}
			}
			// The player is built with the real session key, added seated, given the session, and
			// then put into PlayerInitState.
			player = MainServer.instance.newPlayer(playerid, room, actual_session_key);
			
			System.out.println("joinRoom - 已创建新玩家-PlayerId: " + playerid + ", Player: " + player);
			
			// cur_hp stays 0 when the room has no hpData.
			player.hp.cur_hp = cur_hp;
			room.addPlayer(player, false, onseat);
			
			System.out.println("joinRoom - Before setSender for new player - PlayerId: " + player.playerid + ", Sender: " + sender);
			player.setSender(sender);
			System.out.println("joinRoom - After setSender for new player - PlayerId: " + player.playerid + ", isConnect: " + player.isConnect + ", sender: " + player.sender);
			
			player.stateMachine.changeState(Global.getState(PlayerInitState.class));
			new_player = true;
		}
		
		// 更新玩家信息
		player.nick = acc.nick;
		player.portrait = acc.portrait;
		player.sex = acc.sex;
		player.ip = ip;
		// gps_pos is overwritten only by a non-empty value, so a rejoin without a position keeps
		// the last known one.
		if (StringUtil.isNotEmpty(gps_pos)) {
			player.gps_pos = gps_pos;
		}
		
		System.out.println("joinRoom - 播放器设置完成-PlayerId: " + player.playerid + ", Nick: " + player.nick + ", isConnect: " + player.isConnect + ", Sender: " + player.sender);

		ITObject data = new TObject();
		// Reconnect data is included only while room.status is 1.
		if (reload) {//重连数据
			ITObject reloadInfo = room.getReloadInfo(player);
			data.putTObject("reloadInfo", reloadInfo);
		}
		data.putBoolean("reload", reload);
		data.putInt("owner", room.owner_id);
		data.putInt("agent", room.agent?1:0);
		// create_time from redis_room_map must parse as an int, or Integer.parseInt throws
		// NumberFormatException.
		data.putInt("createTime", Integer.parseInt(room.redis_room_map.get("create_time")));
		ITObject room_info = room.getRoomInfo();
		data.putTObject("tableInfo", room_info);
		
		// The joiner gets its response before the 2001 broadcast, which goes out only for a new
		// player whose seat is not 0.
		player.response(data, gid, 0);
		if (new_player) {
			if(player.seat != 0){
				room.broadCastToClient(player.playerid, "2001", player.getInfo());
			}
		}
		if (reload) {
			// join_player holds the rejoining player only for the three reload calls: dismiss
			// runner, room state, then player state.
			room.join_player = player;
			room.dismissRunable.reload(player);
			room.stateMachine.curState.reload(room);
			player.stateMachine.curState.reload(player);
			room.join_player = null;
		}
		return 0;
	}

	public void delRoomSeat(String session_key, String room_key) {
		// A Redis lock keyed by the session key guards the read-check-delete. The room and seat
		// fields are removed only if the stored room still equals room_key, so a session already
		// pointing at another room is left alone. The lock is released in finally.
		Jedis jedis0 = Redis.use("group1_db0").getJedis();
		RedisLock lock = new RedisLock(session_key, jedis0);
		try {
			lock.lock();
			String cur_room = jedis0.hget(session_key, "room");
			if (StringUtil.isNotEmpty(cur_room) && cur_room.equals(room_key)) {
				jedis0.hdel(session_key, "room", "seat");
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * 进房间时候校验
	 */
	public boolean checkHplimitInRoom(Room room, long cur_hp) {
		// The check passes when the room has no hpData; otherwise hp must be at least limitInRoom.
		// For example, with a limit of 100, an hp of 100 passes and 99 fails.
		if (room.hpData != null) {
			int limitInRoom = room.hpData.getInt("limitInRoom");
			if (cur_hp < limitInRoom) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 坐下参与游戏校验
	 */
	public boolean checkHplimitPlay(Room room, int cur_hp) {
		// Applies the same limitInRoom threshold as checkHplimitInRoom, but takes an int hp.
		if (room.hpData != null) {
			int limitInRoom = room.hpData.getInt("limitInRoom");
			if (cur_hp < limitInRoom) {
				return false;
			}
		}
		return true;
	}

	public void joinSeat(Player owner,int gid) {
	}

	public void chat(Player owner,ITObject params){
		owner.room.broadCastToClient(0, "2017", params);
	}
	/**
	 * 通知玩家可以托管了
	 */
	public void entrust(Player owner,int time) {
		// Broadcasts 22010 with the player id and the remaining time before entrust.
		ITObject broadParam = new TObject();
		broadParam.putInt("aid", owner.playerid);
		broadParam.putInt("time",time);
		owner.room.broadCastToClient(0, "22010", broadParam);
		Global.info("{} Ready Entrust, left time:{}",owner.playerid,time);
	}
	
	public void cancelEntrust(Player owner) {
		ITObject broadParam = new TObject();
		broadParam.putInt("aid", owner.playerid);
		owner.room.broadCastToClient(0, "22011", broadParam);
	}
	
	public void ready(Player owner){
		ITObject broadParam = new TObject();
		broadParam.putInt("aid", owner.playerid);
		// hp is re-read from Redis. If it dropped below the stored value in round 0 and is now
		// under the limit or zero, the room saves totals, moves to RoomDestoryGameState and sets
		// ban and group_ban in db10. The method then returns without marking the player ready.
		long cur_hp = Util.readRedisHp(owner.room.groupId, owner.playerid);
		Global.logger.info(owner.playerid+" jefe ready");
		if(cur_hp < owner.hp.cur_hp){
			Global.logger.error("cur hp:"+cur_hp + " < hp.cur_hp:"+ owner.hp.cur_hp + " playerId:" + owner.playerid);
			if(owner.room.round == 0){
				if (!checkHplimitInRoom(owner.room, cur_hp) || cur_hp == 0) {
					owner.room.saveMilitaryTotal(true);
					owner.room.stateMachine.changeState(Global.getState(RoomDestoryGameState.class));
					String gm_key = GroupMemberCache.genKey(owner.room.groupId, owner.playerid);
					Redis.use("group1_db10").hset(gm_key, "ban", "1");
					Redis.use("group1_db10").hset(gm_key, "group_ban", "1");
					return;
				}
			}
		}
		
		// In any other case the stored hp is replaced by the Redis value, even when it is lower.
		owner.hp.cur_hp = cur_hp;
		
		// 房间坐满且其他玩家都已准备时开始
		boolean flag = true;
		// start is 1 only when playerMapById holds maxPlayers entries and every other player is
		// already in PlayerReadyState. For example, with 3 of 3 present and the other two ready,
		// start is 1 and each player's anchou record is updated in Redis. The caller is skipped
		// because its own state changes only after the broadcast.
		if (owner.room.maxPlayers == owner.room.playerMapById.size()) {
			for (Map.Entry<Integer, Player> entry : owner.room.playerMapById.entrySet()) {
				if (entry.getValue().playerid == owner.playerid) {
					continue;
				} else {
					if (!(entry.getValue().stateMachine.curState instanceof PlayerReadyState)) {
						flag = false;
						break;
					}
				}
			}
		} else {
			flag = false;
		}
		if (flag) {
			for (Map.Entry<Integer, Player> entry : owner.room.playerMapById.entrySet()) {
				Player player = entry.getValue();
				Global.logger.info(" player.playerid :" + player.playerid);
				owner.room.redisUpdateAnchouPlayer(player);
			}
			broadParam.putInt("start", 1);
		} else {
			broadParam.putInt("start", 0);
		}
		owner.room.broadCastToClient(0, "2009", broadParam);
		// The state changes after the broadcast, so the check above never includes this player.
		owner.stateMachine.changeState(Global.getState(PlayerReadyState.class));
	}
	
	public void readyAndXipai(Player owner){
		Global.logger.info(owner.playerid+" jefe readyAndXipai");
		// The shuffle choice is recorded in Redis at most once per player while xi_pai stays true.
		if (!owner.xi_pai) {
			owner.xi_pai = true;
			owner.room.redisUpdateXiPaiPlayer(owner);
		}
		long cur_hp = Util.readRedisHp(owner.room.groupId, owner.playerid);
		// Unlike ready, an hp of 0 enters this branch even when it is not lower than the stored
		// hp.
		if(cur_hp < owner.hp.cur_hp || cur_hp == 0){
			Global.logger.error("cur hp:"+cur_hp + " < hp.cur_hp:"+ owner.hp.cur_hp + " playerId:" + owner.playerid);
			if(owner.room.round == 0){
				if (!checkHplimitInRoom(owner.room, cur_hp) || cur_hp == 0) {
					owner.room.saveMilitaryTotal(true);
					owner.room.stateMachine.changeState(Global.getState(RoomDestoryGameState.class));
					String gm_key = GroupMemberCache.genKey(owner.room.groupId, owner.playerid);
					Redis.use("group1_db10").hset(gm_key, "ban", "1");
					Redis.use("group1_db10").hset(gm_key, "group_ban", "1");
					return;
				}
			}
		}
		owner.hp.cur_hp = cur_hp;
		ITObject broadParam = new TObject();
		broadParam.putInt("aid", owner.playerid);
		// 房间坐满且其他玩家都已准备时开始
		boolean flag = true;
		if (owner.room.maxPlayers == owner.room.playerMapById.size()) {
			for (Map.Entry<Integer, Player> entry : owner.room.playerMapById.entrySet()) {
				if (entry.getValue().playerid == owner.playerid) {
					continue;
				} else {
					if (!(entry.getValue().stateMachine.curState instanceof PlayerReadyState)) {
						flag = false;
						break;
					}
				}
			}
		} else {
			flag = false;
		}
		if (flag) {
			for (Map.Entry<Integer, Player> entry : owner.room.playerMapById.entrySet()) {
				Player player = entry.getValue();
				Global.logger.info(" player.playerid :" + player.playerid);
				owner.room.redisUpdateAnchouPlayer(player);
			}
			broadParam.putInt("start", 1);
		} else {
			broadParam.putInt("start", 0);
		}
		// Uses the same start rule as ready but broadcasts 202009 instead of 2009.
		owner.room.broadCastToClient(0, "202009", broadParam);
		owner.stateMachine.changeState(Global.getState(PlayerReadyState.class));
	}

	public void dismissRoom(Player askPlayer,Player sender,List<Player> playerList,int time){
		// Lists every given player's id with its dismissState. The list goes only to sender when
		// one is given, otherwise to the whole room.
		ITObject parm = TObject.newInstance();
		parm.putInt("req_aid", askPlayer.playerid);
		parm.putInt("time", time);
		ITArray list = TArray.newInstance();
		parm.putTArray("list", list);
		for (Player player : playerList) {
			ITObject tem = TObject.newInstance();
			tem.putInt("aid", player.playerid);
			tem.putInt("result", player.dismissState);
			list.addTObject(tem);
		}
		if (sender != null) {
			sender.sendEvent("2005", parm);
		}else{
			askPlayer.room.broadCastToClient(0, "2005", parm);
		}
	}
	
	public void joinSpectator(Player owner){
		// Nothing happens unless exitSeat succeeds. Then the seat is set to 0, 3002 is broadcast,
		// and the room machine gets "ready" with null params.
		if(owner.room.exitSeat(owner)){
			if(Global.loggerDebug)
				Global.logger.info(owner + " exit seat!");
			owner.seat = 0;
			ITObject data = new TObject();
			data.putInt("aid", owner.playerid);
			owner.room.broadCastToClient(0, "3002", data);
			owner.room.stateMachine.execute("ready", 0, null);
		}
	}
	
	public void dismisRoomFail(Room room) {
		room.broadCastToClient(0, "2027", null);
	}

	public void exitRoom(Player owner, int gid,boolean kick) {
		// A kick is sent as event 3001; a voluntary exit answers the request gid. The player
		// actually leaves only when room.status is 0 or the player is a spectator.
		if (kick) {
			owner.sendEvent("3001", null);
		} else {
			owner.response(null, gid, 0);
		}
		if (owner.room.status == 0 || owner.spectator) {
			int owner_id = owner.room.owner_id;
			// In a non-agent room, the owner leaving destroys the room instead of removing just
			// that player.
			if(!owner.room.agent){
				if (owner.playerid == owner_id) {
					owner.room.stateMachine.changeState(Global.getState(RoomDestoryGameState.class));
					return;
				}
			}
			// 2002 is broadcast only if the player's seat is a key in playerMapBySeat, and then
			// the player is destroyed.
			if (owner.room.playerMapBySeat.containsKey(owner.seat)) {
				ITObject data = new TObject();
				data.putInt("aid", owner.playerid);
				owner.room.broadCastToClient(owner.playerid, "2002", data);
			}
			owner.destroy(true);
		}
	}
	
	public void playerNetState(Player owner){ 
		ITObject param = new TObject();
		param.putInt("aid", owner.playerid);
		param.putInt("online", owner.isConnect ? 1 : 0);
		// The room records the offline state before the 2003 broadcast goes out.
		owner.room.updatePlayerOffline(owner);
		owner.room.broadCastToClient(owner.playerid, "2003", param);
	}
	
	public void updatePlayerPos(Player owner){
		ITObject param = new TObject();
		param.putInt("seat", owner.seat);
		param.putUtfString("pos", owner.gps_pos);
		owner.room.broadCastToClient(owner.playerid, "2000", param);
	}
	
	public void updatePlayerEntrust(Player owner){
		ITObject param = new TObject();
		param.putInt("aid", owner.playerid);
		// type is always 5 for this entrust broadcast.
		param.putInt("type", 5);
		param.putBoolean("entrust", owner.entrust);
		owner.room.broadCastToClient(0, "3003", param);
	}
}
