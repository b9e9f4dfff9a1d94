/*
 * Keeps one live WebSocket session per user id in a static synchronized map and pushes text frames
 * to those sessions. The handshake interceptor puts the user id into the session attributes.
 * afterConnectionEstablished reads that id, registers the session, asks ImService to resend
 * undelivered messages and reports how many online ids share the user's account prefix. Incoming
 * frames are treated as heartbeats, while other beans reach clients through sendMessageToUser,
 * sendMessageToAllUsers and closeWebsocket. monitoring fills a static map with licence state from
 * SSUtil and OrganizService, and taiVerify turns that map into a status code, filling it on first
 * use.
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
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.TextWebSocketHandler;

@Component("mySocketHandler")
public class MySocketHandler extends TextWebSocketHandler {


    @Autowired
    private MessageDao messageDao;
    @Autowired
    private UserDao userDao;
    @Autowired
    private ImService imService;
    @Autowired
    private OrganizService organizService;

    /**
     * Holds at most one session per user id, the most recent to connect. The synchronizedMap
     * wrapper makes single get and put calls thread safe, but iterating over keySet needs the
     * map's own lock, which getOnlineCount and sendMessageToAllUsers take.
     */
    private static final Map<Long, WebSocketSession> users;//用来存放每个客户端对应的WebSocketSession对象。
    public static Map<Long, WebSocketSession> getUsers() {
        return users;
    }
    static {
        users = Collections.synchronizedMap(new HashMap<Long, WebSocketSession>());
    }

    /**
     * Licence state written by monitoring and read by taiVerify under the keys dog, lic,
     * userStatus, timeStatus and userLimit. It is a plain HashMap with no locking.
     */
    private static final Map<String, ?> monitor; //存放授权信息
    public static Map<String, ?> getMonitor() {
        return monitor;
    }
    static {
        monitor = new HashMap<String, Object>();
    }


    /**
     * 连接成功时调用
     * @throws Exception
     */
    public void afterConnectionEstablished(WebSocketSession session) throws Exception {
        // Marks the session as already greeted, so handleTextMessage answers later frames with
        // pong rather than a count.
        session.getAttributes().put("ping", 1);//初始化ping
        Long userId = getUserId(session);
        // A session without a userId attribute is neither registered nor sent anything.
        if(userId != null){
            // A second connection by the same user displaces the earlier session in the map; the
            // earlier session is not closed here, but it no longer receives targeted messages.
            if(users.containsKey(userId)){
                users.replace(userId, session);
            }else{
                users.put(userId, session);
            }
            // Runs on every connect, so undelivered messages are retried each time the user
            // reconnects.
            imService.sendMessageForNotGot(userId);//没有收取的消息重发
            TextMessage message = new TextMessage("onlineCount@"+this.getOnlineCount(session));//发送在线账号数量
            // Sessions must not be written by two threads at once, so every send in this class
            // locks on the session object.
            synchronized (session) {
                session.sendMessage(message);
            }
        }
    }

    /**
     * 连接关闭时调用
     * @throws Exception
     */
    public void afterConnectionClosed(WebSocketSession session, CloseStatus status) throws Exception {
        Long userId = getUserId(session);
        WebSocketSession session1 = users.get(userId);
        String sid = session.getId();
        // Removes the entry only while it still points at this exact session. If the user has
        // already reconnected, the newer session has a different id and stays registered. A null
        // user id finds nothing and removes nothing.
        if(session1!=null && session1.getId().equals(sid)) {
            users.remove(userId);
        }
    }

    /**
     * 传输消息出错时调用
     * @throws Exception
     */
    public void handleTransportError(WebSocketSession session, Throwable exception) throws Exception {
        // Only open sessions are closed; removing the session from users is left to
        // afterConnectionClosed.
        if(session.isOpen()){
            session.close();
        }
    }

    /**
     * 消息传输
     * @throws IOException
     */
    public void handleTextMessage(WebSocketSession session, TextMessage message) throws IOException {
        // Each incoming frame gets a reply whatever its content; the payload is never read.
        String s = "pong";//ping时返回pong时接受消息数据格式与前端约定好
        // afterConnectionEstablished sets ping before anything else, so this branch runs only if
        // that attribute has since been removed.
        if(!session.getAttributes().containsKey("ping")){
            session.getAttributes().put("ping", 1);
            s = "onlineCount@"+this.getOnlineCount(session);//发送在线账号数量
        }
        TextMessage message1 = new TextMessage(s);
        synchronized (session) {
            session.sendMessage(message1);
        }
    }

    /**
     * 是否支持拆分消息来处理大型消息的处理
     * @return
     */
    public boolean supportsPartialMessages() {
        // Spring then delivers each text message whole, never in fragments.
        return false;
    }


    /**
     * 从session中获取userId
     * @param session
     * @return
     */
    private Long getUserId(WebSocketSession session) {
        // A missing attribute gives null; an attribute of another type throws ClassCastException,
        // which is also turned into null.
        try {
            Long userId = (Long) session.getAttributes().get("userId");
            return userId;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 给指定用户发送消息
     * @param userId
     * @param message
     * @return
     */
    public boolean sendMessageToUser(Long userId, TextMessage message){
        // Returns true only when the user has a registered, open session and the send did not
        // throw. An offline user gives false without any error.
        boolean ok = false;
        if(users.containsKey(userId)){
            WebSocketSession session = users.get(userId);
            if(session.isOpen()){
                try {
                    synchronized (session) {
                        session.sendMessage(message);
                    }
                    ok = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return ok;
    }

    /**
     * 关闭用户连接。
     * @param userid
     * @throws IOException
     */
    public void closeWebsocket(Long userid) throws IOException {
        // Does nothing for a user with no registered session. Closing leaves the map entry in
        // place until afterConnectionClosed runs.
        if (users.containsKey(userid)) {
            WebSocketSession session = users.get(userid);
            session.close();
        }
    }

    /**
     * 给所有用户发送消息
     * @param message
     * @return
     */
    public boolean sendMessageToAllUsers(TextMessage message) {
        // Becomes false if any send throws IOException. Closed sessions are skipped without
        // changing it, and an empty map returns true.
        boolean allSendSuccess = true;
        Set<Long> userIds = users.keySet();
        WebSocketSession session = null;
        // The map lock is held for the whole loop, so connects and disconnects wait until the
        // broadcast ends.
        synchronized (users) {
            for (Long userId : userIds) {
                try {
                    session = users.get(userId);
                    if (session.isOpen()) {
                        synchronized (session) {
                            session.sendMessage(message);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    allSendSuccess = false;
                }
            }
        }

        return allSendSuccess;
    }

    //统计与当前用户同一账号（userId前7位）的在线人数
    private String getOnlineCount(WebSocketSession session){
        int count = 0;
        Long userId = getUserId(session);
        // The prefix is the first seven characters of the decimal id. For example, id
        // 1234567000012 gives "1234567", so 1234567000001 and 1234567000012 both count. An id
        // shorter than seven characters, including a null id rendered as "null", makes substring
        // throw StringIndexOutOfBoundsException.
        String accountId = String.valueOf(userId).substring(0,7);
        Set<Long> idSet = users.keySet();
        synchronized (users) {
            for (Long id : idSet) {
                String idStr = String.valueOf(id);
                // indexOf equal to 0 acts as a starts-with test, and the count includes the
                // caller's own session.
                if(idStr.indexOf(accountId)==0){
                    count++;
                }
            }
        }
        return String.valueOf(count);
    }

    /**
     * 监控与停服
     */
    public void monitoring() {
        Map monitor = getMonitor();
        Map map = SSUtil.getInfo();//获取授权信息
        // The dog flag from SSUtil.getInfo decides between a built-in fallback licence and values
        // read from the info map. A missing dog key makes the unboxing cast throw
        // NullPointerException.
        boolean dog = (boolean) map.get("dog");
        if(dog==false){
            monitor.put("dog", false);
            boolean keep = true;
            // "test" never equals "comm", so keep is always false after this step.
            if(!"test".equals("comm")){
                keep = false;
            }
            // The right-hand comparison is between equal literals, so this block always runs when
            // dog is false. The same holds for the inner block, which sets lic to 30001 and sets
            // timeStatus true only before a fixed cut-off day.
            if(keep || "test".equals("test")){
                Integer lic = 30000;
                boolean timeStatus = true;
                if("test".equals("test")){
                    lic = 30001;
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                    ParsePosition pos = new ParsePosition(0);
                    Date date0 = df.parse("2023-5-1", pos);
                    timeStatus = false;
                    Date now = new Date();
                    if(now.getTime()<date0.getTime()){
                        timeStatus = true;
                    }
                }
                int userLimit = 50;
                // The result becomes userStatus, which taiVerify turns into 401 when it is false.
                boolean userStatus = organizService.verifyUser(userLimit);
                monitor.put("lic", lic);
                monitor.put("userStatus", userStatus);
                monitor.put("timeStatus", timeStatus);
                monitor.put("userLimit", userLimit);
            }
        }else{
            //监控用户数与有效时间
            //lic:10002=1用户数无限制时间无限制;20001=2用户数有限时间有限制;30000=3直接切换极限用户数无限制;30001=4直接切换极限用户数有截止时间
            Integer lic = Integer.valueOf(String.valueOf(map.get("lic")));
            // The cast needs userLimit to be stored as an Integer. lic and timeLimit are parsed
            // from their string form, and timeLimit is compared with epoch milliseconds.
            int userLimit = (int) map.get("userLimit");
            Long timeLimit = Long.valueOf(String.valueOf(map.get("timeLimit")));
            boolean userStatus = organizService.verifyUser(userLimit);
            boolean timeStatus = false;
            // Only lic 20001 gets a time check in this branch; for any other lic, timeStatus stays
            // false. taiVerify reads timeStatus only for 20001 and 30001, so a 30001 value
            // arriving here yields 402.
            if(lic==20001){
                Date now = new Date();
                if(now.getTime()<=timeLimit){
                    timeStatus = true;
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
     * 授权验证并回调
     */
    public int taiVerify() {
        // Returns 401 when userStatus is false, and 402 when timeStatus is false for lic 20001 or
        // 30001. Otherwise it returns 100 plus 1 to 4 for lic 10002, 20001, 30000 and 30001, or
        // 100 for any other lic. For example, lic 20001 with both statuses true returns 102.
        int re = 400;//默认错误
        Map monitor = getMonitor();
        // The map is filled on the first call only; later calls reuse the stored values until
        // monitoring runs again.
        if(monitor.get("dog")==null){
            monitoring();//初始化授权信息
            monitor = getMonitor();
        }
        boolean dog = (boolean) monitor.get("dog");
        // The last operand compares equal literals, so this block always runs and re ends at 100
        // or above unless a status check returns first.
        if(dog || "test".equals("comm") || "test".equals("test")){
            Integer lic = Integer.valueOf(String.valueOf(monitor.get("lic")));
            boolean userStatus = (boolean) monitor.get("userStatus");
            if(!userStatus){
                return re+1;//401超过用户数
            }
            if(lic.equals(20001) || lic.equals(30001)){
                boolean timeStatus = (boolean) monitor.get("timeStatus");
                if(!timeStatus){
                    return re+2;//402超过有效时间
                }
            }
            re = 100;
            if(lic.equals(10002)){
                re = re+1;
            }else if(lic.equals(20001)){
                re = re+2;
            }else if(lic.equals(30000)){
                re = re+3;
            }else if(lic.equals(30001)){
                re = re+4;
            }
        }
        return re;
    }


}
