/*
 * Runs periodic housekeeping through Spring's scheduler. Each night it purges old mail, chat,
 * delegation and push records plus temporary upload files. It also runs a five-minute WebSocket
 * liveness sweep, and delegates a fifteen-minute monitoring call and a ten-minute flow query to
 * other services. Age limits are measured back from the current time, and each purge loads
 * matching rows with an HQL query and then deletes them one by one by id. IOExceptions in
 * temp-file cleanup and in removing a single trash mail are swallowed, so the remaining work still
 * runs.
 */
package com.ralnozo.oa.base.service;

import com.ralnozo.oa.base.config.DirConfig;
import com.ralnozo.oa.flow.dao.ConsignDao;
import com.ralnozo.oa.flow.model.Consign;
import com.ralnozo.oa.goods.service.GoodsService;
import com.ralnozo.oa.im.dao.MessageDao;
import com.ralnozo.oa.im.dao.MessagesentDao;
import com.ralnozo.oa.im.model.Message;
import com.ralnozo.oa.im.model.Messagesent;
import com.ralnozo.oa.im.websocket.MySocketHandler;
import com.ralnozo.oa.mail.dao.AttachDao;
import com.ralnozo.oa.mail.dao.MailuidDao;
import com.ralnozo.oa.mail.dao.TrashDao;
import com.ralnozo.oa.mail.model.Attach;
import com.ralnozo.oa.mail.model.Mailuid;
import com.ralnozo.oa.mail.model.Trash;
import com.ralnozo.oa.webService.dao.WorkInDao;
import com.ralnozo.oa.webService.dao.WorkInMyDao;
import com.ralnozo.oa.webService.model.WorkIn;
import com.ralnozo.oa.webService.model.WorkInMy;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.socket.WebSocketSession;

/**
 * 描述:定时任务
 *
 */
@Transactional
@Component
public class MySchedule {
    /** mailuidDao */
    @Autowired
    private MailuidDao mailuidDao;
    /** trashDao */
    @Autowired
    private TrashDao trashDao;
    /** messageDao */
    @Autowired
    private MessageDao messageDao;
    /** messagesentDao */
    @Autowired
    private MessagesentDao messagesentDao;
    /** consignDao */
    @Autowired
    private ConsignDao consignDao;

    /** mySocketHandler */
    @Autowired
    private MySocketHandler mySocketHandler;
    /** AttachDao */
    @Autowired
    private AttachDao attachDao;
    /** WorkInDao */
    @Autowired
    private WorkInDao workInDao;
    /** WorkInMyDao */
    @Autowired
    private WorkInMyDao workInMyDao;
    /** 商品服务 */
    @Autowired
    private GoodsService goodsService;

    /**
     * 系统清理任务-每天夜里2点定时 */
    @Scheduled(cron = "0 0 2 * * ?")
    public void cleanSystem() {
        System.out.println("执行系统清理");
        // The steps run one after another in this call; an unchecked exception in one stops those
        // after it.
        deleteMailuid();// 邮件过滤表
        deleteMailTrash();// 邮件废件箱
        deleteImMessage();// 公共会话消息
        deleteImMessagesent();// 私有会话消息
        deleteConsign();// 已到期委托

        // The three temp sweeps remove only the files inside each first-level subdirectory.
        deleteTempAttach();
        deleteTempWord();
        deleteTempImage();

        deleteWorkIn();
        deleteWorkInMy();
    }

    /**
     * 检验websocket链接，正常在线方能保持
     * @throws IOException */
    @Scheduled(cron = "0 0/5 * * * ?")
    public void checkWebsocketHeart() throws IOException {
        System.out.println("check client websocket");
        // The sessions are copied while holding the map's monitor, so other threads that lock the
        // same map cannot change it mid-iteration; the closing happens afterwards, outside that
        // lock.
        Map<Long, WebSocketSession> users = mySocketHandler.getUsers();
        List<WebSocketSession> list = new ArrayList<WebSocketSession>();
        synchronized (users) {
            for (WebSocketSession session : users.values()) {
                list.add(session);
            }
        }

        for (int i = 0; i < list.size(); i++) {
            WebSocketSession session = list.get(i);
            // A session survives only if its "ping" attribute was set since the last sweep; the
            // flag is cleared here, so it must be set again before the next sweep five minutes
            // later.
            if (session.getAttributes().containsKey("ping")) {
                session.getAttributes().remove("ping");
            } else {
                // If close throws IOException, the exception leaves the method and the remaining
                // sessions are not checked in this run.
                session.close();
            }
        }
    }
    /** 删除系统邮件配件临时目录文件 */
    private void deleteTempAttach() {
        try {
            // If DirConfig throws IOException while resolving the directory, it is caught and this
            // sweep is skipped.
            File dir = DirConfig.getTopAttachTempDir();
            // The top directory must exist, since File.listFiles returns null for a path that is
            // not a directory.
            File[] subDirs = dir.listFiles();
            for (int i = 0; i < subDirs.length; i++) {
                File subDir = subDirs[i];
                if (subDir.isDirectory()) {
                    File[] files = subDir.listFiles();
                    for (int j = 0; j < files.length; j++) {
                        // Only direct children are deleted; File.delete leaves non-empty nested
                        // directories in place, and files directly in the top directory are not
                        // touched.
                        files[j].delete();
                    }
                }
            }
        } catch (IOException e) {
        }
    }

    /** 删除系统word临时目录文件 */
    private void deleteTempWord() {
        try {
            // Same sweep as deleteTempAttach, over the word temp directory.
            File dir = DirConfig.getTopWordTempDir();
            File[] subDirs = dir.listFiles();
            for (int i = 0; i < subDirs.length; i++) {
                File subDir = subDirs[i];
                if (subDir.isDirectory()) {
                    File[] files = subDir.listFiles();
                    for (int j = 0; j < files.length; j++) {
                        files[j].delete();
                    }
                }
            }
        } catch (IOException e) {
        }
    }

    /** 删除系统image临时目录文件 */
    private void deleteTempImage() {
        try {
            // Same sweep again, over the image temp directory.
            File dir = DirConfig.getTopImageTempDir();
            File[] subDirs = dir.listFiles();
            for (int i = 0; i < subDirs.length; i++) {
                File subDir = subDirs[i];
                if (subDir.isDirectory()) {
                    File[] files = subDir.listFiles();
                    for (int j = 0; j < files.length; j++) {
                        files[j].delete();
                    }
                }
            }
        } catch (IOException e) {
        }
    }

    /** 删除100天前的邮件uid记录 */
    private void deleteMailuid() {
        int days = 100;

        // 规定的时间
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // The cutoff is 100 days before now; rows dated on or before it are removed.
        calendar.add(Calendar.DATE, -1 * days);
        Date date = calendar.getTime();

        String hql;
        List<Mailuid> list;
        hql = "from com.ralnozo.oa.mail.model.Mailuid as muid where muid.date <= ?";
        list = mailuidDao.find(hql, date);

        for (int i = 0; i < list.size(); i++) {
            Mailuid muid = list.get(i);
            mailuidDao.delete(muid.getId());
        }
    }

    /** 邮件废件箱内3个月的 */
    private void deleteMailTrash() {
        int days = 90;

        // 规定的时间
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.add(Calendar.DATE, -1 * days);
        Date date = calendar.getTime();

        String hql;
        List<Trash> list;
        hql = "from com.ralnozo.oa.mail.model.Trash as trash where trash.deletetime <= ?";
        // Trash entries whose deletetime is 90 or more days old.
        list = trashDao.find(hql, date);

        for (int i = 0; i < list.size(); i++) {
            Trash trash = list.get(i);
            try {
                // An IOException for one mail is dropped, so the rest of the list is still
                // processed.
                deleteTrashOne(trash);
            } catch (IOException e) {
            }
        }
    }

    /** 删除废件箱的一个邮件 */
    private void deleteTrashOne(Trash trash) throws IOException {
        Long userid = trash.getUserid();
        // The first seven digits of the owner's id select the company's mail directories; it is
        // the same code CurrentUserInfo derives.
        String accountId = String.valueOf(userid).substring(0, 7);

        // 附件、图片路径
        File attachDir = DirConfig.getMailAttachDir(accountId);
        File imgDir = DirConfig.getImageDir(accountId);
        String mid = trash.getId();

        // 取出这封信的所有附件
        String hql = "from com.ralnozo.oa.mail.model.Attach att where att.mailid like ?";
        // mailid holds a comma-separated list of mail ids, so the like match also finds
        // attachments shared with other mails.
        List<Attach> attachList = attachDao.find(hql, "%" + mid + "%");

        if (attachList.size() != 0) {
            for (int i = 0; i < attachList.size(); i++) {
                Attach att = attachList.get(i);
                String ids = att.getMailid();
                // An exact match means this mail is the attachment's only owner.
                if (ids.equals(mid)) {
                    // 如果附件只属于这一封信，根据附件type确定图片或附件目录，删除文件及附件记录
                    File dir;
                    // Type null or 0 marks a regular attachment; any other value puts the file in
                    // the image directory.
                    if (att.getType() == null || att.getType().equals(0)) {
                        dir = attachDir;
                    } else {
                        dir = imgDir;
                    }
                    // 删除文件
                    File file = new File(dir, att.getRandomname());
                    if (file.exists()) {
                        file.delete();
                    }
                    attachDao.delete(att.getId());
                } else {
                    // Removes this id and one comma from the list: "a,b,c" without "a" becomes
                    // "b,c", and without "b" (index 2) becomes "a" + ",c" = "a,c".
                    int index = ids.indexOf(mid);
                    if (index == 0) {
                        // 如果是在第一个，去除第一个和逗号
                        ids = ids.substring(mid.length() + 1);
                    } else if (index != -1) {
                        // 如果既不是第一个，也不是无，则去除逗号和邮件ID
                        ids = ids.substring(0, index - 1) + ids.substring(index + mid.length());
                    }
                    // 更新字段
                    att.setMailid(ids);
                    // The record is updated even when indexOf finds nothing and ids is unchanged.
                    attachDao.update(att);
                }
            }
        }
        // 删除废件箱记录
        trashDao.delete(mid);
    }

    /** 删除公共会话消息 */
    private void deleteImMessage() {
        int days = 90;

        // 规定的时间
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.add(Calendar.DATE, -1 * days);
        Date date = calendar.getTime();

        String hql;
        List<Message> list;
        hql = "from com.ralnozo.oa.im.model.Message as m where m.createtime <= ?";
        list = messageDao.find(hql, date);

        for (int i = 0; i < list.size(); i++) {
            Message msg = list.get(i);
            messageDao.delete(msg.getId());
        }

    }

    /** 删除私有会话消息 */
    private void deleteImMessagesent() {
        // getDate(-90) gives the same 90-day cutoff as the inline Calendar code in the methods
        // above.
        Date date = getDate(-90);

        String hql;
        List<Messagesent> list;
        hql = "from com.ralnozo.oa.im.model.Messagesent as m where m.createtime <= ?";
        list = messagesentDao.find(hql, date);

        for (int i = 0; i < list.size(); i++) {
            Messagesent msg = list.get(i);
            messagesentDao.delete(msg.getId());
        }

    }

    /** 删除3个月前的到期委托 */
    private void deleteConsign() {
        Date date = getDate(-90);

        String hql;
        List<Consign> list;
        hql = "from com.ralnozo.oa.flow.model.Consign as c where c.endDate <= ?";
        // Delegations whose end date is at least 90 days past.
        list = consignDao.find(hql, date);

        for (int i = 0; i < list.size(); i++) {
            Consign co = list.get(i);
            consignDao.delete(co.getId());
        }

    }

    /** 删除工作流推送信息 */
    private void deleteWorkIn() {
        // Two passes: first records that ended over 30 days ago, then any record created over 90
        // days ago, whether or not it has ended.
        Date date = getDate(-30);
        String hql;
        List<WorkIn> list;
        hql = "from com.ralnozo.oa.webService.model.WorkIn as wi where wi.endTime <= ?";
        list = workInDao.find(hql, date);
        for (int i = 0; i < list.size(); i++) {
            WorkIn wi = list.get(i);
            workInDao.delete(wi.getId());
        }

        Date date1 = getDate(-90);
        String hql1 = "from com.ralnozo.oa.webService.model.WorkIn as wi where wi.createTime <= ?";
        List<WorkIn> list1 = workInDao.find(hql1, date1);
        for (int i = 0; i < list1.size(); i++) {
            WorkIn wi = list1.get(i);
            workInDao.delete(wi.getId());
        }
    }

    /** 删除工作流推送信息(WorkInMy) */
    private void deleteWorkInMy() {
        // Shorter retention than WorkIn: 7 days after the end time, and 90 days after creation.
        Date date = getDate(-7);
        String hql;
        List<WorkInMy> list;
        hql = "from com.ralnozo.oa.webService.model.WorkInMy as wi where wi.endTime <= ?";
        list = workInMyDao.find(hql, date);
        for (int i = 0; i < list.size(); i++) {
            WorkInMy wi = list.get(i);
            workInMyDao.delete(wi.getId());
        }

        Date date1 = getDate(-90);
        String hql1 = "from com.ralnozo.oa.webService.model.WorkInMy as wi where wi.createTime <= ?";
        List<WorkInMy> list1 = workInMyDao.find(hql1, date1);
        for (int i = 0; i < list1.size(); i++) {
            WorkInMy wi = list1.get(i);
            workInMyDao.delete(wi.getId());
        }
    }

    /** 获取相对当前时间days天的时间 */
    private Date getDate(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // Negative days move the date into the past, e.g. -30 gives this moment 30 days ago.
        calendar.add(Calendar.DATE, days);
        Date date = calendar.getTime();
        return date;
    }

    /**
     * 定时监控
     */
    @Scheduled(cron = "0 0/15 * * * ?")
    public void monitoring() {
        mySocketHandler.monitoring();
    }

    /**
     * 定时自动获取流程信息
     */
    @Scheduled(cron = "0 0/10 * * * ?")
    public void queryFlow() {
        goodsService.queryFlow();
    }

}
