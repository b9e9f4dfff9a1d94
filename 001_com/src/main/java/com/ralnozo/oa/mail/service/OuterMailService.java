/*
 * Sends a user's stored outgoing mail through that user's SMTP account, and pulls new mail from
 * every POP3 or IMAP account the user has configured. On the send path, sendOuterMailAsync loads
 * the Outbox row and sendOne builds a MIME message from its fields and attachment rows and sends
 * it. Then the row is marked sent and the user is notified. On the receive path, getOuterMailAsync
 * walks each account and skips deleted or already-read messages. parseMessage and parseContent
 * split each new message into header fields, body text, inline images and attachments. saveFile
 * writes each file under a random name in a temporary directory, and the files are moved to their
 * final directories before outerMailTransactional.saveMail persists the result.
 */
package com.ralnozo.oa.mail.service;

import com.sun.mail.pop3.POP3Folder;
import com.sun.mail.pop3.POP3Message;
import com.ralnozo.oa.base.util.ImageUtil;
import com.ralnozo.oa.im.service.ImService;
import com.ralnozo.oa.mail.dao.AttachDao;
import com.ralnozo.oa.mail.dao.ContactDao;
import com.ralnozo.oa.mail.dao.DraftDao;
import com.ralnozo.oa.mail.dao.InboxDao;
import com.ralnozo.oa.mail.dao.OutboxDao;
import com.ralnozo.oa.mail.dao.ServerDao;
import com.ralnozo.oa.mail.dao.TrashDao;
import com.ralnozo.oa.mail.model.Attach;
import com.ralnozo.oa.mail.model.Outbox;
import com.ralnozo.oa.mail.model.Server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.UIDFolder;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.stereotype.Component;
import org.springframework.util.FileCopyUtils;

@Component
@EnableAsync
public class OuterMailService {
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
	/**
	 * Persists the mail work done here: the sent flag, the stored POP3 UIDs and each parsed
	 * incoming mail.
	 */
	@Autowired
	private OuterMailTransactional outerMailTransactional;
	/**
	 * Receives a text marker for the user once a send or a fetch run has finished.
	 */
	@Autowired
	private ImService imService;
	
	//发送邮件-----------------------
	@Async
	public void sendOuterMailAsync(String id,File attachDir,File imageDir,Long userid) throws MessagingException, UnsupportedEncodingException {
	   // If sendOne throws, the exception skips the sent flag and the notification below, so the
	   // outbox row stays unsent.
	   Outbox outbox = outboxDao.get(id);	
	   sendOne(outbox,attachDir,imageDir,userid);
	   outerMailTransactional.sendSuccess(id);
	   imService.send(userid, "outerMailSendReturn@100");
	}

	/**
	 * Looks up the sending account by three values: the owner's id, the sender address (srcfrom)
	 * and the sender display name (username). It builds a multipart message with the HTML body,
	 * inline images and file attachments, then sends it with that account's credentials.
	 */
	private void sendOne(Outbox out,File attachDir,File imageDir,Long userid) throws MessagingException, UnsupportedEncodingException { 
		//配置邮件的服务器
		String useridStr = String.valueOf(userid);
		String hql = "from com.ralnozo.oa.mail.model.Server as s where s.userid=? and s.srcfrom=? and s.username=?";
		String mfrom = out.getMfrom();
		String fromtext = out.getFromtext();
		Server server = serverDao.findUnique(hql, useridStr,mfrom,fromtext);
		//协议硬编码smtp
		String protocol = "smtp";
		String host = server.getSmtp();
		String port = server.getSmtpport();
		String user = server.getSrcfrom();
		String password = server.getPassword();
		boolean ssl = server.getSmtpssl();
		//如果数据库端口为空则自动填充
		if (port==null || port.length()==0)
			port = getDefaultPort(protocol, ssl);
		// A fresh Session is built per send, so each outbox row uses its own account's host, port
		// and SSL settings.
		Properties prop = new Properties();
		prop.setProperty("mail.transport.protocol", protocol);
		prop.setProperty("mail.host", host);
		prop.setProperty("mail.smtp.port", port);
		prop.setProperty("mail.smtp.auth", "true");
		// With SSL on, the socket factory is forced to SSL and the fallback is disabled, so the
		// connection never drops back to plain text.
		if (ssl) {
			prop.setProperty("mail.smtp.ssl.enable", "true");
			prop.setProperty("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
			prop.setProperty("mail.smtp.socketFactory.fallback", "false");
			prop.setProperty("mail.smtp.socketFactory.port", port);
		}
		Session session = Session.getInstance(prop);
		//创建邮件
		MimeMessage msg = new MimeMessage(session);
		//设置邮件发送人与发送人名字
		InternetAddress from = new InternetAddress();
		from.setAddress(out.getMfrom());
		from.setPersonal(out.getFromtext());
		msg.setFrom(from);
		// 设置主送人
		if (out.getTotext()!=null && out.getTotext().length()!=0) {
			InternetAddress[] tos = createAddress(out.getTotext());
			msg.setRecipients(Message.RecipientType.TO, tos);
		}
		// 设置抄送
		if (out.getCctext()!=null && out.getCctext().length()!=0) {
			InternetAddress[] ccs = createAddress(out.getCctext());
			msg.setRecipients(Message.RecipientType.CC, ccs);
		}
		// 设置密送
		if (out.getBcctext()!=null && out.getBcctext().length()!=0) {
			InternetAddress[] bccs = createAddress(out.getBcctext());
			msg.setRecipients(Message.RecipientType.BCC, bccs);
		}
		// 设置主题
		msg.setSubject(out.getSubject());
		// 设置邮件发送时间
		msg.setSentDate(new Date());
		// 设置优先级
		Integer important = out.getImportant();
		// Maps the stored importance to X-Priority: 1 gives "1", 3 gives "5", anything else gives
		// "3". getPriority maps these back to 1, 3 and 2 on receipt.
		String priority = "3";
		if (important.equals(1)){
			priority = "1";
		}else if(important.equals(3)){
			priority = "5";
		}
		msg.addHeader("X-Priority", priority);
		// 设置回执
		if (out.getIsreplysign())
			msg.addHeader("Disposition-Notification-To", out.getMfrom());
		// 设置邮件主体
		MimeMultipart mp = new MimeMultipart();  
		String mtext = out.getMtext();
		//内嵌图片
		String hqlAtt = "from com.ralnozo.oa.mail.model.Attach as att where att.mailid like ? and att.type=1";
		List<Attach> attList = attachDao.find(hqlAtt,"%"+out.getId()+"%");
		if (attList.size()!=0) {
			MimeMultipart mpRelated = new MimeMultipart("related");
			for (int i=0;i<attList.size();i++) {
				Attach att = attList.get(i);
				File attFile = new File(imageDir,att.getRandomname());
				
				MimeBodyPart bp = new MimeBodyPart();
				DataSource dataSource = new FileDataSource(attFile);
				bp.setDataHandler(new DataHandler(dataSource));
				// Builds a random 6-digit number from 100000 to 999999 and prefixes it to the file
				// name. For example, Math.random()=0.5 gives (0.5*9+1)*100000 = 550000, so
				// "logo.png" becomes "550000logo.png". It is used as the part's Content-ID in
				// angle brackets and as "cid:550000logo.png" in the HTML.
				String contentID = ((int) ((Math.random() * 9 + 1) * 100000))+att.getFilename();
				bp.setContentID("<"+contentID+">");
				String randomName = att.getRandomname();
				// When the image's src URL is found in the HTML, it is replaced by the cid
				// reference. Otherwise the image is still attached but nothing in the body points
				// at it.
				String url = ImageUtil.findSrcUrl(mtext, randomName);
				if (url!=null)
				   mtext = mtext.replace(url, "cid:"+contentID);
				mpRelated.addBodyPart(bp);
			}
			MimeBodyPart text = new MimeBodyPart();
			text.setContent(mtext, "text/html;charset=UTF-8");
			// The HTML goes in at index 0 so it is the root part of multipart/related.
			// parseContent on the receiving side likewise reads part 0 as the body.
			mpRelated.addBodyPart(text, 0);
			MimeBodyPart bpRelated = new MimeBodyPart();
			bpRelated.setContent(mpRelated);
			// The related block is nested as one part of the outer multipart, so the file
			// attachments added below sit beside it.
			mp.addBodyPart(bpRelated);
		}else {//没有内嵌图片
			MimeBodyPart text = new MimeBodyPart();
			text.setContent(mtext, "text/html;charset=UTF-8");
			mp.addBodyPart(text);
		}
		//附件
		hqlAtt = "from com.ralnozo.oa.mail.model.Attach as att where att.mailid like ? and att.type=0";
		attList = attachDao.find(hqlAtt,"%"+out.getId()+"%");
		if (attList.size()!=0) {
			for (int i=0;i<attList.size();i++) {
				Attach att = attList.get(i);
	            if (att.getType()==null || att.getType()==0) {
					File attFile = new File(attachDir,att.getRandomname());
					MimeBodyPart bp = new MimeBodyPart();
					DataSource dataSource = new FileDataSource(attFile);
					bp.setDataHandler(new DataHandler(dataSource));
					// RFC 2047 encoding keeps non-ASCII file names intact in the header.
					// decodeText reverses it on receipt.
					bp.setFileName(MimeUtility.encodeText(att.getFilename(), "UTF-8", null));
					mp.addBodyPart(bp);
				} 
			}
		}
		msg.setContent(mp);
		//发送
		Address[] addresses = msg.getAllRecipients();//获取邮件的所有收件人的地址
		// Authenticates with the account's srcfrom as the user name, together with its password.
		Transport.send(msg, addresses, user, password); 
	}
	
	//多个联系人收件人，抄送人，密送人的构造方法
	private InternetAddress[] createAddress(String nameAndAddrStr) throws UnsupportedEncodingException {
		String[] arr = nameAndAddrStr.split(",");
		InternetAddress[] address = new InternetAddress[arr.length];
		for (int i=0;i<arr.length;i++) {
			String na = arr[i];
			String name = "";
			String addr = "";
			// 如果带有尖括号，则是 name<addr>
			if (na.indexOf("<")!=-1) {
				// The name is everything before "<" and the address is the text between "<" and
				// ">". An entry with "<" but no ">" makes substring throw.
				int begin = (na.indexOf("<") + 1);
				int end = na.indexOf(">");
				addr = na.substring(begin, end);
				name = na.substring(0, begin - 1);
			} else {
				addr = na;
				name = na;
			}
			addr = addr.trim();
			address[i] = new InternetAddress(addr, name);
		}
		return address;
	}
	
	//接受邮件-----------------------
	@Async
	public void getOuterMailAsync(Long userid,File tempDir,File attachDir,File imgDir,String imgPath) throws MessagingException {
		//查询服务器配置信息
		String useridStr = String.valueOf(userid);
		// Every account row the user owns is fetched in turn. A failure in one account is caught
		// below, and the loop moves on to the next.
		String hql = "from com.ralnozo.oa.mail.model.Server as server where server.userid=?";
		List list = serverDao.find(hql,useridStr);
		//依次处理每个邮箱
		for (int i=0;i<list.size();i++) {
			Server server = (Server) list.get(i);
			// Any protocol value other than "pop3" gets the IMAP properties.
			String protocol = server.getServer();
			String host = server.getPop();
			String port = server.getPopport();
			String user = server.getSrcfrom();
			String password = server.getPassword();
			boolean ssl = server.getPopssl();
			boolean delete = server.getIsdelete();
			if (port==null || port.length()==0)
				port = getDefaultPort(protocol, ssl);
			//设置连接属性
			Properties prop = new Properties();
			prop.setProperty("mail.store.protocol", protocol);
			if (protocol.equals("pop3")) {
				prop.setProperty("mail.pop3.host", host);
				prop.setProperty("mail.pop3.port", port);
				if (ssl) {
					prop.setProperty("mail.pop3.ssl.enable", "true");
					prop.setProperty("mail.pop3.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
					prop.setProperty("mail.pop3.socketFactory.fallback", "false");
					prop.setProperty("mail.pop3.socketFactory.port", port);
				}
			}else {
				prop.setProperty("mail.imap.host", host);
				prop.setProperty("mail.imap.port", port);
				if (ssl) {
					prop.setProperty("mail.imap.ssl.enable", "true");
					prop.setProperty("mail.imap.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
					prop.setProperty("mail.imap.socketFactory.fallback", "false");
					prop.setProperty("mail.imap.socketFactory.port", port);
				}
			}
			Session session = Session.getInstance(prop);
			// getStore() picks its provider from mail.store.protocol set above.
			Store store = session.getStore();
			Folder folder = null;
			// The folder is opened READ_WRITE so the SEEN and DELETED flags can be set.
			// close(true) below then expunges the deleted messages.
			try {
			// 登录……pop3协议和imap协议都是这个函数，只不过protocol是没有s的。
			store.connect(host, user, password);
			// 获取邮件收件箱……getFolder 里面是inbox中没有s 的。
			folder = store.getFolder("inbox"); 
			//打开收件箱
			folder.open(Folder.READ_WRITE);
			POP3Folder pop3Folder = null;
			// 获得收件箱里邮件总数
			int count = folder.getMessageCount();
			System.out.println("邮件数量：" + count);
			// 获得收件箱里的所有邮件列表
			Message[] messages = folder.getMessages();
			//预先加载uid与标记
			FetchProfile fp = new FetchProfile();
			// Fetches UIDs and flags for all messages in one batch, instead of one server call per
			// message.
			fp.add(UIDFolder.FetchProfileItem.UID);//加载uid
			fp.add(FetchProfile.Item.FLAGS); //加载标记
			folder.fetch(messages, fp);
			// getting the defined log table of uid
			List<String> uidList = null;
			// POP3 keeps no read state for the client, so messages already handled are recognised
			// by UIDs stored in the database. IMAP uses the SEEN flag instead, and uidList stays
			// null for IMAP.
			if (protocol.equals("pop3")) {
				uidList = outerMailTransactional.getMailuids(server.getId()); 
			}
			// read mails one by one
			for (int j = 0; j < messages.length; j++) {
				// The catch is per message, so one unparseable message does not stop the rest. Its
				// UID is not saved, so it is tried again on the next run.
				try {
					System.out.println("第"+j+"封邮件");
					// The folder is reopened if it has closed while the loop was running.
					if (!messages[j].getFolder().isOpen())
						// open the connection for the folder of message
						messages[j].getFolder().open(Folder.READ_WRITE);
					//判断是否已经读取，用uid判断
					Message msg = (Message) (messages[j]);
					boolean isDELETED = msg.getFlags().contains(Flags.Flag.DELETED);//判断是否已删除
					boolean isSEEN = false;//先声明是否已读取，再对此进行下一步判定赋值
					String uid = null;
					if (protocol.equals("imap")) {
						isSEEN = msg.getFlags().contains(Flags.Flag.SEEN);
					}else {
						// change to pop3Folder which has the method of getUID(Message) 
						if (pop3Folder==null)
							pop3Folder = (POP3Folder) folder;
						uid = pop3Folder.getUID(msg);
						// A UID already in the stored list counts as read.
						if (uidList.contains(uid)) 
							isSEEN = true;
					}
					System.out.println("isDELETED:"+isDELETED);
					System.out.println("isSEEN:"+isSEEN);
					// Only messages that are neither deleted nor read are parsed. The UID is saved
					// or SEEN is set only after parseMessage returns without throwing.
					if (!isDELETED && !isSEEN) {
						//解析邮件
						parseMessage(msg,userid,tempDir,attachDir,imgDir,imgPath);
						if (protocol.equals("pop3")) {
							//save this uid to database
							outerMailTransactional.saveMailuid(uid, server.getId(), userid);
							//release the cached message data
							POP3Message msgPOP3 = (POP3Message)msg;
							// invalidate(true) drops the cached message content, which keeps
							// memory from growing across a large mailbox.
							msgPOP3.invalidate(true);
						}else
							//设置已读
							msg.setFlag(Flags.Flag.SEEN, true);
						// Only flags the message. The server removes it when the folder is closed
						// with expunge.
						if (delete)
							msg.setFlag(Flags.Flag.DELETED, true);
					}
				} catch (Exception e) {
				    System.out.println("第 "+j+"封邮件异常");
				}
			}
			} catch (Exception e) {
				// A failure here ends the current account only, and the finally block still closes
				// the connection.
				System.out.println("邮箱 "+user+" 收取异常");
			} finally {
			//关闭收件箱和邮件服务器
			try {
				// The nested finally closes the store even if closing the folder throws.
				if (folder != null && folder.isOpen())
					folder.close(true);
			} finally {
				store.close();
			}
			}
		}	
		// Sent once after every account has been tried, whatever errors were logged along the way.
		imService.send(userid, "outerMailGetReturn@100");
	}

	/**
	 * Collects the header fields, body and file metadata into one map. Inline-image and attachment
	 * files are moved from tempDir to their final directories before saveMail is called. Only the
	 * first From address is used.
	 */
	public void parseMessage(Message msg,Long userid,File tempDir,File attachDir,File imgDir,String imgPath) throws MessagingException, IOException {
		Map ma = new HashMap();
		String subject = msg.getSubject();
		ma.put("subject", subject);
		System.out.println(subject);
		InternetAddress from = (InternetAddress) msg.getFrom()[0];
		String mfrom = from.getAddress();
		String fromtext = from.getPersonal();
		ma.put("mfrom", mfrom);
		ma.put("fromtext", fromtext);
		String[] toArr = getRecipients(msg,Message.RecipientType.TO);
		String mto = toArr[0];
		String totext = toArr[1];
		ma.put("mto", mto);
		ma.put("totext", totext);
		String[] ccArr = getRecipients(msg,Message.RecipientType.CC);
		String cc = ccArr[0];
		String cctext = ccArr[1];
		ma.put("cc", cc);
		ma.put("cctext", cctext);
		String[] bccArr = getRecipients(msg,Message.RecipientType.BCC);
		String bcc = bccArr[0];
		String bcctext = bccArr[1];
		ma.put("bcc", bcc);
		ma.put("bcctext", bcctext);
		// Is null when the message has no Date header.
		Date mtime = msg.getSentDate();
		ma.put("mtime", mtime);
		int msize = msg.getSize();
		ma.put("msize", msize);
		Boolean isreplysign = isReplySign(msg);
		ma.put("isreplysign", isreplysign);
		int important = getPriority(msg);
		ma.put("important", important);
	
		//解析正文，包括文件，包括非文件里面的内嵌图片
		Part part = msg;
		StringBuffer text = new StringBuffer();
		List<Map> attachs = new ArrayList<Map>();
		Map<String,Map> imgs = new HashMap<String,Map>();
		// Fills the text, attachment list and image map, and writes every file into tempDir under
		// a random name.
		parseContent(part,text,attachs,imgs,tempDir,userid);
		String mtext = text.toString();
		// Rewrites each cid reference to a relative path. Content-ID "<abc@x>" becomes
		// "cid:abc@x", which is replaced by ".." + imgPath + randomname. For example, with imgPath
		// "/upload/img/" the result is "../upload/img/3f2a...".
		if (!imgs.isEmpty()) {
			for (String contentId:imgs.keySet()) {
				Map map = imgs.get(contentId);
				String randomname = (String)map.get("randomname");
				File tempFile = new File(tempDir,randomname);
				File newFile = new File(imgDir,randomname);
				FileCopyUtils.copy(tempFile, newFile);
				tempFile.delete();
				String filePathName = ".."+imgPath+randomname;
				// The brackets are removed because the HTML refers to the id without them.
				String replacedText = "cid:"+contentId.replace("<", "").replace(">", "");
				mtext = mtext.replace(replacedText, filePathName);
			}
		}
		ma.put("mtext", mtext);
		boolean hasattach = false;
		if (attachs.size()!=0) {
			hasattach = true;
			// hasattach is true only when at least one non-inline file was found.
			for (int i=0;i<attachs.size();i++) {
				Map map = attachs.get(i);
				String randomname = (String)map.get("randomname");
				File tempFile = new File(tempDir,randomname);
				File newFile = new File(attachDir,randomname);
				FileCopyUtils.copy(tempFile, newFile);
				tempFile.delete();
			}
		}
		ma.put("hasattach", hasattach);
		ma.put("userid", userid);
		outerMailTransactional.saveMail(ma, attachs, imgs);
	}

	/**
	 * 判断msg是否是带有回执的邮件
	 */
	private boolean isReplySign(Message msg) throws MessagingException {
		// Any value of the header counts as a read-receipt request.
		boolean replySign = false;
		String[] headers = msg.getHeader("Disposition-Notification-To");
		if (headers != null)
			replySign = true;
		return replySign;
	}

	/**
	 * 获得邮件优先级
	 */
	private int getPriority(Message msg) throws MessagingException {
		// Matches by substring: "1 (Highest)" or "High" gives 1, "5 (Lowest)" or "Low" gives 3.
		// Any other value, or no header at all, gives 2.
		int important = 2;
		String[] headers = msg.getHeader("X-Priority");
		if (headers != null) {
			String headerPriority = headers[0];
			if (headerPriority.indexOf("1") != -1
					|| headerPriority.indexOf("High") != -1)
				important = 1;
			else if (headerPriority.indexOf("5") != -1
					|| headerPriority.indexOf("Low") != -1)
				important = 3;
			else
				important = 2;
		}
		return important;

	}

	/**
	 * 判断邮件是否已经读取过
	 */
	private boolean isSeen(Message msg) throws MessagingException {
		return msg.getFlags().contains(Flags.Flag.SEEN);
	}

	/**
	 * 获得接收人：收件人，抄送人，密送人
	 */
	private String[] getRecipients(Message msg, Message.RecipientType recipientType) {
		// 索引0存储收件人，索引1存储收件人姓名
		String[] recArr={"",""};
		// Any exception is logged, and the strings built so far are returned, so the rest of the
		// message is still parsed.
		try {
			InternetAddress[] rec = (InternetAddress[]) msg.getRecipients(recipientType);
			if (rec != null) {
				for (int i=0;i<rec.length;i++) {
					InternetAddress addr = rec[i];
					if (i!=0) {
						recArr[0] += ",";
						recArr[1] += ",";
					}
					recArr[0] += addr.getAddress();
					recArr[1] += addr.getPersonal()!=null?addr.getPersonal():addr.getAddress();
				}
			}
		} catch (Exception e) {
			System.out.println("接收人解析异常");
		}
		return recArr;
	}

	/**
	 * 解析邮件正文与附件，该正文已经包含了非显示于网页的内嵌图片
	 */
	private void parseContent(Part part,StringBuffer text,List<Map> attachs,Map<String,Map> imgs,File tempDir,Long userid) throws MessagingException, IOException  {
		// Text parts not marked as attachments are appended, so several text parts are
		// concatenated into one body.
		if ((part.isMimeType("text/plain")
				|| part.isMimeType("text/html"))
				&& !Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition())) {
			// 解析正文
			text.append((String) part.getContent());
		}else if (part.isMimeType("message/rfc822")) {
			// 解析内嵌邮件
			parseContent((Part)part.getContent(),text, attachs, imgs, tempDir, userid);
		}else if (part.isMimeType("multipart/alternative")) {
			// Takes part index 1 when there are two or more alternatives, otherwise part 0, and
			// parses only that one.
			Multipart mp = (Multipart) part.getContent();
			int index = 0;
			if (mp.getCount() > 1)
				index = 1;
			Part bp = mp.getBodyPart(index);
			parseContent(bp, text, attachs, imgs, tempDir, userid);
		} else if (part.isMimeType("multipart/related")) {
			// 解析正文与内嵌图片
			Multipart mp = (Multipart) part.getContent();
			//解析正文
			Part bp0 = mp.getBodyPart(0);
			// Part 0 is the body. The later parts are its resources.
			parseContent(bp0, text, attachs, imgs, tempDir, userid);
			//解析内嵌图片
			for (int i = 1; i < mp.getCount(); i++) {
				Part bp = mp.getBodyPart(i);
				InputStream is = bp.getInputStream();
				String fileName = decodeText(bp.getFileName());
				Map map = saveFile(is, tempDir, fileName);
				// Parts with a Content-ID become inline images keyed by the raw header, brackets
				// included, and a repeated id keeps the later part. Parts without one become
				// attachments.
				String[] contentIds = bp.getHeader("Content-ID");
				if (contentIds != null)
					imgs.put(contentIds[0], map);
				else
					attachs.add(map);
			}
		} else if (part.isMimeType("multipart/mixed")) {
			// Each part of a mixed multipart is parsed in order into the same buffers.
			Multipart mp = (Multipart) part.getContent();
			for (int i = 0; i < mp.getCount(); i++) {
				BodyPart bp = mp.getBodyPart(i);
				parseContent(bp, text, attachs, imgs, tempDir, userid);
			}
		} else {
			// 如果以上情况都没有则为附件
			String contentType = part.getContentType();
			// A content type with a "name" parameter or an "application" type counts as a file.
			// For example, "application/pdf; name=a.pdf" is saved as an attachment.
			if ((contentType.indexOf("name") != -1)
					|| (contentType.indexOf("application")) != -1) {
				InputStream is = part.getInputStream();
				String fileName = decodeText(part.getFileName());
				Map map = saveFile(is, tempDir, fileName);
				attachs.add(map);
			} else {
				// 处置方式为附件或内联的部分也作为附件保存
				String disp = part.getDisposition();
				// Any other part is kept only when its disposition is attachment or inline.
				// Otherwise it is dropped.
				if ((disp != null)&& (disp.equalsIgnoreCase(Part.ATTACHMENT)||disp.equalsIgnoreCase(Part.INLINE))){
					InputStream is = part.getInputStream();
					String fileName = decodeText(part.getFileName());
					Map map = saveFile(is, tempDir, fileName);
					attachs.add(map);
				}
			}
		}	
	}

	/**
	 * 保存附件与内嵌图片,并得到映射到数据库的Map实体类
	 * 
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	private Map saveFile(InputStream is, File dir, String fileName)
			throws FileNotFoundException, IOException {
		// A 32-character lowercase hex UUID is the on-disk name, so the sender's file name never
		// forms part of a path.
		String randomname = UUID.randomUUID().toString().replace("-", "").toLowerCase();
		BufferedInputStream bis = new BufferedInputStream(is);
		try {
		BufferedOutputStream bos = new BufferedOutputStream(
				new FileOutputStream(new File(dir, randomname)));
		try {
		int len = -1;
		// Copies one byte at a time, flushing after each byte, until read returns -1.
		while ((len = bis.read()) != -1) {
			bos.write(len);
			bos.flush();
		}
		} finally {
		// The nested finally blocks close both streams even when the copy throws.
		bos.close();
		}
		} finally {
		bis.close();
		}
		File file = new File(dir, randomname);
		// The size is taken from the written file and cast to int.
		int msize = (int) file.length();
		Map map = new HashMap();
		map.put("filename", fileName);
		map.put("randomname", randomname);
		map.put("msize", msize);
		return map;
	}

	/**
	 * 文本解码
	 */
	private String decodeText(String encodeText)
			throws UnsupportedEncodingException {
		// Null or empty input gives "", so the filename entry is always a string. Other input has
		// any RFC 2047 encoded-words decoded.
		if (encodeText == null || "".equals(encodeText)) {
			return "";
		} else {
			return MimeUtility.decodeText(encodeText);
		}
	}
	
	/**
	 * 根据协议与ssl设置默认端口
	 */
	private String getDefaultPort(String protocol,boolean ssl) {
		// Returns "" for an unknown protocol. For example, pop3 with SSL gives "995", and smtp
		// without SSL gives "25".
		String port = "";
		if (!ssl){//不启动ssl安全传输协议
			if (protocol.equals("smtp"))
				port = "25";
			else if (protocol.equals("pop3"))
				port = "110";
			else if (protocol.equals("imap"))
				port = "143";
		}else {
			if (protocol.equals("smtp"))
				port = "465";
			else if (protocol.equals("pop3"))
				port = "995";
			else if (protocol.equals("imap"))
				port = "993";
		}
		return port;
	}

}
