/*
 * Provides the current user's mail features: paged and filtered lists of inbox, drafts, outbox,
 * trash, contacts and mail-server accounts; opening, saving, sending, deleting and restoring mail;
 * and attachment upload and download. Every query is limited to the user from SysContext, and
 * single-record methods check ownership before acting. Attachments and inline images are Attach
 * rows whose mailid holds a comma-separated list of mail ids sharing one stored file. Moving,
 * copying or deleting mail rewrites that list, and deleteAttachOrImg removes the file only when
 * the last id goes. sendMailSave stores an Outbox row and returns its id, which sendInterMail
 * turns into Inbox rows for internal recipients.
 */
package com.ralnozo.oa.mail.service;

import ch.ralscha.extdirectspring.bean.ExtDirectFormPostResult;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreReadRequest;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreResult;
import ch.ralscha.extdirectspring.bean.SortInfo;

import com.ralnozo.oa.base.config.DirConfig;
import com.ralnozo.oa.base.exception.BusinessException;
import com.ralnozo.oa.base.util.AttachUtil;
import com.ralnozo.oa.base.util.ImageUtil;
import com.ralnozo.oa.base.util.SysContext;
import com.ralnozo.oa.im.service.ImService;
import com.ralnozo.oa.mail.dao.AttachDao;
import com.ralnozo.oa.mail.dao.ContactDao;
import com.ralnozo.oa.mail.dao.DraftDao;
import com.ralnozo.oa.mail.dao.InboxDao;
import com.ralnozo.oa.mail.dao.OutboxDao;
import com.ralnozo.oa.mail.dao.ServerDao;
import com.ralnozo.oa.mail.dao.TrashDao;
import com.ralnozo.oa.mail.model.Attach;
import com.ralnozo.oa.mail.model.Contact;
import com.ralnozo.oa.mail.model.Draft;
import com.ralnozo.oa.mail.model.Inbox;
import com.ralnozo.oa.mail.model.Outbox;
import com.ralnozo.oa.mail.model.Server;
import com.ralnozo.oa.mail.model.Trash;
import com.ralnozo.oa.organiz.dao.DeptuserDao;
import com.ralnozo.oa.organiz.dao.UserDao;
import com.ralnozo.oa.organiz.model.Deptuser;
import com.ralnozo.oa.organiz.model.User;
import com.ralnozo.oa.organiz.service.OrganizService;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * Spring bean whose public methods each run in one transaction. BusinessException is thrown from
 * methods without a throws clause, so it is unchecked, and when the ownership checks throw it,
 * writes already made in that call are rolled back.
 */
@Component
@Transactional
public class MailService {
    /**
     * DAOs for each mail table and for organization data, injected by Spring; none of these fields
     * are reassigned after injection.
     */
    @Autowired
	private InboxDao inboxDao;
    @Autowired
    private DraftDao draftDao;
    @Autowired
	private OutboxDao outboxDao;
    @Autowired
	private TrashDao trashDao;
    @Autowired
	private ServerDao serverDao;
    @Autowired
	private AttachDao attachDao;
    @Autowired
	private ContactDao contactDao;
    @Autowired
	private DeptuserDao deptuserDao;
    @Autowired
	private OrganizService organizService;
    @Autowired
	private UserDao userDao;
    @Autowired
	private ImService imService;
    
    //排序字段直接拼入hql，只允许字段名格式
    private String checkSortProperty(String property){
    	// Sort properties from the client are concatenated straight into the HQL, so only
    	// identifier-like text passes. It must start with a letter or underscore, followed by
    	// letters, digits, underscores or dots. "mtime" or "box.subject" pass, while "mtime desc",
    	// an empty string or null throw B402.
    	if(property==null||!property.matches("[A-Za-z_][A-Za-z0-9_.]*")){
    		throw new BusinessException("B402");
    	}
    	return property;
    }
    
    /**
     * Lists one page of the current user's inbox as maps of summary columns, with the mail body
     * left out. The same HQL, with the user id bound to the single positional parameter, yields
     * both the total row count and the page rows.
     */
    public ExtDirectStoreResult inboxList(final ExtDirectStoreReadRequest request){
    	String hql="select new map(box.id as id,box.subject as subject,box.fromtext as fromtext,"
    			+ "box.mtime as mtime,box.msize as msize,box.important as important,box.status as status,"
    			+ "box.hasattach as hasattach,box.isouter as isouter,"
    			+ "box.folderconfigid as folderconfigid) from com.ralnozo.oa.mail.model.Inbox "
    			+ "as box where box.userid=?";
    	// Newest first unless the client sends sorters, which replace this order entirely.
    	String orderby=" order by box.mtime desc";
    	List sorters = request.getSorters();
		if(sorters!=null && !sorters.isEmpty()){
			// Each sorter adds "property direction", separated by commas. Sorters on subject and
			// then mtime give " order by subject <dir>,mtime <dir>". The property is used as sent,
			// without the box alias.
			orderby=" order by ";
			for(int i=0;i<sorters.size();i++){
				SortInfo sortInfo=(SortInfo)sorters.get(i);
				orderby+=checkSortProperty(sortInfo.getProperty())+" "+sortInfo.getDirection().getName();
				if(i!=sorters.size()-1){
					orderby+=",";
				}
			}
		}
		hql+=orderby;
    	//下面是进行分页查询
		User user=SysContext.getUser();
    	Long userid=user.getId();
    	// Total and page come from the same query string, so the count matches the filter; start
    	// and limit are the zero-based offset and page size from the Ext store.
    	int total=inboxDao.getTotal(hql, userid);
    	int start=request.getStart();
    	int limit=request.getLimit();
    	List list=inboxDao.findByPage(hql, start, limit, userid);
    	return new ExtDirectStoreResult(total, list);
    }
    
    /**
     * Inbox search. Each non-empty request parameter adds one AND clause with a named parameter,
     * so the filters combine. Text filters are wrapped in % on both sides and match anywhere in
     * subject, sender text or body.
     */
    public ExtDirectStoreResult findInboxList(final ExtDirectStoreReadRequest request) throws ParseException{
    	Map ep=request.getParams();
    	String subject=(String)ep.get("subject");
    	String name=(String)ep.get("name");
    	String date1=(String)ep.get("date1");
    	String date2=(String)ep.get("date2");
    	String text=(String)ep.get("text");
    	String hql="select new map(box.id as id,box.subject as subject,box.fromtext as fromtext,"
    			+ "box.mtime as mtime,box.msize as msize,box.important as important,box.status as status,"
    			+ "box.hasattach as hasattach,box.isouter as isouter,"
    			+ "box.folderconfigid as folderconfigid) from com.ralnozo.oa.mail.model.Inbox "
    			+ "as box where box.userid=:userid";
    	Map params=new HashMap();
    	User user=SysContext.getUser();
    	Long userid=user.getId();
    	params.put("userid", userid);
    	if(subject!=null&&subject.length()!=0){
    		hql+=" and box.subject like :subject";
    		params.put("subject", "%"+subject+"%");
    	}
    	if(name!=null&&name.length()!=0){
    		hql+=" and box.fromtext like :name";
    		params.put("name", "%"+name+"%");
    	}
    	// Dates must be yyyy-MM-dd. A malformed value makes parse throw ParseException, which
    	// leaves this method uncaught.
    	DateFormat format=new SimpleDateFormat("yyyy-MM-dd");
    	if(date1!=null&&date1.length()!=0){
    		// The parsed date is midnight at the start of that day, so >= includes all mail from
    		// date1 on.
    		Date d1=format.parse(date1);
    		hql+=" and box.mtime >= :d1";
    		params.put("d1", d1);
    	}
    	if(date2!=null&&date2.length()!=0){
    		// date2 is moved one day forward and compared with <, so mail from any time on the
    		// date2 day itself is still included.
    		Date d20=format.parse(date2);
    		Date d2=addDate(d20,1);
    		hql+=" and box.mtime < :d2";
    		params.put("d2", d2);
    	}
    	if(text!=null&&text.length()!=0){
    		hql+=" and box.mtext like :text";
    		params.put("text", "%"+text+"%");
    	}
    	String orderby=" order by box.mtime desc";
    	List sorters = request.getSorters();
		if(sorters!=null && !sorters.isEmpty()){
			orderby=" order by ";
			for(int i=0;i<sorters.size();i++){
				SortInfo sortInfo=(SortInfo)sorters.get(i);
				orderby+=checkSortProperty(sortInfo.getProperty())+" "+sortInfo.getDirection().getName();
				if(i!=sorters.size()-1){
					orderby+=",";
				}
			}
		}
		hql+=orderby;
    	//下面是进行分页查询
    	int total=inboxDao.getTotalByNamedParam(hql, params);
    	int start=request.getStart();
    	int limit=request.getLimit();
    	List list=inboxDao.findByPageAndNamedParams(hql, start, limit, params);
    	return new ExtDirectStoreResult(total, list);
    }
    
    /**
     * Adds whole days as milliseconds: day 1 adds 1*24*60*60*1000 = 86,400,000 ms to the epoch
     * time of date.
     */
    private Date addDate(Date date,Integer day){
		long time=date.getTime();
		long time1=day.intValue()*24*60*60*1000;
		time+=time1;
		return new Date(time);
	}
    
    /**
     * Starred inbox list. starInbox sets folderconfigid to "1", and that is the value bound to the
     * second positional parameter here.
     */
    public ExtDirectStoreResult starInboxList(final ExtDirectStoreReadRequest request){
    	String hql="select new map(box.id as id,box.subject as subject,box.fromtext as fromtext,"
    			+ "box.mtime as mtime,box.msize as msize,box.important as important,box.status as status,"
    			+ "box.hasattach as hasattach,box.isouter as isouter,"
    			+ "box.folderconfigid as folderconfigid) from com.ralnozo.oa.mail.model.Inbox "
    			+ "as box where box.userid=? and box.folderconfigid=?";
    	String orderby=" order by box.mtime desc";
    	List sorters = request.getSorters();
		if(sorters!=null && !sorters.isEmpty()){
			orderby=" order by ";
			for(int i=0;i<sorters.size();i++){
				SortInfo sortInfo=(SortInfo)sorters.get(i);
				orderby+=checkSortProperty(sortInfo.getProperty())+" "+sortInfo.getDirection().getName();
				if(i!=sorters.size()-1){
					orderby+=",";
				}
			}
		}
		hql+=orderby;
    	//下面是进行分页查询
		User user=SysContext.getUser();
    	Long userid=user.getId();
    	// Both parameters are bound in order: user id first, then the folder value "1".
    	int total=inboxDao.getTotal(hql, userid,"1");
    	int start=request.getStart();
    	int limit=request.getLimit();
    	List list=inboxDao.findByPage(hql, start, limit, userid,"1");
    	return new ExtDirectStoreResult(total, list);
    }
    
    /**
     * Lists the user's drafts. It selects recipient text (totext) instead of sender text, since
     * drafts have no received-from.
     */
    public ExtDirectStoreResult draftList(final ExtDirectStoreReadRequest request){
    	String hql="select new map(box.id as id,box.subject as subject,box.totext as totext,"
    			+ "box.mtime as mtime,box.msize as msize,box.important as important,box.status as status,"
    			+ "box.hasattach as hasattach,box.isouter as isouter) from com.ralnozo.oa.mail.model.Draft "
    			+ "as box where box.userid=?";
    	String orderby=" order by box.mtime desc";
    	List sorters = request.getSorters();
		if(sorters!=null && !sorters.isEmpty()){
			orderby=" order by ";
			for(int i=0;i<sorters.size();i++){
				SortInfo sortInfo=(SortInfo)sorters.get(i);
				orderby+=checkSortProperty(sortInfo.getProperty())+" "+sortInfo.getDirection().getName();
				if(i!=sorters.size()-1){
					orderby+=",";
				}
			}
		}
		hql+=orderby;
    	//下面是进行分页查询
		User user=SysContext.getUser();
    	Long userid=user.getId();
    	int total=draftDao.getTotal(hql, userid);
    	int start=request.getStart();
    	int limit=request.getLimit();
    	List list=draftDao.findByPage(hql, start, limit, userid);
    	return new ExtDirectStoreResult(total, list);
    }
    
    /**
     * Lists the user's sent mail, with the same column set as drafts.
     */
    public ExtDirectStoreResult outboxList(final ExtDirectStoreReadRequest request){
    	String hql="select new map(box.id as id,box.subject as subject,box.totext as totext,"
    			+ "box.mtime as mtime,box.msize as msize,box.important as important,box.status as status,"
    			+ "box.hasattach as hasattach,box.isouter as isouter) from com.ralnozo.oa.mail.model.Outbox "
    			+ "as box where box.userid=?";
    	String orderby=" order by box.mtime desc";
    	List sorters = request.getSorters();
		if(sorters!=null && !sorters.isEmpty()){
			orderby=" order by ";
			for(int i=0;i<sorters.size();i++){
				SortInfo sortInfo=(SortInfo)sorters.get(i);
				orderby+=checkSortProperty(sortInfo.getProperty())+" "+sortInfo.getDirection().getName();
				if(i!=sorters.size()-1){
					orderby+=",";
				}
			}
		}
		hql+=orderby;
    	//下面是进行分页查询
		User user=SysContext.getUser();
    	Long userid=user.getId();
    	int total=outboxDao.getTotal(hql, userid);
    	int start=request.getStart();
    	int limit=request.getLimit();
    	List list=outboxDao.findByPage(hql, start, limit, userid);
    	return new ExtDirectStoreResult(total, list);
    }
    
    /**
     * Outbox search, built like findInboxList. The name filter matches the to, cc or bcc display
     * text.
     */
    public ExtDirectStoreResult findOutboxList(final ExtDirectStoreReadRequest request) throws ParseException{
    	Map ep=request.getParams();
    	String subject=(String)ep.get("subject");
    	String name=(String)ep.get("name");
    	String date1=(String)ep.get("date1");
    	String date2=(String)ep.get("date2");
    	String text=(String)ep.get("text");
    	String hql="select new map(box.id as id,box.subject as subject,box.totext as totext,"
    			+ "box.mtime as mtime,box.msize as msize,box.important as important,box.status as status,"
    			+ "box.hasattach as hasattach,box.isouter as isouter) from com.ralnozo.oa.mail.model.Outbox "
    			+ "as box where box.userid=:userid";
    	Map params=new HashMap();
    	User user=SysContext.getUser();
    	Long userid=user.getId();
    	params.put("userid", userid);
    	if(subject!=null&&subject.length()!=0){
    		hql+=" and box.subject like :subject";
    		params.put("subject", "%"+subject+"%");
    	}
    	if(name!=null&&name.length()!=0){
    		// The three occurrences get distinct parameter names, each bound to the same %name%
    		// pattern.
    		hql+=" and (box.totext like :name1 or box.cctext like :name2 or box.bcctext like :name3)";
    		params.put("name1", "%"+name+"%");
    		params.put("name2", "%"+name+"%");
    		params.put("name3", "%"+name+"%");
    	}
    	DateFormat format=new SimpleDateFormat("yyyy-MM-dd");
    	if(date1!=null&&date1.length()!=0){
    		Date d1=format.parse(date1);
    		hql+=" and box.mtime >= :d1";
    		params.put("d1", d1);
    	}
    	if(date2!=null&&date2.length()!=0){
    		Date d20=format.parse(date2);
    		Date d2=addDate(d20,1);
    		hql+=" and box.mtime < :d2";
    		params.put("d2", d2);
    	}
    	if(text!=null&&text.length()!=0){
    		hql+=" and box.mtext like :text";
    		params.put("text", "%"+text+"%");
    	}
    	String orderby=" order by box.mtime desc";
    	List sorters = request.getSorters();
		if(sorters!=null && !sorters.isEmpty()){
			orderby=" order by ";
			for(int i=0;i<sorters.size();i++){
				SortInfo sortInfo=(SortInfo)sorters.get(i);
				orderby+=checkSortProperty(sortInfo.getProperty())+" "+sortInfo.getDirection().getName();
				if(i!=sorters.size()-1){
					orderby+=",";
				}
			}
		}
		hql+=orderby;
    	//下面是进行分页查询
    	int total=outboxDao.getTotalByNamedParam(hql, params);
    	int start=request.getStart();
    	int limit=request.getLimit();
    	List list=outboxDao.findByPageAndNamedParams(hql, start, limit, params);
    	return new ExtDirectStoreResult(total, list);
    }
    
    /**
     * Lists the user's trash. Rows come from both inbox and outbox deletions, and each carries the
     * sender text it had before.
     */
    public ExtDirectStoreResult trashList(final ExtDirectStoreReadRequest request){
    	String hql="select new map(box.id as id,box.subject as subject,box.fromtext as fromtext,"
    			+ "box.mtime as mtime,box.msize as msize,box.important as important,box.status as status,"
    			+ "box.hasattach as hasattach,box.isouter as isouter) from com.ralnozo.oa.mail.model.Trash "
    			+ "as box where box.userid=?";
    	String orderby=" order by box.mtime desc";
    	List sorters = request.getSorters();
		if(sorters!=null && !sorters.isEmpty()){
			orderby=" order by ";
			for(int i=0;i<sorters.size();i++){
				SortInfo sortInfo=(SortInfo)sorters.get(i);
				orderby+=checkSortProperty(sortInfo.getProperty())+" "+sortInfo.getDirection().getName();
				if(i!=sorters.size()-1){
					orderby+=",";
				}
			}
		}
		hql+=orderby;
    	//下面是进行分页查询
		User user=SysContext.getUser();
    	Long userid=user.getId();
    	int total=trashDao.getTotal(hql, userid);
    	int start=request.getStart();
    	int limit=request.getLimit();
    	List list=trashDao.findByPage(hql, start, limit, userid);
    	return new ExtDirectStoreResult(total, list);
    }
    
    /**
     * Lists the user's address-book contacts. Contact.userid is stored as a string, so the numeric
     * user id is converted before binding, and the id is cast to string in the result maps.
     */
    public ExtDirectStoreResult contactList(final ExtDirectStoreReadRequest request){
    	String hql="select new map(cast(c.id as string) as id,c.name as name,"
    			+ "c.email as email,c.mobile as mobile,"
    			+ "c.phone as phone,c.type as type) from com.ralnozo.oa.mail.model.Contact "
    			+ "as c where c.userid=?";
    	// Default order is by name descending, unless the client sends sorters.
    	String orderby=" order by c.name desc";
    	List sorters = request.getSorters();
		if(sorters!=null && !sorters.isEmpty()){
			orderby=" order by ";
			for(int i=0;i<sorters.size();i++){
				SortInfo sortInfo=(SortInfo)sorters.get(i);
				orderby+=checkSortProperty(sortInfo.getProperty())+" "+sortInfo.getDirection().getName();
				if(i!=sorters.size()-1){
					orderby+=",";
				}
			}
		}
		hql+=orderby;
    	//下面是进行分页查询
		User user=SysContext.getUser();
    	Long userid=user.getId();
    	String useridStr=String.valueOf(userid);
    	int total=contactDao.getTotal(hql, useridStr);
    	int start=request.getStart();
    	int limit=request.getLimit();
    	List list=contactDao.findByPage(hql, start, limit, useridStr);
    	return new ExtDirectStoreResult(total, list);
    }
    
    /**
     * Lists the user's external mail-server accounts. Server, like Contact, keys the owner by a
     * string user id.
     */
    public ExtDirectStoreResult serverList(final ExtDirectStoreReadRequest request){
    	String hql="select new map(cast(s.id as string) as id,s.isdefault as isdefault,"
    			+ "s.username as username,s.srcfrom as srcfrom,"
    			+ "s.pop as pop,s.popport as popport,s.smtp as smtp,"
    			+ "s.smtpport as smtpport,s.server as server) from com.ralnozo.oa.mail.model.Server "
    			+ "as s where s.userid=?";
    	String orderby=" order by s.username desc";
    	List sorters = request.getSorters();
		if(sorters!=null && !sorters.isEmpty()){
			orderby=" order by ";
			for(int i=0;i<sorters.size();i++){
				SortInfo sortInfo=(SortInfo)sorters.get(i);
				orderby+=checkSortProperty(sortInfo.getProperty())+" "+sortInfo.getDirection().getName();
				if(i!=sorters.size()-1){
					orderby+=",";
				}
			}
		}
		hql+=orderby;
    	//下面是进行分页查询
		User user=SysContext.getUser();
    	Long userid=user.getId();
    	String useridStr=String.valueOf(userid);
    	int total=serverDao.getTotal(hql, useridStr);
    	int start=request.getStart();
    	int limit=request.getLimit();
    	List list=serverDao.findByPage(hql, start, limit, useridStr);
    	return new ExtDirectStoreResult(total, list);
    }
    
    /**
     * Opens one inbox mail with its file attachments. It marks the mail read on first open and
     * returns a copy with blind-copy recipients blanked.
     */
    public Map openInbox(String id){
    	Map result=new HashMap();
    	Inbox inbox=inboxDao.get(id);
    	//校验邮件属于当前用户
    	verifyUserid(inbox.getUserid());
    	List attachList=null;
    	if(inbox.getHasattach()){//有附件
    		// Type null or 0 are file attachments; type 1 rows are inline images and are left out.
    		// Matching uses %id% because mailid is a comma-separated list of every mail sharing
    		// the file.
    		String hql="select new map(att.filename as fileName,"
    				+ "att.randomname as randomName) from com.ralnozo.oa.mail.model.Attach"
    				+ " as att where att.mailid like ? and (att.type is null or att.type=0)";
        	attachList=attachDao.find(hql, "%"+id+"%");
    	}
    	// Snapshot taken before the status update, so the returned copy still shows the status as
    	// it was when the user opened it.
    	Inbox inbox1=inboxDao.newEntity();
    	BeanUtils.copyProperties(inbox, inbox1);
    	// Status 0 is unread. Only on that first open does the result carry sign=1 for mail that
    	// asks for a reply receipt; later opens do not.
    	if(inbox.getStatus().equals(0)){
    		if(inbox.getIsreplysign()!=null&&inbox.getIsreplysign()){
    			result.put("sign", 1);
    		}
    		inbox.setStatus(1);
    		inboxDao.update(inbox);
    	}
    	// The blanked bcc values are set on the copy, not on the entity passed to update, so
    	// recipients do not see the blind-copy list.
    	inbox=inbox1;
    	inbox.setBcc("");
    	inbox.setBcctext("");
    	// Code 100 is the success value used by every open method here.
    	result.put("code", 100);
    	result.put("inbox", inbox);
    	result.put("attachList", attachList);
    	return result;
    }
    
    /**
     * Opens a draft for editing. The draft belongs to its author, so it is returned as stored,
     * with its bcc fields.
     */
    public Map openDraft(String id){
    	Map result=new HashMap();
    	Draft draft=draftDao.get(id);
    	//校验草稿属于当前用户
    	verifyUserid(draft.getUserid());
    	List attachList=null;
    	if(draft.getHasattach()){//有附件
    		String hql="select new map(att.filename as fileName,"
    				+ "att.randomname as randomName) from com.ralnozo.oa.mail.model.Attach"
    				+ " as att where att.mailid like ? and (att.type is null or att.type=0)";
        	attachList=attachDao.find(hql, "%"+id+"%");
    	}
    	result.put("code", 100);
    	result.put("draft", draft);
    	result.put("attachList", attachList);
    	return result;
    }
    
    /**
     * Opens a sent mail as stored, bcc included, since the owner is its sender.
     */
    public Map openOutbox(String id){
    	Map result=new HashMap();
    	Outbox outbox=outboxDao.get(id);
    	//校验邮件属于当前用户
    	verifyUserid(outbox.getUserid());
    	List attachList=null;
    	if(outbox.getHasattach()){//有附件
    		String hql="select new map(att.filename as fileName,"
    				+ "att.randomname as randomName) from com.ralnozo.oa.mail.model.Attach"
    				+ " as att where att.mailid like ? and (att.type is null or att.type=0)";
        	attachList=attachDao.find(hql, "%"+id+"%");
    	}
    	result.put("code", 100);
    	result.put("outbox", outbox);
    	result.put("attachList", attachList);
    	return result;
    }
    
    /**
     * Opens a trashed mail. Like openInbox, it returns a copy with bcc blanked, but it changes no
     * status.
     */
    public Map openTrash(String id){
    	Map result=new HashMap();
    	Trash trash=trashDao.get(id);
    	//校验邮件属于当前用户
    	verifyUserid(trash.getUserid());
    	List attachList=null;
    	if(trash.getHasattach()){//有附件
    		String hql="select new map(att.filename as fileName,"
    				+ "att.randomname as randomName) from com.ralnozo.oa.mail.model.Attach"
    				+ " as att where att.mailid like ? and (att.type is null or att.type=0)";
        	attachList=attachDao.find(hql, "%"+id+"%");
    	}
    	Trash trash1=trashDao.newEntity();
    	BeanUtils.copyProperties(trash, trash1);
    	trash=trash1;
    	trash.setBcc("");
    	trash.setBcctext("");
    	result.put("code", 100);
    	result.put("trash", trash);
    	result.put("attachList", attachList);
    	return result;
    }
    
    /**
     * Ownership check for entities whose owner id is stored as a string (Contact, Server). It
     * compares the string form of the current user's id and throws B402 on mismatch.
     */
    private void verifyUseridStr(String uid){
		if(!String.valueOf(SysContext.getUser().getId()).equals(uid)){
			throw new BusinessException("B402");
		}
	}
    
    /**
     * Ownership check for entities with a Long owner id. equals is called on the current user's
     * id, so a null uid is a mismatch and throws B402.
     */
    private void verifyUserid(Long uid){
		Long userid=SysContext.getUser().getId();
		if(!userid.equals(uid)){
			throw new BusinessException("B402");
		}
	}
    
    /**
     * Returns every contact of the user, unpaged, under "data", for address pickers.
     */
    public Map getContact(){
    	Map result=new HashMap();
    	Long userid=SysContext.getUser().getId();
    	String useridStr=String.valueOf(userid);
    	String hql="select new map(c.id as id,c.name as name,c.email as email,"
    			+ "c.type as type) from com.ralnozo.oa.mail.model.Contact "
    			+ "as c where c.userid=?";
    	List data=contactDao.find(hql, useridStr);
    	result.put("data", data);
    	return result;
    }
    
    /**
     * Returns id and username of each of the user's mail-server accounts as an unpaged store, for
     * choosing a sender account.
     */
    public ExtDirectStoreResult getServer(){
    	Long userid=SysContext.getUser().getId();
    	String useridStr=String.valueOf(userid);
    	String hql="select new map(cast(s.id as string) as id,s.username as username) from com.ralnozo.oa.mail.model.Server "
    			+ "as s where s.userid=?";
    	List list=serverDao.find(hql, useridStr);
    	return new ExtDirectStoreResult(list);
    }
    
    /**
     * Creates a draft when mid is null, or otherwise loads and updates the given draft after an
     * ownership check. Fields are then copied from the submitted form.
     */
    public void saveDraft(String mid,Map values,String attachs) throws IOException{
    	Long userid=SysContext.getUser().getId();
    	Draft mail=null;
    	if(mid!=null){
    		mail=draftDao.get(mid);
    		verifyUserid(mail.getUserid());
    	}else{
    		// New drafts get owner, creation time and type here; on a resave these stay as first
    		// stored.
    		mail=draftDao.newEntity();
    		mail.setUserid(userid);
    		mail.setMtime(new Date());
    		mail.setType("draft");
    	}
    	String subject=(String)values.get("subject");
    	mail.setSubject(subject);
    	
    	String totext=(String)values.get("to");
    	String mto=(String)values.get("toid");
		mail.setTotext(totext);
		mail.setMto(mto);
		String cctext=(String)values.get("cc");
    	String cc=(String)values.get("ccid");
		mail.setCctext(cctext);
		mail.setCc(cc);
		String bcctext=(String)values.get("bcc");
    	String bcc=(String)values.get("bccid");
		mail.setBcctext(bcctext);
		mail.setBcc(bcc);
		
    	String mfrom=values.get("from")!=null?(String)values.get("from"):"";
    	mail.setMfrom(mfrom);
    	
    	String mtext=(String)values.get("text");
    	mail.setMtext(mtext);
    	
    	// Checkboxes arrive as "on" when ticked and are absent otherwise. important is 1 when
    	// ticked and 2 when not.
    	Integer important=2;
    	if(values.containsKey("important")&&((String)values.get("important")).equals("on")){
    		important=1;
    	}
    	mail.setImportant(important);
    	boolean isouter=false;
    	if(values.containsKey("isouter")&&((String)values.get("isouter")).equals("on")){
    		isouter=true;
    	}
    	mail.setIsouter(isouter);
    	boolean isreplysign=false;
    	if(values.containsKey("isreplysign")&&((String)values.get("isreplysign")).equals("on")){
    		isreplysign=true;
    	}
    	mail.setIsreplysign(isreplysign);
    	// This update must give a new draft its id, since saveDraftAttachAndImgProcess reads
    	// mail.getId() and writes it into Attach rows.
    	draftDao.update(mail);
    	saveDraftAttachAndImgProcess(mid,attachs,mail);
    }
    
    /**
     * Links a draft's attachments and images to it. On a first save (mid null), uploaded temp
     * files are moved into the account's attachment folder. On a resave, image rows no longer
     * referenced in the body are detached. In both cases, temp images in the body are moved and
     * their paths rewritten.
     */
    private void saveDraftAttachAndImgProcess(String mid,String attachs,Draft mail) throws IOException{
    	String mailid=(String)mail.getId();
    	List attList=new ArrayList();
    	// A new draft starts without attachments. On a resave the flag is left as uploadAttach and
    	// deleteAttach set it.
    	if(mid==null){
    		mail.setHasattach(false);
    	}
    	if(mid==null&&attachs!=null&&attachs.length()!=0){//第一次保存且有附件上传
    		mail.setHasattach(true);
    		String accountId=SysContext.getAccountId();
    		// attachs is "fileName;randomName" entries joined by commas. "a.pdf;r1,b.doc;r2" gives
    		// two entries, with r1 and r2 as stored file names.
    		String[] attArr=attachs.split(",");
        	File tempDir=DirConfig.getMailTempDir(accountId);//附件缓存目录
    		File attachDir=DirConfig.getMailAttachDir(accountId);//本地附件目录
        	for(int i=0;i<attArr.length;i++){
        		String[] arr=attArr[i].split(";");
        		String fileName=arr[0];
        		String randomName=arr[1];
        		
        		File newFile=new File(attachDir,randomName);
        		// Skips entries whose randomName resolves outside the attachment or temp folder
        		// once canonicalized, for example names with ".." segments.
        		if(!isInDir(attachDir,newFile)||!isInDir(tempDir,new File(tempDir,randomName))){
        			continue;
        		}
        		// A file already in the attachment folder is used by another mail. Its Attach row
        		// gets this id appended, so "m1" becomes "m1,m2", and no second copy is written.
        		if(!newFile.exists()){//如果不存在
        			File tempFile=new File(tempDir,randomName);
        			// The file is copied and then the temp file deleted; the delete result is not
        			// checked.
        			FileCopyUtils.copy(tempFile, newFile);//文件从缓存目录移入本地附件目录
            		tempFile.delete();//删除缓存
            		
            		Attach att=attachDao.newEntity();
            		att.setMailid(mailid);
            		att.setFilename(fileName);
            		att.setRandomname(randomName);
            		Integer msize=(int)newFile.length();
            		att.setMsize(msize);
            		att.setType(0);
                    //type=0，其中randomname相同则代表多封邮件用同一文件，文件只存一份
            		attachDao.save(att);
        		}else{//如果存在
        			String hql="from com.ralnozo.oa.mail.model.Attach as att where att.randomname=?";
        			Attach att=(Attach)attachDao.findUnique(hql, randomName);
        			if(att!=null){
        				att.setMailid(att.getMailid()+","+mailid);
                		attachDao.update(att);
        			}
        		}
        	}
    	}
    	String mtext=mail.getMtext();
    	List<String> imageList=ImageUtil.findImage(mtext);
    	List<String> imageTempList=ImageUtil.findImageTemp(mtext);
    	// On a resave, existing image rows for this draft are checked against the images the
    	// current body still references.
    	if(mid!=null){//说明不是第一次保存，可能添加了新图片，也可能删除了图片
    		String hql="from com.ralnozo.oa.mail.model.Attach as att where att.mailid like ? and att.type=1";
    		List attList1=attachDao.find(hql, "%"+mid+"%");
    		if(attList1.size()!=0){//有图存在
    			for(int i=0;i<attList1.size();i++){
        			Attach att=(Attach)attList1.get(i);
        			String randomName=att.getRandomname();
        			if(!imageList.contains(randomName)){//正文中已不再引用该图
                			// deleteAttachOrImg removes mid from the row's id list, or deletes the
                			// image file and row when this draft was its only user.
                			deleteAttachOrImg(att,mid);//删除mailid中的该图
        			}
        		}//处理完毕
    		}
    	}else{
    		// On a first save, images the body already references from the permanent folder, such
    		// as ones reused from another mail, get this draft's id appended.
    		if(imageList.size()!=0){//第一次保存
    	    	for(int i=0;i<imageList.size();i++){
        			String randomName=imageList.get(i);
        			String hql="from com.ralnozo.oa.mail.model.Attach as att where att.randomname=?";
        			Attach att=(Attach)attachDao.findUnique(hql, randomName);
        			if(att!=null){
        				att.setMailid(att.getMailid()+","+mailid);
                		attachDao.update(att);
        			}
        		}
        	}
    	}
    	
    	// Images still pointing at the temp folder are made permanent. Each file is copied and
    	// deleted, the temp URL in the body is replaced by the permanent one, and a type 1 Attach
    	// row is created.
    	if(imageTempList.size()!=0){
    		String accountId=SysContext.getAccountId();
    		File tempDir=DirConfig.getImageTempDir(accountId);//图片缓存目录
    		File dir=DirConfig.getImageDir(accountId);//本地图片目录
    		String tempPath=DirConfig.getImageTempPath(accountId);//图片缓存路径
    		String path=DirConfig.getImagePath(accountId);//本地图片路径
    		HttpSession session=SysContext.getSession();
    		// The session's "imageInfo" map, keyed by random name, must hold an entry for every
    		// temp image in the body. map.get("originalName") is called on the result without a
    		// null check.
    		Map<String,Map> imageInfo=(Map)session.getAttribute("imageInfo");
        	for(int i=0;i<imageTempList.size();i++){
        		String randomName=imageTempList.get(i);
        		File tempFile=new File(tempDir,randomName);
        		File file=new File(dir,randomName);
        		FileCopyUtils.copy(tempFile, file);//文件从缓存目录移入本地图片目录
        		tempFile.delete();//删除缓存
        		
        		mtext=mtext.replace(tempPath+randomName, path+randomName);//替换文章中的图片路径
        		
        		Map map=imageInfo.get(randomName);
        		Attach att=attachDao.newEntity();
        		att.setMailid(mailid);
        		att.setRandomname(randomName);
        		att.setFilename((String)map.get("originalName"));
        		int msize=(int)file.length();
        		att.setMsize(msize);
        		att.setType(1);//1代表为图片 mailid为多少封邮件运用了该图片
        		attachDao.save(att);
            }
        	mail.setMtext(mtext);//改变过的mtext
    	}
    	// Second write of the draft, storing hasattach and the body with rewritten image paths.
    	draftDao.update(mail);
    }
    
    /**
     * Stores a new Outbox mail and returns its id. For external mail with no usable sender
     * account, it returns "80" when the user has no server account and "90" when several exist
     * without a default. No Outbox row is saved before those returns.
     */
    public String sendMailSave(String mid,Map values,String attachs) throws IOException{
    	Long userid=SysContext.getUser().getId();
    	Outbox mail=outboxDao.newEntity();
    	
    	String subject=(String)values.get("subject");
    	
    	String mtext=values.get("text")!=null?(String)values.get("text"):"";
    	
    	String totext=values.get("to")!=null?(String)values.get("to"):"";
    	String mto=values.get("toid")!=null?(String)values.get("toid"):"";
    	String cctext=values.get("cc")!=null?(String)values.get("cc"):"";
    	String cc=values.get("ccid")!=null?(String)values.get("ccid"):"";
    	String bcctext=values.get("bcc")!=null?(String)values.get("bcc"):"";
    	String bcc=values.get("bccid")!=null?(String)values.get("bccid"):"";
    	
    	boolean isouter=false;
    	String mfrom="";
    	String fromtext="";
    	// External mail requires the user's isallowmail flag; otherwise B401 is thrown before
    	// anything is stored.
    	if(values.containsKey("isouter")&&((String)values.get("isouter")).equals("on")){//对外
    		User user=userDao.get(userid);
        	if(!user.getIsallowmail()){
        		throw new BusinessException("B401");//非法操作
        	}
    		isouter=true;
			
    		String from=(String)values.get("from");
    		// A non-empty "from" without the literal ??? is taken as a Server id. Long.valueOf
    		// throws NumberFormatException on non-numeric text, and the server's owner must be the
    		// current user.
    		if(from.length()!=0&&from.indexOf("???")==-1){
    			Long sid=Long.valueOf(from);
        		Server server=serverDao.get(sid);
        		verifyUseridStr(server.getUserid());
        		mfrom=server.getSrcfrom();
        		fromtext=server.getUsername();
    		}else if(from.length()!=0&&from.indexOf("???")!=-1){
    			String hql="from com.ralnozo.oa.mail.model.Server as s where s.userid=?";
        		String useridStr=String.valueOf(userid);
        		List list=serverDao.find(hql, useridStr);
        		for(int i=0;i<list.size();i++){
        			Server server=(Server)list.get(i);
        			String srcfrom=server.getSrcfrom();
        			if(from.indexOf(srcfrom)!=-1){
        				mfrom=server.getSrcfrom();
        				fromtext=server.getUsername();
        				break;
        			}
        		}
        		// No server matched the text, so it falls back as for an empty "from": the default
        		// server, else the only server, else a code.
        		if(mfrom.length()==0){
        			hql="from com.ralnozo.oa.mail.model.Server as s where s.userid=? and s.isdefault=1";
        			Server server=serverDao.findUnique(hql, useridStr);
        			if(server!=null){
        				mfrom=server.getSrcfrom();
                		fromtext=server.getUsername();	
        			}else{
        				hql="from com.ralnozo.oa.mail.model.Server as s where s.userid=?";
                		List<Server> list1=serverDao.find(hql, useridStr);
        				// With exactly one account and none marked default, that account is used;
        				// zero gives "80" and two or more give "90".
        				if(list1.size()==1){
        					server=list1.get(0);
                			mfrom=server.getSrcfrom();
                    		fromtext=server.getUsername();
        				}else if(list1.size()==0){
        					return "80";
        				}else{
        					return "90";
        				}
        			}
        		}
    		}else{
    			String hql="from com.ralnozo.oa.mail.model.Server as s where s.userid=? and s.isdefault=1";
    			String useridStr=String.valueOf(userid);
    			Server server=serverDao.findUnique(hql, useridStr);
    			if(server!=null){
    				mfrom=server.getSrcfrom();
            		fromtext=server.getUsername();	
    			}else{
    				hql="from com.ralnozo.oa.mail.model.Server as s where s.userid=?";
            		List<Server> list=serverDao.find(hql, useridStr);
    				if(list.size()==1){
    					server=list.get(0);
            			mfrom=server.getSrcfrom();
                		fromtext=server.getUsername();
    				}else if(list.size()==0){
    					return "80";
    				}else{
    					return "90";
    				}
    			}
    		}
		}else{//对内
			// Internal mail uses the sender's user id as address, and recipient id lists are
			// normalized through organizService.convertIds.
			mfrom=String.valueOf(userid);
			fromtext=SysContext.getUser().getName();
			mto=organizService.convertIds(mto);
        	cc=organizService.convertIds(cc);
        	bcc=organizService.convertIds(bcc);
		}
    	
    	Date mtime=new Date();
    	
    	boolean isreplysign=false;
    	if(values.containsKey("isreplysign")&&((String)values.get("isreplysign")).equals("on")){
    		isreplysign=true;
    	}
    	
    	Integer important=2;
    	if(values.containsKey("important")&&((String)values.get("important")).equals("on")){
    		important=1;
    	}
    	
    	mail.setIsouter(isouter);
    	mail.setUserid(userid);
    	mail.setSubject(subject);
    	mail.setMtext(mtext);
    	mail.setMfrom(mfrom);
    	mail.setFromtext(fromtext);
    	mail.setMto(mto);
    	mail.setTotext(totext);
    	mail.setCc(cc);
    	mail.setCctext(cctext);
    	mail.setBcc(bcc);
    	mail.setBcctext(bcctext);
    	mail.setMtime(mtime);
    	// Size starts as body length in characters; sendMailSaveAttachAndImgProcess later adds the
    	// attachment and image byte sizes.
    	mail.setMsize(mtext.length());
    	mail.setImportant(important);
    	mail.setStatus(0);
    	// Starts false; the attachment step sets true when attachs is non-empty.
    	mail.setHasattach(false);
    	mail.setType("Outbox");
    	mail.setIsreplysign(isreplysign);
    	mail.setIsouter(isouter);
    	
		// The save returns the generated id, which the attachment step needs before it can write
		// Attach rows.
		String id = (String)outboxDao.save(mail);
		
		//先保存取得邮件id，再处理附件和图片
		sendMailSaveAttachAndImgProcess(attachs, id);
		
		// Sending from a draft deletes that draft. Its attachments were already linked to the new
		// outbox id, so a row "d1,o1" becomes "o1" and the file stays.
		if(mid!=null){
    		deleteDraft(mid);
    	}
		return id;
    }
    
    /**
     * Links attachments and images to a newly saved Outbox mail and totals the mail size. Uploaded
     * files are moved or shared as in the draft step, images already stored are shared, and temp
     * images are made permanent. Each file's byte size is added to mmsize.
     */
    private void sendMailSaveAttachAndImgProcess(String attachs,String mailid) throws IOException{
    	Outbox mail=outboxDao.get(mailid);
    	Integer mmsize=mail.getMsize();
    	List attList=new ArrayList();
    	if(attachs!=null&&attachs.length()!=0){//有附件上传
    		mail.setHasattach(true);
    		String accountId=SysContext.getAccountId();
    		String[] attArr=attachs.split(",");
        	File tempDir=DirConfig.getMailTempDir(accountId);//附件缓存目录
    		File attachDir=DirConfig.getMailAttachDir(accountId);//本地附件目录
        	for(int i=0;i<attArr.length;i++){
        		String[] arr=attArr[i].split(";");
        		String fileName=arr[0];
        		String randomName=arr[1];
        		File newFile=new File(attachDir,randomName);
        		// Entries whose names resolve outside the attachment or temp folder are skipped
        		// and add nothing to the size.
        		if(!isInDir(attachDir,newFile)||!isInDir(tempDir,new File(tempDir,randomName))){
        			continue;
        		}
        		if(!newFile.exists()){//如果不存在
        			File tempFile=new File(tempDir,randomName);
            		FileCopyUtils.copy(tempFile, newFile);//文件从缓存目录移入本地附件目录
            		tempFile.delete();//删除缓存
            		
            		Attach att=attachDao.newEntity();
            		att.setMailid(mailid);
            		att.setFilename(fileName);
            		att.setRandomname(randomName);
            		Integer msize=(int)newFile.length();
            		att.setMsize(msize);
            		att.setType(0);
                    //type=0，其中randomname相同则代表多封邮件用同一文件，文件只存一份
            		attachDao.save(att);
            		// Bytes of the newly stored file are added. A shared file adds its recorded
            		// size in the else branch, so body length 100 plus a 2000-byte attachment
            		// gives 2100.
            		mmsize+=msize;
        		}else{//如果存在
        			String hql="from com.ralnozo.oa.mail.model.Attach att where att.randomname=?";
        			Attach att=(Attach)attachDao.findUnique(hql, randomName);
        			if(att!=null){
        				att.setMailid(att.getMailid()+","+mailid);
                		attachDao.update(att);
                		mmsize+=att.getMsize();
        			}
        		}
        	}
    	}
    	String mtext=mail.getMtext();
    	List<String> imageList=ImageUtil.findImage(mtext);
    	List<String> imageTempList=ImageUtil.findImageTemp(mtext);
    	// Every permanent image the body references gets this mail's id appended and its size
    	// counted, whether it came from a draft or another mail.
    	if(imageList.size()!=0){
    		for(int i=0;i<imageList.size();i++){
    			String randomName=imageList.get(i);
    			String hql="from com.ralnozo.oa.mail.model.Attach as att where att.randomname=?";
    			Attach att=(Attach)attachDao.findUnique(hql, randomName);
    			if(att!=null){
    				att.setMailid(att.getMailid()+","+mailid);
            		attachDao.update(att);
            		mmsize+=att.getMsize();
    			}
    		}
    	}
    	
    	if(imageTempList.size()!=0){
    		String accountId=SysContext.getAccountId();
    		File tempDir=DirConfig.getImageTempDir(accountId);//图片缓存目录
    		File dir=DirConfig.getImageDir(accountId);//本地图片目录
    		String tempPath=DirConfig.getImageTempPath(accountId);//图片缓存路径
    		String path=DirConfig.getImagePath(accountId);//本地图片路径
    		HttpSession session=SysContext.getSession();
    		Map<String,Map> imageInfo=(Map)session.getAttribute("imageInfo");
        	for(int i=0;i<imageTempList.size();i++){
        		String randomName=imageTempList.get(i);
        		File tempFile=new File(tempDir,randomName);
        		File file=new File(dir,randomName);
        		FileCopyUtils.copy(tempFile, file);//文件从缓存目录移入本地图片目录
        		tempFile.delete();//删除缓存
        		
        		mtext=mtext.replace(tempPath+randomName, path+randomName);//替换文章中的图片路径
        		
        		Map map=imageInfo.get(randomName);
        		Attach att=attachDao.newEntity();
        		att.setMailid(mailid);
        		att.setRandomname(randomName);
        		att.setFilename((String)map.get("originalName"));
        		int msize=(int)file.length();
        		att.setMsize(msize);
        		att.setType(1);//1代表为图片 mailid为多少封邮件运用了该图片
        		attachDao.save(att);
        		mmsize+=msize;
            }
        	// The rewritten body is stored together with the summed size in the update below.
        	mail.setMtext(mtext);//改变过的mtext
    	}
    	
    	mail.setMsize(mmsize);
    	outboxDao.update(mail);
    }
    
    /**
     * Builds recipient fields from a form map. External mail keeps the typed address text and
     * blanks the id fields. Internal mail takes colon-separated ids aligned by position with
     * comma-separated names. Ids not starting with the account id are read as Deptuser ids and
     * replaced by that user's id and name, and the results are joined with commas.
     */
    private Map convertAddress(Map values){
    	Map map=new HashMap();
    	if(values.containsKey("isouter")&&((String)values.get("isouter")).equals("on")){//对外
			String totext=(String)values.get("to");
			map.put("totext", totext);
			map.put("mto", "");
			String cctext=(String)values.get("cc");
			map.put("cctext", cctext);
			map.put("cc", "");
			String bcctext=(String)values.get("bcc");
			map.put("bcctext", bcctext);
			map.put("bcc", "");
		}else{//对内
			String accountId=SysContext.getAccountId();
			String names=(String)values.get("to");
			String ids=(String)values.get("toid");
			// In internal mode toid, ccid and bccid must be present, since length() is called on
			// them. An empty id list leaves the names as given.
			if(ids.length()!=0){
				String[] nameArr=names.split(",");
				String[] idArr=ids.split(":");
				for(int i=0;i<idArr.length;i++){
					String id=idArr[i];
					// indexOf(accountId)!=0 means the id does not begin with the account id; such
					// an id, with its name at the same index, is rewritten.
					if(id.indexOf(accountId)!=0){//不以accountId开头的按部门用户id转换成用户id
						Deptuser du=deptuserDao.get(id);
						Long userid=du.getUser().getId();
						idArr[i]=String.valueOf(userid);
						nameArr[i]=du.getUser().getName();
					}
				}
				names=StringUtils.join(nameArr, ",");
				ids=StringUtils.join(idArr, ",");
			}
			map.put("totext", names);
			map.put("mto", ids);
			
			names=(String)values.get("cc");
			ids=(String)values.get("ccid");
			if(ids.length()!=0){
				String[] nameArr=names.split(",");
				String[] idArr=ids.split(":");
				for(int i=0;i<idArr.length;i++){
					String id=idArr[i];
					if(id.indexOf(accountId)!=0){//不以accountId开头的按部门用户id转换成用户id
						Deptuser du=deptuserDao.get(id);
						Long userid=du.getUser().getId();
						idArr[i]=String.valueOf(userid);
						nameArr[i]=du.getUser().getName();
					}
				}
				names=StringUtils.join(nameArr, ",");
				ids=StringUtils.join(idArr, ",");
			}
			map.put("cctext", names);
			map.put("cc", ids);
			
			names=(String)values.get("bcc");
			ids=(String)values.get("bccid");
			if(ids.length()!=0){
				String[] nameArr=names.split(",");
				String[] idArr=ids.split(":");
				for(int i=0;i<idArr.length;i++){
					String id=idArr[i];
					if(id.indexOf(accountId)!=0){//不以accountId开头的按部门用户id转换成用户id
						Deptuser du=deptuserDao.get(id);
						Long userid=du.getUser().getId();
						idArr[i]=String.valueOf(userid);
						nameArr[i]=du.getUser().getName();
					}
				}
				names=StringUtils.join(nameArr, ",");
				ids=StringUtils.join(idArr, ",");
			}
			map.put("bcctext", names);
			map.put("bcc", ids);
		}
    	return map;
    }
    
    /**
     * Delivers a saved Outbox mail internally. It creates one unread Inbox row per distinct
     * recipient, shares the attachment rows with each, sends an instant message per recipient for
     * urgent mail, and marks the outbox mail sent.
     */
    public void sendInterMail(String id){
    	Outbox out=outboxDao.get(id);
    	String mto=out.getMto();
    	// Recipients from to, cc and bcc are expanded into user ids and merged into one Set, so a
    	// user named twice gets a single copy. cc and bcc must be non-null, since length() is
    	// called on them.
    	Set<Long> uidSet=organizService.getUsersByOrganizSelect(mto);
    	String cc=out.getCc();
    	if(cc.length()!=0){
    		Set<Long> idSet=organizService.getUsersByOrganizSelect(cc);
    		uidSet.addAll(idSet);
    	}
    	String bcc=out.getBcc();
    	if(bcc.length()!=0){
    		Set<Long> idSet=organizService.getUsersByOrganizSelect(bcc);
    		uidSet.addAll(idSet);
    	}
    	
    	String hql="from com.ralnozo.oa.mail.model.Attach as att where att.mailid like ?";
        // All Attach rows listing this outbox id, files and images alike, are shared with every
        // new inbox copy.
        List<Attach> attList=attachDao.find(hql, "%"+id+"%");
    	
        Date now=new Date();
        List imList=new ArrayList();
        for(Long uid:uidSet){
	        	Inbox in=inboxDao.newEntity();
	        	in.setUserid(uid);
	        	in.setSubject(out.getSubject());
	        	in.setMtext(out.getMtext());
	        	in.setMfrom(out.getMfrom());
	        	in.setFromtext(out.getFromtext());
	        	in.setMto(out.getMto());
	        	in.setTotext(out.getTotext());
	        	in.setCc(out.getCc());
	        	in.setCctext(out.getCctext());
	        	// Each copy keeps the bcc fields; openInbox blanks them when the recipient reads
	        	// the mail.
	        	in.setBcc(out.getBcc());
	        	in.setBcctext(out.getBcctext());
	        	in.setMtime(now);
	        	in.setMsize(out.getMsize());
	        	in.setImportant(out.getImportant());
	        	in.setStatus(0);
	        	in.setHasattach(out.getHasattach());
	        	in.setType("Inbox");
	        	in.setIsreplysign(out.getIsreplysign());
	        	in.setIsouter(false);
	        	in.setCreatetime(now);
	        	String mailid=(String)inboxDao.save(in);
	        	if(attList.size()!=0){
	        		for(int i=0;i<attList.size();i++){
	        			Attach att=attList.get(i);
	        			// For two recipients, a row with mailid "o1" ends as "o1,i1,i2", so one
	        			// stored file serves all three mails.
	        			att.setMailid(att.getMailid()+","+mailid);
	        			attachDao.update(att);
	    			}
	        	}
	        	Map map=new HashMap();
	        	map.put("uid", uid);
	        	map.put("mailid", mailid);
	        	imList.add(map);
        }
        
        // Important value 1 marks urgent mail. Each recipient then gets a message whose text ends
        // with "@@@mail:" and that recipient's own inbox id.
        if(out.getImportant().equals(1)){
    		for(int i=0;i<imList.size();i++){
    			Map map=(Map)imList.get(i);
    			Long uid=(Long)map.get("uid");
    			String mailid=(String)map.get("mailid");
    			String text="【新邮件 急件】"+out.getSubject()+"@@@mail:"+mailid;
    			imService.sendMsg(SysContext.getUser(),String.valueOf(uid),text);
    		}
    	}
        // Status 1 on the outbox row records that delivery ran.
        out.setStatus(1);
        outboxDao.update(out);
    }
    
    /**
     * Moves the listed inbox mails to trash. ids is colon-separated, and only rows owned by the
     * current user are matched; other ids are skipped without error.
     */
    public void deleteInbox(String ids){
    	Long userid=SysContext.getUser().getId();
    	String[] idArr=ids.split(":");
    	String hql="from com.ralnozo.oa.mail.model.Inbox as box where box.userid=:userid and box.id in (:idArr)";
    	Map params=new HashMap();
    	params.put("userid", userid);
    	params.put("idArr", idArr);
    	List<Inbox> list=inboxDao.findByNamedParams(hql, params);
    	Date now=new Date();
    	for(int i=0;i<list.size();i++){
    		Inbox box=list.get(i);
    		//如果在文件夹里，则不删
    		if(box.getFolderconfigid()==null||box.getFolderconfigid().length()==0){
	    		Trash trash=trashDao.newEntity();
	    		trash.setDeletetime(now);
	    		trash.setUserid(userid);
	    		trash.setSubject(box.getSubject());
	    		trash.setMtext(box.getMtext());
	    		trash.setMfrom(box.getMfrom());
	    		trash.setFromtext(box.getFromtext());
	    		trash.setMto(box.getMto());
	    		trash.setTotext(box.getTotext());
	    		trash.setCc(box.getCc());
	    		trash.setCctext(box.getCctext());
	    		trash.setBcc(box.getBcc());
	    		trash.setBcctext(box.getBcctext());
	    		trash.setMtime(box.getMtime());
	    		trash.setMsize(box.getMsize());
	    		trash.setImportant(box.getImportant());
	    		trash.setStatus(box.getStatus());
	    		trash.setHasattach(box.getHasattach());
	    		trash.setUseedit(box.getUseedit());
	    		trash.setType("Trash");
	    		// Source "inbox" tells recoverTrash to rebuild an Inbox row when restoring.
	    		trash.setSource("inbox");
	    		trash.setIsreplysign(box.getIsreplysign());
	    		trash.setIsouter(box.getIsouter());
	    		String tid=(String)trashDao.save(trash);
	    		String mid=box.getId();
	    		String hql1="from com.ralnozo.oa.mail.model.Attach as att where att.mailid like ?";
	    		List attachList=attachDao.find(hql1, "%"+mid+"%");
	    		if(attachList.size()!=0){
	    			for(int j=0;j<attachList.size();j++){
	    				Attach att=(Attach)attachList.get(j);
	    				String mailid0=att.getMailid();
	    				// The inbox id is replaced by the new trash id inside each shared list, so
	    				// "o1,i1,i2" with i1 trashed as t1 becomes "o1,t1,i2". The stored file is
	    				// never touched on a move.
	    				String mailid=mailid0.replaceAll(mid, tid);
	    				att.setMailid(mailid);
	    				attachDao.update(att);
	    			}
	    		}
	    		inboxDao.delete(mid);
    		}
    	}
    }
    
    /**
     * Moves the listed outbox mails of the current user to trash. It works like deleteInbox but
     * has no folder check and records source "outbox".
     */
    public void deleteOutbox(String ids){
    	Long userid=SysContext.getUser().getId();
    	String[] idArr=ids.split(":");
    	String hql="from com.ralnozo.oa.mail.model.Outbox as box where box.userid=:userid and box.id in (:idArr)";
    	Map params=new HashMap();
    	params.put("userid", userid);
    	params.put("idArr", idArr);
    	List<Outbox> list=outboxDao.findByNamedParams(hql, params);
    	Date now=new Date();
    	for(int i=0;i<list.size();i++){
    		Outbox box=list.get(i);
    		Trash trash=trashDao.newEntity();
    		trash.setDeletetime(now);
    		trash.setUserid(userid);
    		trash.setSubject(box.getSubject());
    		trash.setMtext(box.getMtext());
    		trash.setMfrom(box.getMfrom());
    		trash.setFromtext(box.getFromtext());
    		trash.setMto(box.getMto());
    		trash.setTotext(box.getTotext());
    		trash.setCc(box.getCc());
    		trash.setCctext(box.getCctext());
    		trash.setBcc(box.getBcc());
    		trash.setBcctext(box.getBcctext());
    		trash.setMtime(box.getMtime());
    		trash.setMsize(box.getMsize());
    		trash.setImportant(box.getImportant());
    		trash.setStatus(box.getStatus());
    		trash.setHasattach(box.getHasattach());
    		trash.setUseedit(box.getUseedit());
    		trash.setType("Trash");
    		trash.setSource("outbox");
    		trash.setIsreplysign(box.getIsreplysign());
    		trash.setIsouter(box.getIsouter());
    		String tid=(String)trashDao.save(trash);
    		String mid=box.getId();
    		String hql1="from com.ralnozo.oa.mail.model.Attach as att where att.mailid like ?";
    		List attachList=attachDao.find(hql1, "%"+mid+"%");
    		if(attachList.size()!=0){
    			for(int j=0;j<attachList.size();j++){
    				Attach att=(Attach)attachList.get(j);
    				String mailid0=att.getMailid();
    				String mailid=mailid0.replaceAll(mid, tid);
    				att.setMailid(mailid);
    				attachDao.update(att);
    			}
    		}
    		outboxDao.delete(mid);
    	}
    }
    
    /**
     * Restores trashed mails of the current user. Source "inbox" rebuilds an Inbox row, and any
     * other source rebuilds an Outbox row. Each attachment list swaps the trash id for the new id
     * before the trash row is deleted.
     */
    public void recoverTrash(String ids){
    	Long userid=SysContext.getUser().getId();
    	String[] idArr=ids.split(":");
    	String hql="from com.ralnozo.oa.mail.model.Trash as tr where tr.userid=:userid and tr.id in (:idArr)";
    	Map params=new HashMap();
    	params.put("userid", userid);
    	params.put("idArr", idArr);
    	List<Trash> list=trashDao.findByNamedParams(hql, params);
    	for(int i=0;i<list.size();i++){
    		Trash box=list.get(i);
    		String id=null;
    		// getSource is called without a null check; deleteInbox and deleteOutbox always set
    		// it.
    		if(box.getSource().equals("inbox")){
    			Inbox mail=inboxDao.newEntity();
        		mail.setUserid(userid);
        		mail.setSubject(box.getSubject());
        		mail.setMtext(box.getMtext());
        		mail.setMfrom(box.getMfrom());
        		mail.setFromtext(box.getFromtext());
        		mail.setMto(box.getMto());
        		mail.setTotext(box.getTotext());
        		mail.setCc(box.getCc());
        		mail.setCctext(box.getCctext());
        		mail.setBcc(box.getBcc());
        		mail.setBcctext(box.getBcctext());
        		mail.setMtime(box.getMtime());
        		mail.setMsize(box.getMsize());
        		mail.setImportant(box.getImportant());
        		mail.setStatus(box.getStatus());
        		mail.setHasattach(box.getHasattach());
        		mail.setUseedit(box.getUseedit());
        		mail.setType("inbox");
        		mail.setIsreplysign(box.getIsreplysign());
        		mail.setIsouter(box.getIsouter());
        		id=(String)inboxDao.save(mail);
    		}else{
    			Outbox mail=outboxDao.newEntity();
        		mail.setUserid(userid);
        		mail.setSubject(box.getSubject());
        		mail.setMtext(box.getMtext());
        		mail.setMfrom(box.getMfrom());
        		mail.setFromtext(box.getFromtext());
        		mail.setMto(box.getMto());
        		mail.setTotext(box.getTotext());
        		mail.setCc(box.getCc());
        		mail.setCctext(box.getCctext());
        		mail.setBcc(box.getBcc());
        		mail.setBcctext(box.getBcctext());
        		mail.setMtime(box.getMtime());
        		mail.setMsize(box.getMsize());
        		mail.setImportant(box.getImportant());
        		mail.setStatus(box.getStatus());
        		mail.setHasattach(box.getHasattach());
        		mail.setUseedit(box.getUseedit());
        		mail.setType("outbox");
        		mail.setIsreplysign(box.getIsreplysign());
        		mail.setIsouter(box.getIsouter());
        		id=(String)outboxDao.save(mail);
    		}
    		String mid=box.getId();
    		String hql1="from com.ralnozo.oa.mail.model.Attach as att where att.mailid like ?";
    		List attachList=attachDao.find(hql1, "%"+mid+"%");
    		if(attachList.size()!=0){
    			for(int j=0;j<attachList.size();j++){
    				Attach att=(Attach)attachList.get(j);
    				String mailid0=att.getMailid();
    				String mailid=mailid0.replaceAll(mid, id);
    				att.setMailid(mailid);
    				attachDao.update(att);
    			}
    		}
    		trashDao.delete(box.getId());
    	}
    }
    
    /**
     * Permanently deletes the listed drafts owned by the current user. It first detaches each
     * draft from its Attach rows, deleting the files only it used.
     */
    public void deleteDraft(String ids) throws IOException{
    	Long userid=SysContext.getUser().getId();
    	String accountId=SysContext.getAccountId();
    	String[] idArr=ids.split(":");
    	String hql="from com.ralnozo.oa.mail.model.Draft as dr where dr.userid=:userid and dr.id in (:idArr)";
    	Map params=new HashMap();
    	params.put("userid", userid);
    	params.put("idArr", idArr);
    	List<Draft> list=draftDao.findByNamedParams(hql, params);
    	for(int i=0;i<list.size();i++){
    		Draft draft=list.get(i);
    		String id=draft.getId();
    		deleteMailAttachAndImg(id);
    		draftDao.delete(id);
    	}
    }
    
    /**
     * Permanently deletes the listed trash mails of the current user, detaching or deleting their
     * attachments as deleteDraft does.
     */
    public void deleteTrash(String ids) throws IOException{
    	Long userid=SysContext.getUser().getId();
    	String accountId=SysContext.getAccountId();
    	String[] idArr=ids.split(":");
    	String hql="from com.ralnozo.oa.mail.model.Trash as tr where tr.userid=:userid and tr.id in (:idArr)";
    	Map params=new HashMap();
    	params.put("userid", userid);
    	params.put("idArr", idArr);
    	List<Trash> list=trashDao.findByNamedParams(hql, params);
    	for(int i=0;i<list.size();i++){
    		Trash trash=list.get(i);
    		String mailId=trash.getId();
    		deleteMailAttachAndImg(mailId);
    		trashDao.delete(trash.getId());
    	}
    }
    
    /**
     * Permanently deletes every trash mail of the current user, with the same attachment cleanup
     * as deleteTrash.
     */
    public void emptyTrash() throws IOException{
    	Long userid=SysContext.getUser().getId();
    	String accountId=SysContext.getAccountId();
    	String hql="from com.ralnozo.oa.mail.model.Trash as tr where tr.userid=:userid";
    	Map params=new HashMap();
    	params.put("userid", userid);
    	List<Trash> list=trashDao.findByNamedParams(hql, params);
    	for(int i=0;i<list.size();i++){
    		Trash trash=list.get(i);
    		String mailId=trash.getId();
    		deleteMailAttachAndImg(mailId);
    		trashDao.delete(trash.getId());
    	}
    }
    
    /**
     * Applies deleteAttachOrImg to every Attach row whose id list contains id, files and images
     * alike.
     */
    public void deleteMailAttachAndImg(String id) throws IOException{
    	String hql="from com.ralnozo.oa.mail.model.Attach att where att.mailid like ?";
		List attachList=attachDao.find(hql, "%"+id+"%");
		if(attachList.size()!=0){
			for(int i=0;i<attachList.size();i++){
				Attach att=(Attach)attachList.get(i);
				deleteAttachOrImg(att,id);
			}
		}
    }
    
    /**
     * Removes mail id mid from one Attach row. If mid is the only id, the file is deleted from the
     * image folder (type other than 0) or the attachment folder (type null or 0), and the row is
     * deleted too. Otherwise mid and one adjacent comma are cut out.
     */
    private void deleteAttachOrImg(Attach att,String mid) throws IOException{
		String ids=att.getMailid();
		if(ids.equals(mid)){//使用该文件的只有针对mid的一个邮件，直接删除文件
			String accountId=SysContext.getAccountId();
			File dir;
			if(att.getType()!=null&&!att.getType().equals(0)){
				dir=DirConfig.getImageDir(accountId);//本地图片目录
			}else{
				dir=DirConfig.getMailAttachDir(accountId);//本地附件目录
			}
			File file=new File(dir,att.getRandomname());
			if(file.exists()){
				file.delete();//删除附件文件
			}
			attachDao.delete(att.getId());
		}else{
			int index=ids.indexOf(mid);
			if(index==0){//如果在前面
				// At the front, mid and the comma after it are dropped: "b,c" minus "b" gives "c".
				ids=ids.substring(mid.length()+1);//则去掉前面mailid和逗号
			}else if(index!=-1){//如果在中间或末尾
				// In the middle or at the end, the comma before mid is dropped: "a,b,c" minus "b"
				// gives "a" + ",c" = "a,c", and "a,b" gives "a". If mid is absent (index -1), the
				// list is saved unchanged.
				ids=ids.substring(0, index-1)+ids.substring(index+mid.length());
			}
			att.setMailid(ids);
			attachDao.update(att);
		}
	}
    
    /**
     * Stars the listed inbox mails of the current user by setting folderconfigid to "1", the value
     * starInboxList filters on. Starred mail is then also kept out of deleteInbox.
     */
    public void starInbox(String ids){
    	Long userid=SysContext.getUser().getId();
    	String[] idArr=ids.split(":");
    	String hql="from com.ralnozo.oa.mail.model.Inbox as box where box.userid=:userid and box.id in (:idArr)";
    	Map params=new HashMap();
    	params.put("userid", userid);
    	params.put("idArr", idArr);
    	List<Inbox> list=inboxDao.findByNamedParams(hql, params);
    	for(int i=0;i<list.size();i++){
    		Inbox box=list.get(i);
    		box.setFolderconfigid("1");
    		inboxDao.update(box);
		}
    }
    
    /**
     * Unstars the listed inbox mails. Rows already null or empty are skipped, and the rest are set
     * to null.
     */
    public void unstarInbox(String ids){
    	Long userid=SysContext.getUser().getId();
    	String[] idArr=ids.split(":");
    	String hql="from com.ralnozo.oa.mail.model.Inbox as box where box.userid=:userid and box.id in (:idArr)";
    	Map params=new HashMap();
    	params.put("userid", userid);
    	params.put("idArr", idArr);
    	List<Inbox> list=inboxDao.findByNamedParams(hql, params);
    	for(int i=0;i<list.size();i++){
    		Inbox box=list.get(i);
    		//可能会存在folderconfigid=''或者为null两种情况，取消收藏后置为null
    		if(box.getFolderconfigid()==null||box.getFolderconfigid().length()==0){
    			continue;
    		}
    		box.setFolderconfigid(null);
    		inboxDao.update(box);
		}
    }
    
    /**
     * Creates a contact when cid is null, or otherwise updates it after an ownership check. cid
     * must be numeric, and the owner is always reset to the current user.
     */
    public void saveContact(String cid,Map values){
    	Long userid=SysContext.getUser().getId();
    	String useridStr=String.valueOf(userid);
    	Contact contact=null;
    	if(cid!=null){
    		Long id=Long.valueOf(cid);
    		contact=contactDao.get(id);
    		verifyUseridStr(contact.getUserid());
    	}else{
    		contact=contactDao.newEntity();
    	}
    	contact.setName((String)values.get("name"));
    	contact.setEmail((String)values.get("email"));
    	contact.setUserid(useridStr);
    	contact.setUnit((String)values.get("unit"));
    	contact.setPost((String)values.get("post"));
    	contact.setAddr((String)values.get("addr"));
    	contact.setMobile((String)values.get("mobile"));
    	contact.setPhone((String)values.get("phone"));
    	contact.setFax((String)values.get("fax"));
    	if(cid!=null){
    		contactDao.update(contact);
    	}else{
    		contactDao.save(contact);
    	}
    }
    
    /**
     * Returns one contact, after a numeric parse of cid and an ownership check, under "contact"
     * with code 100.
     */
    public Map openContact(String cid){
    	Long id=Long.valueOf(cid);
    	Contact contact=contactDao.get(id);
    	verifyUseridStr(contact.getUserid());
    	Map result=new HashMap();
    	result.put("code", 100);
    	result.put("contact", contact);
    	return result;
    }
    
    /**
     * Deletes the listed contacts owned by the current user. ids is colon-separated, and ids are
     * compared as strings through the cast.
     */
    public void deleteContact(String ids){
    	Long userid=SysContext.getUser().getId();
    	String useridStr=String.valueOf(userid);
    	String[] idArr=ids.split(":");
    	String hql="from com.ralnozo.oa.mail.model.Contact as co where co.userid=:useridStr and cast(co.id as string) in (:idArr)";
    	Map params=new HashMap();
    	params.put("useridStr", useridStr);
    	params.put("idArr", idArr);
    	List<Contact> list=contactDao.findByNamedParams(hql, params);
    	for(int i=0;i<list.size();i++){
    		Contact co=list.get(i);
    		contactDao.delete(co.getId());
    	}
    }
    
    /**
     * Creates or updates a mail-server account from form values, with checkboxes read as "on". The
     * stored password is taken from the form as given.
     */
    public void saveServer(String sid,Map values){
    	Long userid=SysContext.getUser().getId();
    	String useridStr=String.valueOf(userid);
    	boolean isdefault=false;
    	if(values.containsKey("isdefault")&&((String)values.get("isdefault")).equals("on")){
    		isdefault=true;
    	}
    	boolean isdelete=false;
    	if(values.containsKey("isdelete")&&((String)values.get("isdelete")).equals("on")){
    		isdelete=true;
    	}
    	boolean popssl=false;
    	if(values.containsKey("popssl")&&((String)values.get("popssl")).equals("on")){
    		popssl=true;
    	}
    	boolean smtpssl=false;
    	if(values.containsKey("smtpssl")&&((String)values.get("smtpssl")).equals("on")){
    		smtpssl=true;
    	}
    	// Before saving a new default, the first existing default account is cleared. If it is the
    	// one being edited, the setIsdefault below sets it back to true.
    	if(isdefault){
    		String hql="from com.ralnozo.oa.mail.model.Server as s where s.userid=? and s.isdefault=1";
    		List list=serverDao.find(hql, useridStr);
    		if(list.size()!=0){
    			Server se=(Server)list.get(0);
        		se.setIsdefault(false);
        		serverDao.update(se);
    		}
    	}
    	Server server=null;
    	if(sid!=null){
    		Long id=Long.valueOf(sid);
    		server=serverDao.get(id);
    		verifyUseridStr(server.getUserid());
    	}else{
    		server=serverDao.newEntity();
    	}
    	server.setUserid(useridStr);
    	server.setIsdefault(isdefault);
    	server.setUsername((String)values.get("username"));
    	server.setSrcfrom((String)values.get("srcfrom"));
    	server.setPassword((String)values.get("password"));
    	server.setPop((String)values.get("pop"));
    	server.setPopssl(popssl);
    	server.setPopport((String)values.get("popport"));
    	server.setSmtp((String)values.get("smtp"));
    	server.setSmtpssl(smtpssl);
    	server.setSmtpport((String)values.get("smtpport"));
    	server.setServer((String)values.get("server"));
    	server.setIsdelete(isdelete);
    	if(sid!=null){
    		serverDao.update(server);
    	}else{
    		serverDao.save(server);
    	}
    }
    
    /**
     * Returns one server account after an ownership check, under "server" with code 100.
     */
    public Map openServer(String sid){
    	Long id=Long.valueOf(sid);
    	Server server=serverDao.get(id);
    	verifyUseridStr(server.getUserid());
    	Map result=new HashMap();
    	result.put("code", 100);
    	result.put("server", server);
    	return result;
    }
    
    /**
     * Deletes the listed server accounts owned by the current user, comparing the string-cast id
     * with the colon-separated ids.
     */
    public void deleteServer(String ids){
    	Long userid=SysContext.getUser().getId();
    	String useridStr=String.valueOf(userid);
    	String[] idArr=ids.split(":");
    	String hql="from com.ralnozo.oa.mail.model.Server as se where se.userid=:useridStr and cast(se.id as string) in (:idArr)";
    	Map params=new HashMap();
    	params.put("useridStr", useridStr);
    	params.put("idArr", idArr);
    	List<Server> list=serverDao.findByNamedParams(hql, params);
    	for(int i=0;i<list.size();i++){
    		Server se=list.get(i);
    		serverDao.delete(se.getId());
    	}
    }
    
    /**
     * Stores uploaded files. With an existing draft id, files go straight to the attachment folder
     * with Attach rows, and the draft's file list comes back with isAll true. Without one, files
     * go to the temp folder; only they return, with isAll false, and are linked later via
     * saveDraft or sendMailSave.
     */
    public ExtDirectFormPostResult uploadAttach(MultipartFile[] files,String mid) throws IOException{
    	String accountId=SysContext.getAccountId();
    	ExtDirectFormPostResult result=new ExtDirectFormPostResult();
    	File dir=null;
    	List attachList=null;
    	boolean isAll=true;
    	if(mid!=null&&mid.length()!=0){//存在mailid，写入本地
    		Draft draft=draftDao.get(mid);
    		verifyUserid(draft.getUserid());
        	dir=DirConfig.getMailAttachDir(accountId);//本地附件目录
        	// AttachUtil.saveAttach returns one map per file with fileName, randomName and an
        	// Integer size, the keys read below.
        	attachList=AttachUtil.saveAttach(files, dir);//文件写入本地附件目录
        	for(int i=0;i<attachList.size();i++){
        		Map att=(Map)attachList.get(i);
        		String fileName=(String)att.get("fileName");
        		String randomName=(String)att.get("randomName");
        		int size=(Integer)att.get("size");
        		Attach attach=attachDao.newEntity();
        		attach.setMailid(mid);
        		attach.setFilename(fileName);
        		attach.setRandomname(randomName);
        		attach.setMsize(size);
        		attach.setType(0);
                attachDao.save(attach);
        	}
        	String hql="select new map(att.filename as fileName,att.randomname as randomName) from com.ralnozo.oa.mail.model.Attach"
    				+ " as att where att.mailid=? and (att.type is null or att.type=0)";
        	// The list matches mailid exactly, so rows whose list also names other mails, like
        	// "m1,m2", are not among the returned entries.
        	attachList=attachDao.find(hql, mid);
        	if(attachList.size()!=0){
        		draft.setHasattach(true);
        		draftDao.update(draft);
        	}
    	}else{
    		isAll=false;
    		dir=DirConfig.getMailTempDir(accountId);//附件缓存目录
    		attachList=AttachUtil.saveAttach(files, dir);//文件写入缓存目录
    	}
    	result.setSuccess(true);
    	result.addResultProperty("isAll", isAll);
    	result.addResultProperty("attachList", attachList);
		return result;
    }
    
    /**
     * Removes attachments given as "fileName;randomName" entries joined by commas. For a draft,
     * shared rows are detached and sole-use files deleted, and hasattach is cleared when no file
     * attachments remain. For temp uploads, the temp files are deleted and the removed entries
     * returned.
     */
    public Map deleteAttach(String attachs,String mid) throws IOException{
    	String[] attArr=attachs.split(",");
    	List attList=new ArrayList();
    	for(int i=0;i<attArr.length;i++){
    		String[] arr=attArr[i].split(";");
    		Map map=new HashMap();
    		map.put("fileName", arr[0]);
    		map.put("randomName", arr[1]);
    		attList.add(map);
    	}
    	String accountId=SysContext.getAccountId();
    	Map result=new HashMap();
    	File dir=null;
    	List attachList=new ArrayList();
    	boolean isAll=true;
    	if(mid!=null&&mid.length()!=0){//存在mailid，从本地附件中删除
    		verifyUserid(draftDao.get(mid).getUserid());
        	dir=DirConfig.getMailAttachDir(accountId);//本地附件目录
        	//删除附件文件
        	for(int i=0;i<attList.size();i++){
        		Map att=(Map)attList.get(i);
        		String randomName=(String)att.get("randomName");
        		String hql="from com.ralnozo.oa.mail.model.Attach as att where att.mailid like ? and att.randomname=?";
        		// findUnique expects at most one row with this random name among those listing the
        		// draft.
        		Attach attach=(Attach)attachDao.findUnique(hql, "%"+mid+"%",randomName);
        		if(attach!=null){
        			deleteAttachOrImg(attach,mid);
        		}
        	}
        	String hql="select new map(att.filename as fileName,att.randomname as randomName) from com.ralnozo.oa.mail.model.Attach"
    				+ " as att where att.mailid like ? and (att.type is null or att.type=0)";
        	attachList=attachDao.find(hql, "%"+mid+"%");
        	// No file attachments left, so the draft's hasattach is cleared; images of type 1 do
        	// not count.
        	if(attachList.size()==0){
        		Draft draft=draftDao.get(mid);
        		draft.setHasattach(false);
        		draftDao.update(draft);
        	}
    	}else{
    		isAll=false;
    		dir=DirConfig.getMailTempDir(accountId);//附件缓存目录
        	for(int i=0;i<attList.size();i++){
        		Map att=(Map)attList.get(i);
        		String randomName=(String)att.get("randomName");
        		try {
        			// Names that resolve outside the temp folder, and any failure while deleting,
        			// skip that entry without failing the call, so only entries actually deleted
        			// are returned.
        			if(!isInDir(dir,new File(dir,randomName))){
        				continue;
        			}
        			AttachUtil.deleteAttach(dir, randomName);
            		attachList.add(att);
				} catch (Exception e) {
					continue;
				}
        	}
    	}
    	result.put("code", 100);
    	result.put("isAll", isAll);
    	result.put("attachList", attachList);
    	return result;
    }
    
    /**
     * Serves an attachment from the permanent folder, or else from the temp folder. Both lookups
     * require the resolved file to lie inside its folder, and the result is null when neither has
     * it.
     */
    public ResponseEntity<byte[]> downloadMailAttach(String fileName,String randomName) throws Exception{
    	String accountId=SysContext.getAccountId();
    	ResponseEntity<byte[]> response=null;
    	File dir=DirConfig.getMailAttachDir(accountId);//本地附件目录
    	File file=new File(dir,randomName);
    	if(file.exists()&&isInDir(dir,file)){
    		response=AttachUtil.download(dir, fileName, randomName);
    	}else{
        	dir=DirConfig.getMailTempDir(accountId);//附件缓存目录
        	file=new File(dir,randomName);
        	if(file.exists()&&isInDir(dir,file)){
        		response=AttachUtil.download(dir, fileName, randomName);
        	}
    	}
    	return response;
	}
    
    /**
     * Canonical paths resolve "." and ".." segments, so a file name that climbs out of dir fails.
     * The separator is appended first so a sibling like ".../attach2/x" does not pass as being
     * inside ".../attach".
     */
    private boolean isInDir(File dir,File file) throws IOException{
    	String base=dir.getCanonicalPath();
    	if(!base.endsWith(File.separator)){
    		base+=File.separator;
    	}
    	return file.getCanonicalPath().startsWith(base);
    }
    
    /**
     * Merges duplicate Attach rows with the same random name into the first, whose mailid becomes
     * all their lists joined by commas. Three rows for m1, m2 and m3 end as one row "m1,m2,m3",
     * the one-row-per-file layout the rest of this class relies on.
     */
    public void oldAttachProcess(){
    	String hql="select att.randomname from com.ralnozo.oa.mail.model.Attach att group by att.randomname";
    	List<String> rs=attachDao.find(hql);
    	for(int i=0;i<rs.size();i++){
    		String randomname=rs.get(i);
    		String hql1="from com.ralnozo.oa.mail.model.Attach att where att.randomname=?";
    		List<Attach> list=attachDao.find(hql1, randomname);
    		if(list.size()>1){
    			Attach att0=list.get(0);
    			String mailid=att0.getMailid();
    			for(int j=1;j<list.size();j++){
    				Attach att=list.get(j);
    				mailid+=","+att.getMailid();
    				attachDao.delete(att.getId());
    			}
    			att0.setMailid(mailid);
    			attachDao.update(att0);
    		}
    	}
    }
    
    /**
     * Counts the current user's unread inbox mails (status 0); openInbox sets status 1 on first
     * open, lowering this count.
     */
    public int getUnreadMailCount(){
    	String hql="from com.ralnozo.oa.mail.model.Inbox box where box.userid=? and box.status=0";
    	Long userid=SysContext.getUser().getId();
    	int count=inboxDao.getTotal(hql, userid);
    	return count;
    }
}
