/*
 * Stores mail as an Inbox row with isouter true and status 0, built from a map of header and body
 * values, then stores one Attach row per file attachment and per inline image, all keyed by the
 * new row's id. getMailuids and saveMailuid read and record uid values per server, and sendSuccess
 * sets an Outbox row's status to 1. The class-level @Transactional runs each public method in a
 * Spring transaction, so a mail and its Attach rows are committed or rolled back together.
 */
package com.ralnozo.oa.mail.service;

import com.ralnozo.oa.mail.dao.AttachDao;
import com.ralnozo.oa.mail.dao.ContactDao;
import com.ralnozo.oa.mail.dao.DraftDao;
import com.ralnozo.oa.mail.dao.InboxDao;
import com.ralnozo.oa.mail.dao.MailuidDao;
import com.ralnozo.oa.mail.dao.OutboxDao;
import com.ralnozo.oa.mail.dao.ServerDao;
import com.ralnozo.oa.mail.dao.TrashDao;
import com.ralnozo.oa.mail.model.Attach;
import com.ralnozo.oa.mail.model.Inbox;
import com.ralnozo.oa.mail.model.Mailuid;
import com.ralnozo.oa.mail.model.Outbox;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
public class OuterMailTransactional {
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
	private MailuidDao mailuidDao;
	
	public void saveMail(Map<String,Object> ma,List< Map> attachs,Map<String, Map> imgs){
		String subject = (String) ma.get("subject");
		String mfrom = (String)ma.get("mfrom");
		String fromtext = (String)ma.get("fromtext");
		String mto = (String) ma.get("mto");
		String totext = (String) ma.get("totext");
		String cc = (String) ma.get("cc");
		String cctext = (String) ma.get("cctext");
		String bcc = (String) ma.get("bcc");
		String bcctext = (String) ma.get("bcctext");
		Date mtime = (Date)ma.get("mtime");
		// msize, isreplysign, important and hasattach are unboxed, so a missing key or null value
		// throws NullPointerException here before anything is saved, and a value of another type
		// throws ClassCastException.
		int msize = (Integer) ma.get("msize");
		boolean isreplysign = (Boolean) ma.get("isreplysign");
		int important = (Integer) ma.get("important");
		String mtext = (String)ma.get("mtext");
		boolean hasattach = (Boolean) ma.get("hasattach");
		Long userid = (Long) ma.get("userid");
		
		Inbox mail = inboxDao.newEntity();
		mail.setSubject(subject);
		mail.setMfrom(mfrom);
		mail.setFromtext(fromtext);
		mail.setMto(mto);
		mail.setTotext(totext);
		mail.setCc(cc);
		mail.setCctext(cctext);
		mail.setBcc(bcc);
		mail.setBcctext(bcctext);
		mail.setMtime(mtime);
		mail.setMsize(msize);
		mail.setIsreplysign(isreplysign);
		mail.setImportant(important);
		mail.setMtext(mtext);
		mail.setHasattach(hasattach);
		mail.setIsouter(true);
		mail.setCreatetime(new java.util.Date());
		mail.setType("Inbox");
		mail.setUserid(userid);
		mail.setStatus(0);
		
		// The id returned by save is cast to String and becomes the mailid of every Attach row
		// below.
		String mailid = (String)inboxDao.save(mail);
		
		// attachs must not be null, and an empty list saves no file rows; each map supplies
		// filename, randomname and msize, and the row gets type 0.
		if(attachs.size()!=0){
			for(int i=0;i<attachs.size();i++){
				Map map = attachs.get(i);
				Attach att = attachDao.newEntity();
				att.setMailid(mailid);
				att.setFilename((String)map.get("filename"));
				att.setRandomname((String)map.get("randomname"));
				att.setMsize((Integer)map.get("msize"));
				att.setType(0);
				attachDao.save(att);
			}
		}
		
		// Inline images are stored the same way but with type 1; the contentId key only selects
		// the map and is not saved, and imgs must not be null.
		if(!imgs.isEmpty()){
			for(String contentId:imgs.keySet()){
				Map map = imgs.get(contentId);
				Attach att = attachDao.newEntity();
				att.setMailid(mailid);
				att.setFilename((String)map.get("filename"));
				att.setRandomname((String)map.get("randomname"));
				att.setMsize((Integer)map.get("msize"));
				att.setType(1);
				attachDao.save(att);
			}
		}	
	}
	
	/**
	 * Loads the Outbox row by id and saves it back with status 1, both inside one transaction.
	 */
	public void sendSuccess(String id){
		Outbox outbox = outboxDao.get(id);
		outbox.setStatus(1);
		outboxDao.update(outbox);
	}
	
	@SuppressWarnings("unchecked")
	public List<String> getMailuids(Long serverid){
		// HQL returning only the uid column of Mailuid rows whose serverid matches the single
		// positional parameter.
		String hql = "select muid.uid from com.ralnozo.oa.mail.model.Mailuid as muid where muid.serverid=?";
		List<String> uidList = mailuidDao.find(hql,serverid);
		return uidList;
	}
	
	/**
	 * Records one uid for a server and user, stamped with the current time; nothing here rejects a
	 * uid already stored for that server.
	 */
	public void saveMailuid(String uid, Long serverid, Long userid){
		Mailuid muid = mailuidDao.newEntity();
		muid.setUid(uid);
		muid.setUserid(userid);
		muid.setServerid(serverid);
		muid.setDate(new java.util.Date());
		mailuidDao.save(muid);
	}
}
