/*
 * Keeps the open WebSocket sessions of logged-in users and answers license status queries.
 * Sessions live in a static concurrent map keyed by the session's userId attribute. Connecting
 * registers the session, pushes undelivered messages through ImService and sends an onlineCount@N
 * frame. Closing unregisters a session only if it is still the stored one. monitoring stores the
 * SSUtil.getInfo result and a user-count check in the static monitor map, and taiVerify turns that
 * map into a numeric status code, filling it on first use.
 */
package com.ralnozo.oa.im.websocket;

import com.ralnozo.oa.base.util.SSUtil;
import com.ralnozo.oa.im.dao.MessageDao;
import com.ralnozo.oa.im.service.ImService;
import com.ralnozo.oa.organiz.dao.UserDao;
import com.ralnozo.oa.organiz.service.OrganizService;

import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.TextWebSocketHandler;

/**
 * socket服务，维护当前在线用户
 */
@Component("mySocketHandler")
public class MySocketHandler extends TextWebSocketHandler {
	// 注入DAO
	@Autowired
	private MessageDao messageDao;
	@Autowired
	private UserDao userDao;
	@Autowired
	private ImService imService;
	@Autowired
	private OrganizService organizService;

	/**
	 * 在线用户列表
	 */
	private static final Map<Long, WebSocketSession> users = new ConcurrentHashMap<Long, WebSocketSession>();

	/**
	 * Returns the live map itself, so changes made through it alter which sessions are registered.
	 */
	public static Map<Long, WebSocketSession> getUsers() {
	    return users;
	  }
	// 临时监控信息
		private static final Map<String, ?> monitor = new HashMap<String, Object>();
		/**
		 * Only monitoring writes this map and taiVerify reads it, using the keys dog, lic,
		 * userStatus, timeStatus and userLimit.
		 */
		public static Map<String, ?> getMonitor() {
			return monitor;
		}

	/**
	 * 建立连接之后获取到从拦截器传递过来的用户id， 判断map中是否存在， 存在，则替换以前的WebSocketSession，
	 * 不存在，则直接添加。
	 */
	@Override
	public void afterConnectionEstablished(WebSocketSession session) throws Exception {
		// Marking ping here makes later text messages from this session get pong, since the count
		// is already sent below.
		session.getAttributes().put("ping", 1);
		Long userId = this.getUserId(session);
		if (userId != null) {
			// A new connection for the same user replaces the stored session; the older session is
			// not closed here.
			if (users.containsKey(userId)) {
				users.replace(userId, session);
			} else {
				users.put(userId, session);
			}
			this.imService.sendMessageForNotGot(userId);
			TextMessage message = new TextMessage("onlineCount@" + this.getOnlineCount(session));
			session.sendMessage(message);
		}
	}

	/**
	 * 连接关闭事件
	 */
	@Override
	public void afterConnectionClosed(WebSocketSession session, CloseStatus status) throws Exception {
		Long userId = this.getUserId(session);
		WebSocketSession session1 = userId == null ? null : users.get(userId);
		String sid=session.getId();
		if (session1 != null)
		{
			// Removing only a matching session id keeps a newer session registered when an older,
			// replaced one closes.
			if(session1.getId().equals(sid))  //未被顶
				users.remove(userId);
		
		}
		
	}

	/**
	 * 发生错误时调用
	 */
	@Override
	public void handleTransportError(WebSocketSession session, Throwable exception) throws Exception {
		if (session.isOpen()) {
			session.close();
		}
	}

	/**
	 * 客户端向服务端发来text类型消息时调用
	 */
	@Override
	public void handleTextMessage(WebSocketSession session, TextMessage message) throws IOException {
		String text = "pong";
		
		// A session without the ping mark gets the online count once and is then marked, so later
		// messages get pong.
		if (!session.getAttributes().containsKey("ping")) {
			session.getAttributes().put("ping", 1);
			text = "onlineCount@" + this.getOnlineCount(session);
		}
		TextMessage message1 = new TextMessage(text);
		session.sendMessage(message1);
	}

	/**
	 * 是否处理部分消息
	 */
	@Override
	public boolean supportsPartialMessages() {
		return false;
	}

	/**
	 * 获取用户id 这里的userId需要和拦截器那里存入Socket的userId的key值一样 否则就会接收不到字符串消息
	 * 
	 * @param session
	 * @return
	 */
	private Long getUserId(WebSocketSession session) {
		try {
			// A missing attribute gives null, and a value of another type makes the cast throw,
			// which also gives null.
			Long userId = (Long) session.getAttributes().get("userId");
			return userId;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 向指定用户发送消息
	 * 
	 * @param userId
	 * @param message
	 * @return
	 */
	public boolean sendMessageToUser(Long userId, TextMessage message) {
		boolean ok = false;
		// True only when the user is registered, the session is open and the send did not throw.
		if (users.containsKey(userId)) {
			WebSocketSession session = users.get(userId);
			if (session.isOpen()) {
				try {
					session.sendMessage(message);
					ok = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}  
		return ok;
	}

	/**
	 * 强制关闭指定的websocket通道
	 */
	public void closeWebsocket(Long userid) throws IOException {
		if (users.containsKey(userid)) {
			WebSocketSession session = users.get(userid);
			session.close();
		}
	}
	
	/**
	 * 广播给所有用户
	 */
	public boolean sendMessageToAllUsers(TextMessage message) {
		boolean allSendSuccess = true;
		// Closed sessions are skipped without counting as failures; an IOException makes the
		// result false but the loop goes on to the rest.
		Set<Long> userIds = users.keySet();
		WebSocketSession session = null;
		for (Long userId : userIds) {
			try {
				session = users.get(userId);
				if (session.isOpen()) {
					session.sendMessage(message);
				}
			} catch (IOException e) {
				e.printStackTrace();
				allSendSuccess = false;
			}
		}
		return allSendSuccess;
	}
	
	/**
	 * 获取用户所在单位的通道在线人数
	 * @param session
	 * @return
	 */
	private String getOnlineCount(WebSocketSession session){
		int count = 0;
		Long userId = this.getUserId(session);
		// Users of one unit share the first seven digits of their id, e.g. 12345678901 gives
		// prefix 1234567, which counts 12345670002 but not 12345680001. An id shorter than seven
		// digits, or a null id printed as "null", makes substring throw.
		String accountId = String.valueOf(userId).substring(0, 7);
		Set<Long> idSet = users.keySet(); 
		for(Long id : idSet){
			String idStr = String.valueOf(id);
			if(idStr.indexOf(accountId)==0){
				count ++ ;
			}
		}
		return String.valueOf(count);
	}
	
	/**
	 * 临时verify验证
	 */
	public void monitoring() {
		// The raw Map view is what allows put on the wildcard-typed monitor.
		Map monitor=getMonitor();
		Map map=SSUtil.getInfo();
		boolean dog=(Boolean) map.get("dog");
		if(!dog){
			monitor.put("dog", false);
			// With nodogType "comm" this return is skipped and the fallback values below are
			// stored instead.
			if(!"comm".equals(SSUtil.nodogType)&&!"comm".equals("test")){
			return;
			}
		Integer lic=30000;
		boolean timeStatus=true;
		// Taken only when the two literals are equal; it parses testLimit as yyyy-MM-dd and keeps
		// timeStatus true only before that moment.
		if("comm".equals("test")){
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			ParsePosition pos = new ParsePosition(0);
			lic=30001;
			Date date0 = df.parse(SSUtil.testLimit, pos);
			timeStatus=false;
			Date now=new Date();
			if(now.getTime()<date0.getTime()){
				timeStatus=true;
			}
		}
		boolean userStatus=organizService.verifyUser(50);
		
		monitor.put("lic", lic);
		monitor.put("userStatus", userStatus);
		monitor.put("timeStatus", timeStatus);
		monitor.put("userLimit", 50);
		}else{
			// lic arrives as a Long, so it is converted through its text to an Integer.
			Integer lic=Integer.valueOf(String.valueOf(map.get("lic")));
			int userLimit=(int) map.get("userLimit");
			Long timeLimit=Long.valueOf(String.valueOf(map.get("timeLimit")));
			boolean userStatus=organizService.verifyUser(userLimit);
			// Only lic 20001 can have timeStatus true here, when now is at or before timeLimit;
			// taiVerify reads timeStatus only for 20001 and 30001.
			boolean timeStatus=false;
			if(lic==20001){
				Date now=new Date();
				if(now.getTime()<=timeLimit){
					timeStatus=true;
				}
			}
			monitor.put("dog", true);
			monitor.put("lic", lic);
			monitor.put("userStatus", userStatus);
			monitor.put("timeStatus", timeStatus);
			monitor.put("userLimit", userLimit);
			}
	}
	/**
	 * Returns 400 when there is no key and nodogType is not "comm", 401 when the user check
	 * failed, and 402 when 20001 or 30001 has timeStatus false. Otherwise it returns 100, plus 1
	 * for 10002, 2 for 20001, 3 for 30000 and 4 for 30001.
	 */
	public int taiVerify() {
		int re=400;
		
		Map monitor=getMonitor();
		// The monitor map is filled on the first call only; later calls reuse its values until
		// monitoring runs again.
		if(monitor.get("dog")==null){
			monitoring();
			monitor=getMonitor();
		}
		boolean dog=(Boolean) monitor.get("dog");
		if(!dog&&!"comm".equals(SSUtil.nodogType)&&!"comm".equals("test")){
			return re;
		}
		Integer lic=Integer.valueOf(String.valueOf(monitor.get("lic")));
		
		boolean userStatus=(boolean) monitor.get("userStatus");
		if(!userStatus){
			return ++re;
		}
		if(lic.equals(20001)||lic.equals(30001)){
			boolean timeStatus=(boolean) monitor.get("timeStatus");
			if(!timeStatus){
				return re+2;
			}
		}
		re=100;
		if(lic.equals(10002)){
			re++;
		}else if(lic.equals(20001)){
			re+=2;
		}else if(lic.equals(30000)){
			re+=3;
		}else if(lic.equals(30001)){
			re+=4;
		}
		return re;
	}

}
