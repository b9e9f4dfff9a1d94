/*
 * Handles registration of incoming and outgoing official documents. It offers two Ext Direct store
 * reads for the lists, two plain Spring MVC request mappings that write list exports to the HTTP
 * response, saves, deletion, and reading and saving of a manager/reader setting. Each method
 * forwards to RegistrationService. The saves, the delete and the manager/reader save pass the
 * client's token to Token.validToken and return a fresh token under "token". The store reads, the
 * downloads and getManagerAndReader neither check nor add a token.
 */
package com.ralnozo.oa.registration.controller;

import ch.ralscha.extdirectspring.annotation.ExtDirectMethod;
import ch.ralscha.extdirectspring.annotation.ExtDirectMethodType;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreReadRequest;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreResult;

import com.ralnozo.oa.base.util.Token;
import com.ralnozo.oa.registration.service.RegistrationService;

import java.text.ParseException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/*
 * 收发文登记管理
 */
@Controller
public class RegistrationController {
	
	@Autowired
	private RegistrationService registrationService; 

	/*
	 * 收文登记列表
	 */
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult inOfficialList(ExtDirectStoreReadRequest request) throws ParseException {
	
		// STORE_READ methods return an ExtDirectStoreResult rather than a map, so no token is
		// attached to the list result.
		ExtDirectStoreResult result = registrationService.inOfficialList(request);
		
		return result;
	}
	
	/*
	 * 收文登记列表导出
	 */
	@RequestMapping("/taioa/downloadInOfficialList")
	public void downloadInOfficialList(HttpServletRequest request, HttpServletResponse response) throws Exception {
			
		// Runs as an ordinary HTTP request rather than an Ext Direct call; the service writes the
		// export into response, so the method returns nothing.
		registrationService.downloadInOfficialList(request, response);
	}
	
	/*
	 * 发文登记列表
	 */
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult outOfficialList(ExtDirectStoreReadRequest request) throws ParseException {
	
		ExtDirectStoreResult result = registrationService.outOfficialList(request);
		
		return result;
	}
	
	/*
	 * 发文登记列表导出
	 */
	@RequestMapping("/taioa/downloadOutOfficialList")
	public void downloadOutOfficialList(HttpServletRequest request, HttpServletResponse response) throws Exception {
			
		// Same pattern as the incoming export, but for the outgoing list.
		registrationService.downloadOutOfficialList(request, response);
	}
	
	/*
	 * 保存收文登记信息
	 */
	@ExtDirectMethod
	public Map saveInOfficial(String idStr, Map values, String token) throws ParseException{
	
		Token.validToken(token);
		
		Map result = registrationService.saveInOfficial(idStr, values);
		
		result.put("token", Token.generateAndSaveToken());
		
		return result;
	}
	
	/*
	 * 保存发文登记信息
	 */
	@ExtDirectMethod
	public Map saveOutOfficial(String idStr, Map values, String token) throws ParseException{
	
		Token.validToken(token);
		
		Map result = registrationService.saveOutOfficial(idStr, values);
		
		result.put("token", Token.generateAndSaveToken());
		
		return result;
	}
	/*
	 * 删除实例
	 * ids=xxxxx,xxxxx,xxxxx,....
	 */
	@ExtDirectMethod
	public Map deleteOfficial(String ids,int type,String token) {
	
		Token.validToken(token);
		
		// The controller passes ids through whole as one comma-separated string, together with
		// type.
		Map result = registrationService.deleteOfficial(ids, type);
		
		result.put("token", Token.generateAndSaveToken());
		
		return result;
	}
	
	/*
	 * 查询管理员/读者
	 */
	@ExtDirectMethod
	public Map getManagerAndReader(){
		
		// This result gets no "token" entry, unlike the other Map-returning methods here.
		Map result = registrationService.getManagerAndReader();
		
		return result;
	}
	/*
	 * 保存管理员/读者
	 */
	@ExtDirectMethod
	public Map saveManagerAndReader(Map values,String token){
		
		Token.validToken(token);

		// values goes to the service unchanged, after the token check.
		Map result = registrationService.saveManagerAndReader(values);
		
		result.put("token", Token.generateAndSaveToken());
		
		return result;
	}
}
