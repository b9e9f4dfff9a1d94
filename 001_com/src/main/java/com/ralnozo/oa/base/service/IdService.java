/*
 * Issues new numeric ids inside the current company's range, as given by CurrentUserInfo. Document
 * numbers and permission operation numbers come from a per-company counter row in tablekey. Each
 * number is checked against the tempkey or makekey table, and if it is already taken it is
 * recomputed from existing Work or Power rows. Ids for bulletins, registrations, flows, steps,
 * departments, users and folders are derived from the largest id with the company prefix in each
 * table. That value is raised to the last id this process issued for the same table and company,
 * and the result is recorded in handedOut. Those methods are synchronized, so the
 * read-compute-record sequence on handedOut runs for one caller at a time.
 */
package com.ralnozo.oa.base.service;

import com.ralnozo.oa.base.dao.MakekeyDao;
import com.ralnozo.oa.base.dao.PowerDao;
import com.ralnozo.oa.base.dao.TablekeyDao;
import com.ralnozo.oa.base.dao.TempkeyDao;
import com.ralnozo.oa.base.model.Makekey;
import com.ralnozo.oa.base.model.Tablekey;
import com.ralnozo.oa.base.model.TablekeyId;
import com.ralnozo.oa.base.model.Tempkey;
import com.ralnozo.oa.bulletin.dao.BulletinDao;
import com.ralnozo.oa.filecab.dao.FolderDao;
import com.ralnozo.oa.flow.dao.FlowDao;
import com.ralnozo.oa.flow.dao.StepDao;
import com.ralnozo.oa.organiz.dao.DeptDao;
import com.ralnozo.oa.organiz.dao.UserDao;
import com.ralnozo.oa.registration.dao.RegistrationDao;
import com.ralnozo.oa.work.dao.WorkDao;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * 描述:生成和获取id编号
 * 
 */
@Component
@Transactional
public class IdService {
    /** CurrentUserInfo */
    @Autowired
    private CurrentUserInfo currentUserInfo;
    /** TablekeyDao */
    @Autowired
    private TablekeyDao tablekeyDao;
    /** TempkeyDao */
    @Autowired
    private TempkeyDao tempkeyDao;
    /** MakekeyDao */
    @Autowired
    private MakekeyDao makekeyDao;
    /** FlowDao */
    @Autowired
    private FlowDao flowDao;


    /** WorkDao */
    @Autowired
    private WorkDao workDao;
    /** PowerDao */
    @Autowired
    private PowerDao powerDao;


    /** 公告Dao */
    @Autowired
    private BulletinDao bulletinDao;
    /** 登记Dao */
    @Autowired
    private RegistrationDao registrationDao;

    /** StepDao */
    @Autowired
    private StepDao stepDao;

    /** deptDao */
    @Autowired
    private DeptDao deptDao;

    /** userDao */
    @Autowired
    private UserDao userDao;
    /** FolderDao*/
    @Autowired
    private FolderDao folderDao;

    /** 本进程按表和企业已发出的最大id，只在同步方法中读写 */
    private final Map<String, Long> handedOut = new HashMap<String, Long>();


    /**
     * 获取文号
     */
    public Long getDocId() {
        String type = "docid";
        // getCurrentid increments and locks the company's docid counter; the number is then looked
        // up in tempkey.
        Long docid = getCurrentid(type);

        // 取号时核对该文号是否已经使用，如果已经使用，需要重新计算文号
        if (tempkeyDao.get(docid) == null) {
            // An unused number is recorded in tempkey, which marks it as taken, so a later call
            // that lands on the same value goes to the recount branch.
            Tempkey tempkey = new Tempkey(docid);
            tempkeyDao.save(tempkey);
        } else {
            // 重新计算文号
            System.out.print("重新计算docid");
            // docidRecount moves the counter 1000 past the largest existing Work id and returns
            // that value.
            docid = docidRecount();
        }
        return docid;
    }

    /**
     * 权限操作号
     */
    public Long getPowerOperateid() {
        String type = "power";
        // Power numbers count downward, so this is one below the last issued value, e.g.
        // -1234567000000000002 after -1234567000000000001.
        Long power = getCurrentid(type);

        // 取号时核对该操作号是否已经使用，如果已经使用，需要重新计算操作号
        if (makekeyDao.get(power) == null) {
            // Recording the number in makekey lets a later call detect it as used.
            Makekey makekey = new Makekey(power);
            makekeyDao.save(makekey);
        } else {
            // 重新计算操作号
            System.out.print("重新计算power");
            // powerRecount jumps to one below the lowest operateid stored in Power for this
            // company.
            power = powerRecount();
        }
        return power;
    }
    /**
     * 获取公告id
     */
    public synchronized Long getBulletinid() {
        String corp = currentUserInfo.getCurrentCorp();
        Long corpLong = currentUserInfo.getCurrentCorpLong();
        // The like pattern matches ids whose decimal form starts with the seven-digit company
        // code, so the max covers only this company.
        String str = corp+ "%";

        final String hql = "select max(bu.id) from com.ralnozo.oa.bulletin.model.Bulletin bu where cast(bu.id as string) like (?)";
        // withHandedOut replaces the database max with the last id this process issued when that
        // one is higher, so two calls made before either caller commits still get distinct ids.
        List<Long> list = withHandedOut("bulletin", bulletinDao.find(hql, str));
        // With no rows yet, the first id is the company base plus one, e.g. 1234567000000000001;
        // otherwise it is max + 1.
        Long currentid = corpLong + 1;
        if (!list.isEmpty() && list.get(0) != null) {
            currentid = list.get(0) +1;
        }
        // handOut stores the id under "bulletin" plus the company code for the next call.
        return handOut("bulletin", currentid);
    }
    /**
     * 获取登记id
     */
    public synchronized Long getRegistrationid() {
        String corp = currentUserInfo.getCurrentCorp();
        Long corpLong = currentUserInfo.getCurrentCorpLong();
        String str = corp+ "%";

        final String hql = "select max(re.id) from com.ralnozo.oa.registration.model.Registration re where cast(re.id as string) like (?)";
        // Same prefix max-plus-one scheme as getBulletinid, tracked under the key "registration".
        List<Long> list = withHandedOut("registration", registrationDao.find(hql, str));
        Long currentid = corpLong + 1;
        if (!list.isEmpty() && list.get(0) != null) {
            currentid = list.get(0) +1;
        }
        return handOut("registration", currentid);
    }
    /**
     * 获取流程id
     */
    public synchronized Long getFlowid() {
        String corp = currentUserInfo.getCurrentCorp();
        Long corpLong = currentUserInfo.getCurrentCorpLong();
        String str = corp+ "%";

        final String hql = "select max(f.id) from com.ralnozo.oa.flow.model.Flow f where  cast(f.id as string) like (?)";
        // Flow ids follow the same scheme, and so do Step ids below, each under its own handedOut
        // key.
        List<Long> list = withHandedOut("flow", flowDao.find(hql,  str));
        Long currentid = corpLong + 1;
        if (!list.isEmpty() && list.get(0) != null) {
            currentid = list.get(0) +1;
        }
        return handOut("flow", currentid);
    }

    /**
     * 获取流程环节id
     */
    public synchronized Long getStepid() {
        String corp = currentUserInfo.getCurrentCorp();
        Long corpLong = currentUserInfo.getCurrentCorpLong();
        String str = corp+ "%";

        final String hql = "select max(s.id) from com.ralnozo.oa.flow.model.Step s where  cast(s.id as string) like (?)";
        List<Long> list = withHandedOut("step", stepDao.find(hql,  str));
        Long currentid = corpLong + 1;
        if (!list.isEmpty() && list.get(0) != null) {
            currentid = list.get(0) +1;
        }
        return handOut("step", currentid);
    }

    /**
     * 获取部门id
     */
    public synchronized Long getDeptid() {
        String corp = currentUserInfo.getCurrentCorp();
        Long corpLong = currentUserInfo.getCurrentCorpLong();
        String str = corp+ "%";

        final String hql = "select max(d.id) from com.ralnozo.oa.organiz.model.Dept d where  cast(d.id as string) like (?)";
        List<Long> list = withHandedOut("dept", deptDao.find(hql,  str));
        // Departments step by 1000000, which leaves the low six digits of a department id free for
        // user numbers: the first department is 1234567000001000000.
        Long currentid = corpLong + 1000000;
        if (!list.isEmpty() && list.get(0) != null) {
            currentid = list.get(0) +1000000;
        }
        //取部门编号前13位（13位+6个0）
        String idStr0 = String.valueOf(currentid);
        // Keeping 13 digits and zeroing the last six rounds down any low digits, e.g.
        // 1234567000002000123 becomes 1234567000002000000. This relies on the 19-digit length that
        // the company base gives.
        String idStr = idStr0.substring(0, 13) +"000000";
        currentid = Long.valueOf(idStr);
        return handOut("dept", currentid);
    }

    /**
     * 获取人员id
     */
    public synchronized Long getUserid() {
        String corp = currentUserInfo.getCurrentCorp();
        Long corpLong = currentUserInfo.getCurrentCorpLong();
        String str = corp+ "%";

        final String hql = "select max(u.id) from com.ralnozo.oa.organiz.model.User u where  cast(u.id as string) like (?)";
        List<Long> list = withHandedOut("user", userDao.find(hql,  str));
        // There is no +1 here, unlike the other tables; the increment happens below, so the prefix
        // can be taken from the unincremented max.
        Long currentid = corpLong;
        if (!list.isEmpty() && list.get(0) != null) {
            currentid = list.get(0);
        }
        //取人员编号前13位加上后6位的最高值(+1)
        String idStr0 = String.valueOf(currentid);
        currentid = currentid + 1;
        String idStr1 = String.valueOf(currentid);
        // The new id keeps the 13-digit prefix of the current highest user id and takes its low
        // six digits from that id plus one. E.g. max 1234567000001000005 gives
        // 1234567000001000006; with no users, 1234567000000000000 gives 1234567000000000001.
        String idStr = idStr0.substring(0, 13) + idStr1.substring(13);
        currentid = Long.valueOf(idStr);
        return handOut("user", currentid);
    }
    /**
     * 获取文件柜id
     */
    public synchronized Long getFolderid() {
        String corp = currentUserInfo.getCurrentCorp();
        Long corpLong = currentUserInfo.getCurrentCorpLong();
        // For company 1234567 the first folder id is 1234567100000000001, which is 100000000001
        // above the base; later folders take max + 1.
        Long currentid = corpLong+100000000001L;
        String str = corp+ "%";

        final String hql = "select max(f.id) from com.ralnozo.oa.filecab.model.Folder f where  cast(f.id as string) like (?)";
        List<Long> list = withHandedOut("folder", folderDao.find(hql,  str));
        if (!list.isEmpty() && list.get(0) != null) {
            currentid = list.get(0) +1;
        }
        return handOut("folder", currentid);
    }


    /**
     * max查询的结果与本进程已发出的最大id取较大者：发出的id要到调用者提交后才在表中
     */
    private List<Long> withHandedOut(String table, List<Long> list) {
        // The key is the table name plus the company code, e.g. "dept1234567", so each company has
        // its own high-water mark.
        Long last = handedOut.get(table + currentUserInfo.getCurrentCorp());
        // The remembered id wins when the query found nothing (an empty list or a null max) or a
        // smaller max; otherwise the database result stands, and the caller adds its step to the
        // returned value.
        if (last != null && (list.isEmpty() || list.get(0) == null || list.get(0) < last)) {
            return Collections.singletonList(last);
        }
        return list;
    }

    /**
     * 记下发出的id
     */
    private Long handOut(String table, Long id) {
        // This overwrites the previous entry, so only the latest id per table and company is kept.
        handedOut.put(table + currentUserInfo.getCurrentCorp(), id);
        return id;
    }

    /**
     * 获取当前号码，power类型递减(负数)，其它类型递增
     */
    private Long getCurrentid(String type) {
        // The counter row, keyed by (company base, type), is read as last committed and locked until
        // the caller's transaction ends, so a concurrent caller waits and then takes the next number.
        // getDocId and getPowerOperateid are therefore not synchronized: waiting here on this object's
        // lock would hold up a caller that holds the row and asks for another id (e.g. a new folder).
        Long corpLong = currentUserInfo.getCurrentCorpLong();

        // 取出tablekey表当前号码
        final String hql = "from com.ralnozo.oa.base.model.Tablekey t where t.id.id=? and t.id.sysname=?";
        // The (company base, type) pair is the row's key, so at most the first element is used.
        List<Tablekey> list = tablekeyDao.find(hql, corpLong, type);
        if (list.size() > 0) {
            tablekeyDao.lockForUpdate(list.get(0));
        }
        // Default for a missing row: the company base plus one, e.g. 1234567000000000001.
        Long currentid = corpLong + 1;
        // power的处理是-1
        if (type.equals("power")) {
            // 如果存在，返回当前值－1
            if (list.size() > 0) {
                Tablekey tk = list.get(0);
                currentid = tk.getCurrentid() - 1;
                tk.setCurrentid(currentid);
                tablekeyDao.update(tk);
            } else { // 如果不存在，向tablekey表中新建一行，返回-(企业编号+1)
                // The first power number for a company is the negated default, e.g.
                // -1234567000000000001; each later call subtracts one.
                currentid = currentid * -1;
                TablekeyId tkid = new TablekeyId(corpLong, type);
                Tablekey tk = new Tablekey(tkid, currentid);
                tablekeyDao.save(tk);
            }
        } else { // docid等其它类型的处理是+1
            // 如果存在，返回当前值＋1
            if (list.size() > 0) {
                Tablekey tk = list.get(0);
                // The counter is written back here, so the next caller reads the incremented value
                // once this transaction ends.
                currentid = tk.getCurrentid() + 1;
                tk.setCurrentid(currentid);
                tablekeyDao.update(tk);
            } else { // 如果不存在，向tablekey表中新建一行，返回企业编号+1
                TablekeyId tkid = new TablekeyId(corpLong, type);
                Tablekey tk = new Tablekey(tkid, currentid);
                tablekeyDao.save(tk);
            }
        }

        // 返回当前号码
        return currentid;
    }

    /**
     * docid的纠错机制，重新计算docid,并更新到tablekey表中
     */
    private Long docidRecount() {
        String corp = currentUserInfo.getCurrentCorp();
        String str = corp+ "%";

        // 取出已经存在的最大文号
        final String hql = "select max(w.id) from com.ralnozo.oa.work.model.Work w where cast(w.id as string) like (?)";
        // Finds the largest Work id with the company prefix; document numbers are measured against
        // Work ids here.
        List<Long> list = workDao.find(hql, str);

        Long corpLong = currentUserInfo.getCurrentCorpLong();
        Long currentid = corpLong + 1;
        // 如果不为空，以查出的文号＋1000
        if (!list.isEmpty() && list.get(0) != null) {
            // Jumps 1000 past the largest Work id, e.g. 1234567000000000500 gives
            // 1234567000000001500.
            currentid = list.get(0) + 1000;
        }

        // 更新tablekey表中的docid
        String type = "docid";
        TablekeyId tkid = new TablekeyId(corpLong, type);
        // The row is present because getDocId calls getCurrentid first, which loads or saves it in
        // the same transaction.
        Tablekey tk = tablekeyDao.get(tkid);
        tk.setCurrentid(currentid);
        tablekeyDao.update(tk);
        return currentid;
    }

    /**
     * power的纠错机制，重新计算power,并更新到tablekey表中
     */
    private Long powerRecount() {
        String corp = currentUserInfo.getCurrentCorp();
        // Operation numbers are negative, so the pattern starts with a minus sign, e.g.
        // "-1234567%".
        String str = "-" + corp+ "%";
        // 从power表中取出最小的操作号，用于生成新的操作号
        final String hql = "select min(p.operateid) from com.ralnozo.oa.base.model.Power p where cast(p.operateid as string) like (?)";
        List<Long> list = powerDao.find(hql, str);

        Long corpLong = currentUserInfo.getCurrentCorpLong();
        Long currentid = corpLong + 1;
        currentid = currentid * -1;
        // 如果不为空，返回最小的操作号再－1
        if (!list.isEmpty() && list.get(0) != null) {
            // The min is the most negative value, so subtracting one goes past every stored
            // operation number, e.g. -1234567000000000040 gives -1234567000000000041.
            currentid = list.get(0) - 1;
        }

        // 更新tablekey表中的power
        String type = "power";
        TablekeyId tkid = new TablekeyId(corpLong, type);
        // As in docidRecount, getPowerOperateid has already loaded or saved this row through
        // getCurrentid.
        Tablekey tk = tablekeyDao.get(tkid);
        tk.setCurrentid(currentid);
        tablekeyDao.update(tk);

        return currentid;
    }


    public CurrentUserInfo getCurrentUserInfo() {
        return currentUserInfo;
    }


    public void setCurrentUserInfo(CurrentUserInfo currentUserInfo) {
        this.currentUserInfo = currentUserInfo;
    }

    public FlowDao getFlowDao() {
        return flowDao;
    }

    public void setFlowDao(FlowDao flowDao) {
        this.flowDao = flowDao;
    }

}
