/*
 * Provides instant messaging over the WebSocket handler's map of online sessions, keyed by user
 * id, and stores messages as inbox rows (Message) and outbox rows (Messagesent). The send methods
 * write one row per recipient and set got to true only when the socket delivery reports success.
 * sendMessageForNotGot later sends a user's pending rows in one frame. The list and search methods
 * filter HQL by the current user from SysContext, add a checked order by clause, and page through
 * the DAOs. The open methods return a single message only to its owner, and the class-level
 * @Transactional puts each public call's DAO work in one transaction.
 */
package com.ralnozo.oa.im.service;

import ch.ralscha.extdirectspring.bean.ExtDirectStoreReadRequest;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreResult;
import ch.ralscha.extdirectspring.bean.SortInfo;

import com.ralnozo.oa.base.exception.BusinessException;
import com.ralnozo.oa.base.util.SysContext;
import com.ralnozo.oa.im.dao.MessageDao;
import com.ralnozo.oa.im.dao.MessagesentDao;
import com.ralnozo.oa.im.model.Message;
import com.ralnozo.oa.im.model.Messagesent;
import com.ralnozo.oa.im.websocket.MySocketHandler;
import com.ralnozo.oa.organiz.dao.UserDao;
import com.ralnozo.oa.organiz.model.User;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;

@Component
@Transactional
public class ImService {
    /**
     * Both the source of the online map and the only delivery path; every send method checks this
     * map before writing to a socket.
     */
    @Autowired
    private MySocketHandler mySocketHandler;
    @Autowired
    private MessageDao messageDao;
    @Autowired
    private MessagesentDao messagesentDao;
    @Autowired
    private UserDao userDao;

    /**
     * Joins, with commas, the ids whose decimal text starts with the account id. For example,
     * accountId "12" and online ids 1201, 1305 and 12 give "1201,12", in set iteration order.
     * userids stays null when nothing matches, and code is always 100.
     */
    public Map getOnlineUser(){
        Map result = new HashMap();
        String accountId=SysContext.getAccountId();
        String userids = null;
        Map<Long,WebSocketSession> onlineUser = mySocketHandler.getUsers();
        Set<Long> idSet = onlineUser.keySet();
        // The live key set is walked while holding the map's monitor, so writers that lock the
        // same map cannot change it during the loop.
        synchronized (onlineUser) {
            for (Long id : idSet){
                String idStr = String.valueOf(id);
                // only users whose id starts with the current account id
                if (idStr.indexOf(accountId)==0) {
                    if (userids==null) userids = idStr;
                    else {
                        userids += "," + idStr;
                    }
                }
            }
        }
        result.put("code", 100);
        result.put("userids", userids);
        return result;
    }
    /**
     * Checks the session map at call time only, so a user who disconnects just afterwards still
     * counts as online here.
     */
    public boolean isOnlineUser(Long userid){
        boolean is = false;
        Map<Long,WebSocketSession> onlineUser = mySocketHandler.getUsers();
        Set<Long> idSet = onlineUser.keySet();
        if (idSet.contains(userid)) is =true;
        return is;
    }

    /**
     * Sends the raw text with no sender fields and stores nothing. An offline user is skipped
     * silently, and the delivery result is ignored.
     */
    public void send(Long userId,String text){
        Map<Long,WebSocketSession> online = mySocketHandler.getUsers();
        if (online.containsKey(userId)) {
            TextMessage message = new TextMessage(text);
            mySocketHandler.sendMessageToUser(userId, message);
        }
    }
    /**
     * Sender comes from SysContext. Each comma-separated id goes through Long.valueOf, so an empty
     * or non-numeric element throws NumberFormatException; by Spring's default, that runtime
     * exception rolls back rows already saved in this call.
     */
    public void sendMessage(String userids,String text){
        String[] idArr = userids.split(",");
        Date now = new Date();
        // Formatted once, so every recipient's frame carries the same minute-precision time, taken
        // from the same now that is stored as createtime.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String nowStr = dateFormat.format(now);
        Map<Long,WebSocketSession> online = mySocketHandler.getUsers();
        Long fromuserId = SysContext.getUser().getId();
        String fromuserIdStr = String.valueOf(fromuserId);
        String fromuserName = SysContext.getUser().getName();
        for (int i=0;i<idArr.length;i++){
            Long id = Long.valueOf(idArr[i]);
            // One outbox copy for the sender and one inbox copy for the recipient are built for
            // each id.
            Messagesent msgsent=messagesentDao.newEntity();
            msgsent.setMessage(text);
            msgsent.setCreatetime(now);
            msgsent.setFromuser(fromuserId);
            msgsent.setTouser(id);
            Message msg=messageDao.newEntity();
            msg.setMessage(text);
            msg.setCreatetime(now);
            msg.setFromuser(fromuserId);
            msg.setTouser(id);
            // Starts as undelivered, so an offline recipient or a failed socket write leaves the
            // row pending for sendMessageForNotGot.
            msg.setGot(false);

            if (online.containsKey(id)) {
                // Frame fields are joined by "$$$": sender name, sender id, time, then text. For
                // example, sender id 1201 and text "hi" give name$$$1201$$$time$$$hi.
                TextMessage message = new TextMessage(fromuserName+"$$$"+fromuserIdStr+"$$$"+nowStr+"$$$"+text);
                boolean ok = mySocketHandler.sendMessageToUser(id, message);
                if (ok) msg.setGot(true);
            }

            // Both rows are saved whatever the delivery outcome; only the got flag differs.
            messagesentDao.save(msgsent);
            messageDao.save(msg);
        }
    }

    /**
     * Same delivery as sendMessage, but the sender comes from the argument rather than SysContext
     * and only inbox rows are written. A null or empty userids returns before anything happens.
     */
    public void sendMsg(User sendUser,String userids,String text){
        if (userids==null || userids.length()==0) return;
        Date now = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String nowStr = dateFormat.format(now);
        Map<Long,WebSocketSession> online = mySocketHandler.getUsers();
        Long fromuserId = sendUser.getId();
        String fromuserIdStr = String.valueOf(fromuserId);
        String fromuserName = sendUser.getName();
        String[] idArr = userids.split(",");
        for (int i=0;i<idArr.length;i++){
            Long id = Long.valueOf(idArr[i]);

            Message msg=messageDao.newEntity();
            msg.setMessage(text);
            msg.setCreatetime(now);
            msg.setFromuser(fromuserId);
            msg.setTouser(id);
            msg.setGot(false);

            if (online.containsKey(id)) {
                TextMessage message = new TextMessage(fromuserName+"$$$"+fromuserIdStr+"$$$"+nowStr+"$$$"+text);
                boolean ok = mySocketHandler.sendMessageToUser(id, message);
                if (ok) msg.setGot(true);
            }
            messageDao.save(msg);
        }


    }

    /**
     * Loads every inbox row for the user still marked got=0, and returns early when there are
     * none.
     */
    public void sendMessageForNotGot(Long userid){
        String hql = "from com.ralnozo.oa.im.model.Message msg where msg.got=0 and msg.touser=?";
        List list = messageDao.find(hql,userid);
        if (list.size()==0) return ;

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date now = new Date();
        // One flush time is used for all pending messages instead of each row's own createtime.
        String time = dateFormat.format(now);

        // pending messages are joined with "&&&", fields within one message with "$$$"
        String text = "";
        // Builds one frame: each message uses the "$$$" layout and messages are joined by "&&&".
        // For example, two pending rows give a$$$1$$$t$$$x&&&b$$$2$$$t$$$y.
        for (int i=0;i<list.size();i++){
            Message msg = (Message)list.get(i);
            if (i!=0) text+="&&&";
            // Looks up the sender's name with one userDao call per pending message.
            String name = userDao.get(msg.getFromuser()).getName();
            String idStr = String.valueOf(msg.getFromuser());
            text+=name+"$$$"+idStr+"$$$"+time+"$$$"+msg.getMessage();
        }
        TextMessage message = new TextMessage(text);
        boolean ok = mySocketHandler.sendMessageToUser(userid,message);
        // Rows are marked delivered only after a successful send; otherwise they stay got=0 and
        // are sent again on the next call.
        if (ok){
            for (int i=0;i<list.size();i++){
                Message msg = (Message)list.get(i);
                msg.setGot(true);
                // createtime is overwritten with the flush time, so a delivered row's stored time
                // matches the time shown in the frame.
                msg.setCreatetime(now);
                messageDao.update(msg);
            }
        }


    }

    /**
     * Pages the current user's inbox. The default order is createtime descending. Any client
     * sorters replace it completely: each is checked by sortProperty and joined with commas, so
     * [createtime DESC, message ASC] gives " order by createtime DESC,message ASC".
     */
    public ExtDirectStoreResult messageList(ExtDirectStoreReadRequest request) {
        String hql = "select new map(m.id as id,m.fromuserObj.name as fromusername,m.message as message,m.createtime as createtime) from com.ralnozo.oa.im.model.Message as m where m.touser=?";
        String orderby=" order by m.createtime desc";
        List sorters = request.getSorters();
        if (sorters != null && !sorters.isEmpty()) {
            orderby = " order by ";
            for (int i = 0; i < sorters.size(); i++) {
                SortInfo sortInfo = (SortInfo) sorters.get(i);
                orderby = orderby + sortProperty(sortInfo) + " " + sortInfo.getDirection().getName();
                if (i != sorters.size() - 1) orderby = orderby + ",";
            }
        }
        hql+=orderby;
        User user = SysContext.getUser();
        Long userid = user.getId();

        // The total is counted with the same HQL and bound user id, and then the page is fetched
        // from start with up to limit rows.
        int total = messageDao.getTotal(hql,userid);
        int start = request.getStart();
        int limit = request.getLimit();

        List list = messageDao.findByPage(hql,start,limit,userid);

        return new ExtDirectStoreResult(total,list);
    }
    /**
     * Searches the inbox with optional filters. Each filter is added only when its parameter is
     * non-null and non-empty, and it is bound by name rather than placed in the query text. Name
     * and text are wrapped in % for substring matching. A badly formatted date throws
     * ParseException to the caller.
     */
    public ExtDirectStoreResult findMessageList(ExtDirectStoreReadRequest request) throws ParseException {
        Map ep = request.getParams();
        String name = (String)ep.get("name");
        String date1 = (String)ep.get("date1");
        String date2 = (String)ep.get("date2");
        String text = (String)ep.get("text");
        String hql = "select new map(m.id as id,m.fromuserObj.name as fromusername,m.message as message,m.createtime as createtime) from com.ralnozo.oa.im.model.Message as m where m.touser=:userid";
        Map params = new HashMap();
        User user = SysContext.getUser();
        Long userid = user.getId();
        params.put("userid",userid);
        if (name!=null && name.length()!=0) {
            hql += " and m.fromuserObj.name like :name";
            params.put("name", "%" + name + "%");
        }
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // date1 is parsed as midnight of that day and used as an inclusive lower bound.
        if (date1!=null && date1.length()!=0) {
            Date d1 = format.parse(date1);
            hql += " and m.createtime >= :d1";
            params.put("d1", d1);
        }
        if (date2!=null && date2.length()!=0) {
            Date d20 = format.parse(date2);
            // Turns date2 into an exclusive bound at the next midnight, so the whole day is
            // included. For example, midnight of D plus 86,400,000 ms is midnight of D+1, so a
            // message at 23:59 on D matches.
            Date d2 = addDate(d20,1);
            hql += " and m.createtime < :d2";
            params.put("d2", d2);
        }
        if (text!=null && text.length()!=0) {
            hql += " and m.message like :text";
            params.put("text", "%" + text + "%");
        }
        String orderby=" order by m.createtime desc";
        List sorters = request.getSorters();
        if (sorters != null && !sorters.isEmpty()) {
            orderby = " order by ";
            for (int i = 0; i < sorters.size(); i++) {
                SortInfo sortInfo = (SortInfo) sorters.get(i);
                orderby = orderby + sortProperty(sortInfo) + " " + sortInfo.getDirection().getName();
                if (i != sorters.size() - 1) orderby = orderby + ",";
            }
        }
        hql+=orderby;
        int total = messageDao.getTotalByNamedParam(hql,params);
        int start = request.getStart();
        int limit = request.getLimit();

        List list = messageDao.findByPageAndNamedParams(hql,start,limit,params);

        return new ExtDirectStoreResult(total,list);
    }
    /**
     * Adds whole days as fixed 86,400,000 ms steps. The product is computed in int before being
     * widened to long, so it is exact only while day is at most 24; callers here pass 1.
     */
    private Date addDate(Date date,Integer day){
        long time = date.getTime();
        long time1 = day * 24 * 60 * 60 * 1000;
        time+=time1;
        return new Date(time);
    }

    // the sort property is put into the query text, so only plain property paths are accepted
    private String sortProperty(SortInfo sortInfo){
        String property = sortInfo.getProperty();
        // The value must start with a letter or underscore, followed only by letters, digits,
        // underscores or dots. For example, "createtime" and "fromuserObj.name" pass, but
        // "createtime desc" throws. A null property skips the check and is returned as is.
        if (property != null && !property.matches("[A-Za-z_][A-Za-z0-9_.]*")) {
            throw new IllegalArgumentException("Invalid sort property");
        }
        return property;
    }


    /**
     * Outbox counterpart of messageList: it filters on fromuser, shows the recipient's name, and
     * uses the same sorting and paging steps.
     */
    public ExtDirectStoreResult messagesentList(ExtDirectStoreReadRequest request) {
        String hql = "select new map(m.id as id,m.touserObj.name as tousername,m.message as message,m.createtime as createtime) from com.ralnozo.oa.im.model.Messagesent as m where m.fromuser=?";
        String orderby=" order by m.createtime desc";
        List sorters = request.getSorters();
        if (sorters != null && !sorters.isEmpty()) {
            orderby = " order by ";
            for (int i = 0; i < sorters.size(); i++) {
                SortInfo sortInfo = (SortInfo) sorters.get(i);
                orderby = orderby + sortProperty(sortInfo) + " " + sortInfo.getDirection().getName();
                if (i != sorters.size() - 1) orderby = orderby + ",";
            }
        }
        hql+=orderby;
        User user = SysContext.getUser();
        Long userid = user.getId();

        int total = messagesentDao.getTotal(hql,userid);
        int start = request.getStart();
        int limit = request.getLimit();

        List list = messagesentDao.findByPage(hql,start,limit,userid);

        return new ExtDirectStoreResult(total,list);
    }
    /**
     * Outbox counterpart of findMessageList: here the name filter matches the recipient's name,
     * and the date and text filters work the same way.
     */
    public ExtDirectStoreResult findMessagesentList(ExtDirectStoreReadRequest request) throws ParseException {
        Map ep = request.getParams();
        String name = (String)ep.get("name");
        String date1 = (String)ep.get("date1");
        String date2 = (String)ep.get("date2");
        String text = (String)ep.get("text");
        String hql = "select new map(m.id as id,m.touserObj.name as tousername,m.message as message,m.createtime as createtime) from com.ralnozo.oa.im.model.Messagesent as m where m.fromuser=:userid";
        Map params = new HashMap();
        User user = SysContext.getUser();
        Long userid = user.getId();
        params.put("userid",userid);
        if (name!=null && name.length()!=0) {
            hql += " and m.touserObj.name like :name";
            params.put("name", "%" + name + "%");
        }
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        if (date1!=null && date1.length()!=0) {
            Date d1 = format.parse(date1);
            hql += " and m.createtime >= :d1";
            params.put("d1", d1);
        }
        if (date2!=null && date2.length()!=0) {
            Date d20 = format.parse(date2);
            Date d2 = addDate(d20,1);
            hql += " and m.createtime < :d2";
            params.put("d2", d2);
        }
        if (text!=null && text.length()!=0) {
            hql += " and m.message like :text";
            params.put("text", "%" + text + "%");
        }
        String orderby=" order by m.createtime desc";
        List sorters = request.getSorters();
        if (sorters != null && !sorters.isEmpty()) {
            orderby = " order by ";
            for (int i = 0; i < sorters.size(); i++) {
                SortInfo sortInfo = (SortInfo) sorters.get(i);
                orderby = orderby + sortProperty(sortInfo) + " " + sortInfo.getDirection().getName();
                if (i != sorters.size() - 1) orderby = orderby + ",";
            }
        }
        hql+=orderby;
        int total = messagesentDao.getTotalByNamedParam(hql,params);
        int start = request.getStart();
        int limit = request.getLimit();

        List list = messagesentDao.findByPageAndNamedParams(hql,start,limit,params);

        return new ExtDirectStoreResult(total,list);
    }

    /**
     * Returns a single inbox row only after verifyUserid confirms the current user is its
     * recipient; the sender's id is returned as a string and the time to the minute.
     */
    public Map openMessage(String id){
        Map result=new HashMap();
        Message m = messageDao.get(id);
        verifyUserid(m.getTouser());
        Map msg = new HashMap();
        msg.put("userName",m.getFromuserObj().getName());
        String useridStr = String.valueOf(m.getFromuser());
        msg.put("userId",useridStr);
        msg.put("text",m.getMessage());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String time = dateFormat.format(m.getCreatetime());
        msg.put("time",time);
        result.put("msg",msg);
        return result;
    }
    /**
     * Checks that the current user is the sender, then returns the recipient's name and id with
     * the text and minute-precision time.
     */
    public Map openMessagesent(String id){
        Map result=new HashMap();
        Messagesent m = messagesentDao.get(id);
        verifyUserid(m.getFromuser());
        Map msg = new HashMap();
        msg.put("userName",m.getTouserObj().getName());
        String useridStr = String.valueOf(m.getTouser());
        msg.put("userId",useridStr);
        msg.put("text",m.getMessage());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String time = dateFormat.format(m.getCreatetime());
        msg.put("time",time);
        result.put("msg",msg);
        return result;
    }

    /**
     * Throws BusinessException "B421" when the current user's id differs from uid; a null uid also
     * fails, because equals returns false.
     */
    private void verifyUserid(Long uid){
        Long userid = SysContext.getUser().getId();
        if (!userid.equals(uid))throw new BusinessException("B421");
    }

    /**
     * Collects today's conversation for the current user: delivered inbox rows (got=1) and outbox
     * rows created since local midnight.
     */
    public List getCurrentMessages(){
        Long userid = SysContext.getUser().getId();

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.set(Calendar.HOUR_OF_DAY,0);
        calendar.set(Calendar.MINUTE,0);
        calendar.set(Calendar.SECOND,0);
        calendar.set(Calendar.MILLISECOND,0);
        // Midnight today in the JVM's default time zone, used as the lower bound for both queries.
        Date time000 = calendar.getTime();

        String hql = "select new map(m.fromuser as fromId,m.fromuserObj.name as fromName,m.message as message,m.createtime as createtime) from com.ralnozo.oa.im.model.Message as m where m.got=1 and m.touser=? and m.createtime>=?";
        List list = messageDao.find(hql,userid,time000);
        for (int i=0;i<list.size();i++){
            Map item = (Map) list.get(i);
            // The map items are changed in place so that fromId is returned as a string instead of
            // a Long.
            Long id = (Long)item.get("fromId");
            item.put("fromId",String.valueOf(id));
        }

        String hql1 = "select new map(m.touser as toId,m.touserObj.name as toName,m.message as message,m.createtime as createtime) from com.ralnozo.oa.im.model.Messagesent as m where m.fromuser=? and m.createtime>=?";
        List list1 = messagesentDao.find(hql1,userid,time000);
        for (int i=0;i<list1.size();i++){
            Map item = (Map) list1.get(i);
            // Same conversion for outbox rows, so both id fields come back as strings.
            Long id = (Long)item.get("toId");
            item.put("toId",String.valueOf(id));
        }
        // Received entries come first and sent entries follow; the combined list is not sorted by
        // time.
        list.addAll(list1);
        return list;
    }
}
