/*
 * Exposes messaging to an Ext JS client through Ext Direct: online users, sending, inbox and
 * sent-box listings with searches, and opening single messages. Each method delegates to ImService
 * and returns its result. Only sendMessage checks a token and ids first, then answers with code
 * 100 and a freshly generated token. The two open methods add code 100 to the map the service
 * returns.
 */
package com.ralnozo.oa.im.controller;

import ch.ralscha.extdirectspring.annotation.ExtDirectMethod;
import ch.ralscha.extdirectspring.annotation.ExtDirectMethodType;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreReadRequest;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreResult;

import com.ralnozo.oa.base.util.Token;
import com.ralnozo.oa.base.util.Verify;
import com.ralnozo.oa.im.service.ImService;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
public class ImController {

	@Autowired
	private ImService imService;
	
	//获得在线用户列表
	@ExtDirectMethod
	public Map getOnlineUser(){
		Map result = imService.getOnlineUser();
		return result;
	}
	@ExtDirectMethod
	public Map sendMessage(String userids,String text,String token){
		// The token and the id list are checked before imService.sendMessage runs, so the send
		// happens only after both calls return.
		Token.validToken(token);
		Verify.idsVerify(userids);
		imService.sendMessage(userids,text);
		Map result = new HashMap();
		result.put("code", 100);
		// The reply carries a new token from Token.generateAndSaveToken for the client to use on
		// its next call.
		result.put("token", Token.generateAndSaveToken());
		return result;
	}
	/**
	 * Store-read methods hand the whole request, including its paging, sorting and filters, to the
	 * service unchanged.
	 */
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult messageList(ExtDirectStoreReadRequest request){
		ExtDirectStoreResult result = imService.messageList(request);
		return result;
	}
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult findMessageList(ExtDirectStoreReadRequest request) throws ParseException{
		ExtDirectStoreResult result = imService.findMessageList(request);
		return result;
	}
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult messagesentList(ExtDirectStoreReadRequest request){
		ExtDirectStoreResult result = imService.messagesentList(request);
		return result;
	}
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult findMessagesentList(ExtDirectStoreReadRequest request) throws ParseException{
		ExtDirectStoreResult result = imService.findMessagesentList(request);
		return result;
	}
	@ExtDirectMethod
	public Map openMessage(String id){
		Map result = imService.openMessage(id);
		// put requires the service to return a non-null, mutable Map; otherwise this line throws.
		result.put("code", 100);
		return result;
	}
	
	@ExtDirectMethod
	public Map openMessagesent(String id){
		Map result = imService.openMessagesent(id);
		result.put("code", 100);
		return result;
	}
	
}
