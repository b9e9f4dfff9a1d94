/*
 * Exposes mail operations to an Ext JS client through Ext Direct, plus one plain HTTP download
 * mapping, and leaves nearly all work to MailService. STORE_READ methods feed the inbox, draft,
 * outbox, trash, contact and server grids, and the open methods return single records. Each method
 * that takes a token first passes it to Token.validToken and then returns a newly generated token,
 * so the client must swap in the new token after every such call. These methods answer code 100 on
 * completion. sendMail can instead return 80 or 90, and sending and fetching outside mail go
 * through asynchronous OuterMailService calls using per-account directories from DirConfig.
 */
package com.ralnozo.oa.mail.controller;

import ch.ralscha.extdirectspring.annotation.ExtDirectMethod;
import ch.ralscha.extdirectspring.annotation.ExtDirectMethodType;
import ch.ralscha.extdirectspring.bean.ExtDirectFormPostResult;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreReadRequest;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreResult;

import com.ralnozo.oa.base.config.DirConfig;
import com.ralnozo.oa.base.exception.BusinessException;
import com.ralnozo.oa.base.util.SysContext;
import com.ralnozo.oa.base.util.Token;
import com.ralnozo.oa.mail.dao.AttachDao;
import com.ralnozo.oa.mail.dao.ContactDao;
import com.ralnozo.oa.mail.dao.DraftDao;
import com.ralnozo.oa.mail.dao.InboxDao;
import com.ralnozo.oa.mail.dao.OutboxDao;
import com.ralnozo.oa.mail.dao.ServerDao;
import com.ralnozo.oa.mail.dao.TrashDao;
import com.ralnozo.oa.mail.service.MailService;
import com.ralnozo.oa.mail.service.OuterMailService;
import com.ralnozo.oa.organiz.service.OrganizService;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import javax.mail.MessagingException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;

@Controller
public class MailController {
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
	private MailService mailService;
	@Autowired
	private OuterMailService outerMailService;
	@Autowired
	private OrganizService organizService;

	/**
	 * A STORE_READ request carries the Ext JS store's paging, sorting and filter parameters, and
	 * MailService builds the returned page from them.
	 */
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult inboxList(ExtDirectStoreReadRequest request) {
		ExtDirectStoreResult result = mailService.inboxList(request);
		return result;
	}

	/**
	 * The find variants differ from the plain lists only in which MailService call serves them,
	 * and they pass on its ParseException.
	 */
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult findInboxList(ExtDirectStoreReadRequest request) throws ParseException {
		ExtDirectStoreResult result = mailService.findInboxList(request);
		return result;
	}

	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult starInboxList(ExtDirectStoreReadRequest request) {
		ExtDirectStoreResult result = mailService.starInboxList(request);
		return result;
	}

	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult draftList(ExtDirectStoreReadRequest request) {
		ExtDirectStoreResult result = mailService.draftList(request);
		return result;
	}

	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult outboxList(ExtDirectStoreReadRequest request) {
		ExtDirectStoreResult result = mailService.outboxList(request);
		return result;
	}

	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult findOutboxList(ExtDirectStoreReadRequest request) throws ParseException {
		ExtDirectStoreResult result = mailService.findOutboxList(request);
		return result;
	}

	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult trashList(ExtDirectStoreReadRequest request) {
		ExtDirectStoreResult result = mailService.trashList(request);
		return result;
	}

	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult contactList(ExtDirectStoreReadRequest request) {
		ExtDirectStoreResult result = mailService.contactList(request);
		return result;
	}
	
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult serverList(ExtDirectStoreReadRequest request) {
		ExtDirectStoreResult result = mailService.serverList(request);
		return result;
	}
	
	/**
	 * The record id arrives as a string, and MailService's map is returned unchanged; no token is
	 * checked for open calls.
	 */
	@ExtDirectMethod
	public Map openInbox(String id){
		Map result = mailService.openInbox(id);
		return result;
	}

	@ExtDirectMethod
	public Map openDraft(String id){
		Map result = mailService.openDraft(id);
		return result;
	}

	@ExtDirectMethod
	public Map openOutbox(String id){
		Map result = mailService.openOutbox(id);
		return result;
	}

	@ExtDirectMethod
	public Map openTrash(String id){
		Map result = mailService.openTrash(id);
		return result;
	}

	@ExtDirectMethod
	public Map getContact(){
		Map result = mailService.getContact();
		return result;
	}
	
	/**
	 * This STORE_READ method takes no request object, so the client's paging and filter settings
	 * are not passed on.
	 */
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult getServer(){
		ExtDirectStoreResult result = mailService.getServer();
		return result;
	}
	
	@ExtDirectMethod
	public Map sendMail(String mid, Map values, String attachs, String token) throws IOException, MessagingException{
		Token.validToken(token);
		Map result = new HashMap();
		String id = mailService.sendMailSave(mid, values, attachs);
		// The two recognised failure codes are converted to integers, so the client receives 80 or
		// 90 instead of 100.
		if(id.equals("80") || id.equals("90")){//保存失败时返回错误码
			result.put("code", Integer.valueOf(id));
			
		}else{
			// Only the exact string "on", as an Ext JS checkbox submits it, selects outside mail.
			// A missing key or any other value sends internal mail, and a non-String value throws
			// ClassCastException.
			if(values.containsKey("isouter") && ((String) values.get("isouter")).equals("on")){//外部邮件
				Long userid = SysContext.getUser().getId();
				String accountId = SysContext.getAccountId();
				File attachDir = DirConfig.getMailAttachDir(accountId);
				File imageDir = DirConfig.getImageDir(accountId);
				// Sending is handed off asynchronously with the current user's attachment and
				// image directories, so code 100 means the mail was queued, not delivered.
				outerMailService.sendOuterMailAsync(id, attachDir, imageDir, userid);
			}else{
				mailService.sendInterMail(id);
			}
			result.put("code", 100);
		}
		// A new token is issued on both the error path and the success path.
		result.put("token", Token.generateAndSaveToken());
		return result;
	}

	@ExtDirectMethod
	public Map saveDraft(String mid, Map values, String attachs, String token) throws IOException{
		Token.validToken(token);
		mailService.saveDraft(mid, values, attachs);
		Map result = new HashMap();
		result.put("code", 100);
		result.put("token", Token.generateAndSaveToken());
		return result;
	}

	@ExtDirectMethod
	public Map getOuterMail(String token) throws MessagingException, IOException{
		Token.validToken(token);
		Long userid = SysContext.getUser().getId();
		Map userInfo = organizService.getUserInfo();
		// The user info map must hold isallowmail as a Boolean; a missing key throws
		// NullPointerException on unboxing.
		boolean isallowmail = (boolean) userInfo.get("isallowmail");
		if(!isallowmail){
			// A user without mail permission gets business error B401, and no new token is issued
			// on this path.
			throw new BusinessException("B401");
		}else{
			String accountId = SysContext.getAccountId();
			File tempDir = DirConfig.getMailTempDir(accountId);
			File attachDir = DirConfig.getMailAttachDir(accountId);
			File imgDir = DirConfig.getImageDir(accountId);
			String imgPath = DirConfig.getImagePath(accountId);
			// Fetching runs asynchronously. The temp, attachment and image directories and the
			// image path tell the service where to store downloaded parts.
			outerMailService.getOuterMailAsync(userid, tempDir, attachDir, imgDir, imgPath);
		}
		Map result = new HashMap();
		result.put("code", 100);
		result.put("token", Token.generateAndSaveToken());
		return result;
	}

	@ExtDirectMethod
	public Map deleteInbox(String ids, String token){
		Token.validToken(token);
		mailService.deleteInbox(ids);
		Map result = new HashMap();
		result.put("code", 100);
		result.put("token", Token.generateAndSaveToken());
		return result;
	}

	@ExtDirectMethod
	public Map deleteOutbox(String ids, String token){
		Token.validToken(token);
		mailService.deleteOutbox(ids);
		Map result = new HashMap();
		result.put("code", 100);
		result.put("token", Token.generateAndSaveToken());
		return result;	
	}
	
	@ExtDirectMethod
	public Map deleteDraft(String ids, String token) throws IOException{
		Token.validToken(token);
		mailService.deleteDraft(ids);
		Map result = new HashMap();
		result.put("code", 100);
		result.put("token", Token.generateAndSaveToken());
		return result;	
	}

	@ExtDirectMethod
	public Map deleteTrash(String ids, String token) throws IOException{
		Token.validToken(token);
		mailService.deleteTrash(ids);
		Map result = new HashMap();
		result.put("code", 100);
		result.put("token", Token.generateAndSaveToken());
		return result;			
	}

	@ExtDirectMethod
	public Map emptyTrash(String token) throws IOException{
		Token.validToken(token);
		mailService.emptyTrash();
		Map result = new HashMap();
		result.put("code", 100);
		result.put("token", Token.generateAndSaveToken());
		return result;		
	}

	@ExtDirectMethod
	public Map recoverTrash(String ids, String token) throws IOException{
		Token.validToken(token);
		mailService.recoverTrash(ids);
		Map result = new HashMap();
		result.put("code", 100);
		result.put("token", Token.generateAndSaveToken());
		return result;		
	}

	@ExtDirectMethod
	public Map starInbox(String ids, String token){
		Token.validToken(token);
		mailService.starInbox(ids);
		Map result = new HashMap();
		result.put("code", 100);
		result.put("token", Token.generateAndSaveToken());
		return result;
	}

	@ExtDirectMethod
	public Map unstarInbox(String ids, String token){
		Token.validToken(token);
		mailService.unstarInbox(ids);
		Map result = new HashMap();
		result.put("code", 100);
		result.put("token", Token.generateAndSaveToken());
		return result;
	}

	@ExtDirectMethod
	public Map saveContact(String cid, Map values, String token){
		Token.validToken(token);
		mailService.saveContact(cid, values);
		Map result = new HashMap();
		result.put("code", 100);
		result.put("token", Token.generateAndSaveToken());
		return result;		
	}

	@ExtDirectMethod
	public Map openContact(String cid){
		Map result = mailService.openContact(cid);
		return result;		
	}

	@ExtDirectMethod
	public Map deleteContact(String ids, String token){
		Token.validToken(token);
		mailService.deleteContact(ids);
		Map result = new HashMap();
		result.put("code", 100);
		result.put("token", Token.generateAndSaveToken());
		return result;
	}
	
	@ExtDirectMethod
	public Map saveServer(String sid, Map values, String token){
		Token.validToken(token);
		mailService.saveServer(sid, values);
		Map result = new HashMap();
		result.put("code", 100);
		result.put("token", Token.generateAndSaveToken());
		return result;		
	}

	@ExtDirectMethod
	public Map openServer(String sid){
		Map result = mailService.openServer(sid);
		return result;		
	}

	@ExtDirectMethod
	public Map deleteServer(String ids, String token){
		Token.validToken(token);
		mailService.deleteServer(ids);
		Map result = new HashMap();
		result.put("code", 100);
		result.put("token", Token.generateAndSaveToken());
		return result;
	}

	//上传邮件附件
	@ExtDirectMethod(ExtDirectMethodType.FORM_POST)
	public ExtDirectFormPostResult uploadAttach(@RequestParam("upload")MultipartFile[] files, String mid, String token) throws IOException{
		Token.validToken(token);
		ExtDirectFormPostResult result = mailService.uploadAttach(files, mid);
		result.addResultProperty("token", Token.generateAndSaveToken());
		return result;
	}

	@ExtDirectMethod
	public Map deleteAttach(String attachs, String mid, String token) throws IOException{
		Token.validToken(token);
		// The token is put into the map MailService returned, so that map must accept new entries.
		Map result = mailService.deleteAttach(attachs, mid);
		result.put("token", Token.generateAndSaveToken());
		return result;
	}

	@RequestMapping("/taioa/downloadMailAttach")
	public ResponseEntity<byte[]> downloadMailAttach(@RequestParam("fileName")String fileName,@RequestParam("randomName")String randomName) throws Exception {
		ResponseEntity<byte[]> response = mailService.downloadMailAttach(fileName,randomName);
		return response;
	}
}
