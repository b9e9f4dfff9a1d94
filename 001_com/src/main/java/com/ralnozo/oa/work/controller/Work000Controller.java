/*
 * Exposes work-item operations as Ext Direct methods, each passing its arguments to Work000Service
 * and returning that result to the client. The STORE_READ methods forward only the read request;
 * the session parameter is not used. Methods that take a token first call Token.validToken on it,
 * then call the service and add a new token from Token.generateAndSaveToken() to the returned map
 * under "token". changeType alone also calls WorkService after the Work000Service call.
 */
package com.ralnozo.oa.work.controller;

import ch.ralscha.extdirectspring.annotation.ExtDirectMethod;
import ch.ralscha.extdirectspring.annotation.ExtDirectMethodType;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreReadRequest;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreResult;

import com.ralnozo.oa.base.util.Token;
import com.ralnozo.oa.work.model.Basework;
import com.ralnozo.oa.work.service.Work000Service;
import com.ralnozo.oa.work.service.WorkService;

import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.dom4j.DocumentException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
public class Work000Controller {

	/**
	 * Used only by changeType, to delete the work returned by the type change.
	 */
	@Autowired
	private WorkService workService;
	/**
	 * Receives every call; the controller itself holds no other state.
	 */
	@Autowired
	private Work000Service work000Service;

	/**
	 * Needs no token; the node type is passed through unchanged.
	 */
	@ExtDirectMethod
	public Map getMainPanelInfo(int nodeType) {
		return work000Service.getMainPanelInfo(nodeType);
	}

	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult listDb001(ExtDirectStoreReadRequest request,HttpSession session) {
		ExtDirectStoreResult result = work000Service.listDb001(request);
		return result;
	}

	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult listDb002(ExtDirectStoreReadRequest request,HttpSession session) {
		ExtDirectStoreResult result = work000Service.listDb002(request);
		return result;
	}

	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult listDb003(ExtDirectStoreReadRequest request,HttpSession session) {
		ExtDirectStoreResult result = work000Service.listDb003(request);
		return result;
	}

	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult listDb004(ExtDirectStoreReadRequest request,HttpSession session) {
		ExtDirectStoreResult result = work000Service.listDb004(request);
		return result;
	}

	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult listDb006(ExtDirectStoreReadRequest request,HttpSession session) {
		ExtDirectStoreResult result = work000Service.listDb006(request);
		return result;
	}

	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult listDj001(ExtDirectStoreReadRequest request,HttpSession session) {
		ExtDirectStoreResult result = work000Service.listDj001(request);
		return result;
	}
	
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)		
	public ExtDirectStoreResult listDj002(ExtDirectStoreReadRequest request,
			HttpSession session) {			
		ExtDirectStoreResult result = work000Service.listDj002(request);
		return result;		
	}
	
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)		
	public ExtDirectStoreResult listDc001(ExtDirectStoreReadRequest request,
			HttpSession session) {			
		ExtDirectStoreResult result = work000Service.listDc001(request);
		return result;			
	}
	
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)		
	public ExtDirectStoreResult listDc002(ExtDirectStoreReadRequest request,
			HttpSession session) {			
		ExtDirectStoreResult result = work000Service.listDc002(request);
		return result;		
	}
		
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)		
	public ExtDirectStoreResult listDc003(ExtDirectStoreReadRequest request,
			HttpSession session) {			
		ExtDirectStoreResult result = work000Service.listDc003(request);
		return result;		
	}

	@ExtDirectMethod
	public Map callin(String workidStr, String token) {
		// Validation comes before the service call, and the fresh token is only added once the
		// service has returned a map.
		Token.validToken(token);
		Map result = work000Service.callin(workidStr);
		result.put("token", Token.generateAndSaveToken());
		return result;
	}

	@ExtDirectMethod
	public Map flagStar(String workidStr, String token) {
		Token.validToken(token);
		Map result = work000Service.flagStar(workidStr);
		result.put("token", Token.generateAndSaveToken());
		return result;
	}

	@ExtDirectMethod
	public Map changeStep000(String workidStr, String stepidStr, String token) {
		Token.validToken(token);
		Map result = work000Service.changeStep000(workidStr, stepidStr);
		result.put("token", Token.generateAndSaveToken());
		return result;
	}

	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult listSfwj(
			ExtDirectStoreReadRequest request,HttpSession session) throws ParseException {			
		ExtDirectStoreResult result = work000Service.listSfwj(request);
		return result;
	}

	@ExtDirectMethod
	public Map changeType(String workidStr, String token) throws ClassNotFoundException, InstantiationException, IllegalAccessException, DocumentException, IOException {
		Token.validToken(token);
		// Order matters: the service call returns the Basework that is then passed to deleteWork.
		// The reply carries only code 100 and a new token, not service data.
		Basework work0 = work000Service.changeType(workidStr);
		workService.deleteWork(work0);
		Map result = new HashMap();
		result.put("code", 100);
		result.put("token", Token.generateAndSaveToken());
		return result;
	}

	@ExtDirectMethod
	public Map changeBanli(String workidStr, String opidStr, String token) {
		Token.validToken(token);
		Map result = work000Service.changeBanli(workidStr,opidStr);
		result.put("token", Token.generateAndSaveToken());
		return result;
	}

	@ExtDirectMethod
	public Map workEndBatch(String idStr, String token) {
		Token.validToken(token);
		Map result = work000Service.workEndBatch(idStr);
		result.put("token", Token.generateAndSaveToken());
		return result;
	}
	
	@ExtDirectMethod
	public boolean verifyDocsn(String workidStr ,String docsn ){
		return work000Service.verifyDocsn(workidStr, docsn);
	}
	
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult listFind000(ExtDirectStoreReadRequest request , HttpSession session) throws ParseException{
		ExtDirectStoreResult result = work000Service.listFind000(request);
		return result;
	}


}
