/*
 * Ext Direct endpoints for two kinds of base data, itembook and watersn records, plus print
 * templates and logo upload. All work is delegated to BaseDataService, except one lookup that goes
 * to DictionaryService. Store-read methods pass the grid request straight through. Each method
 * that changes data follows the same token cycle: it first passes the client's token to
 * Token.validToken, then calls the service, then puts a freshly generated token into the result
 * under "token". The two open methods skip validation but still issue a token, and getItembook and
 * the download mapping do neither.
 */
package com.ralnozo.oa.dictionary.controller;

import ch.ralscha.extdirectspring.annotation.ExtDirectMethod;
import ch.ralscha.extdirectspring.annotation.ExtDirectMethodType;
import ch.ralscha.extdirectspring.bean.ExtDirectFormPostResult;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreReadRequest;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreResult;

import com.ralnozo.oa.base.util.Token;
import com.ralnozo.oa.dictionary.service.BaseDataService;
import com.ralnozo.oa.dictionary.service.DictionaryService;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;

@Controller
public class BaseDataController {
	@Autowired
	private BaseDataService baseDataService;
	@Autowired
	private DictionaryService dictionaryService;
	
	/**
	 * Passes the Ext Direct store request unchanged to the service, which builds the whole store
	 * result.
	 */
	@ExtDirectMethod(value = ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult itembookList(ExtDirectStoreReadRequest request){
		ExtDirectStoreResult result=baseDataService.itembookList(request);
		return result;
	}
	
	@ExtDirectMethod(value = ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult watersnList(ExtDirectStoreReadRequest request){
		ExtDirectStoreResult result=baseDataService.watersnList(request);
		return result;
	}
	
	@ExtDirectMethod(value = ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult printList(ExtDirectStoreReadRequest request) throws IOException{
		ExtDirectStoreResult result=baseDataService.printList(request);
		return result;
	}
	/**
	 * Loads one itembook by its id string, then adds a newly generated token to the returned map,
	 * so the client holds one for its next token-checked call.
	 */
	@ExtDirectMethod
	public Map openItembook(String idStr){
		Map result = baseDataService.openItembook(idStr);
		result.put("token", Token.generateAndSaveToken());
		return result;
	}
	
	@ExtDirectMethod
	public Map itembookAddWord(String cateid,String word,String token){
		Token.validToken(token);//验证令牌是否有效
		// The token check runs before any service call, and the replacement token is only added
		// after the service has returned a result.
		Map result = baseDataService.itembookAddWord(cateid,word);
		result.put("token", Token.generateAndSaveToken());
		return result;
	}
	
	/**
	 * Same pattern as openItembook, for a watersn record: no token check, but a fresh token is
	 * added to the result.
	 */
	@ExtDirectMethod
	public Map openWatersn(String idStr){
		Map result = baseDataService.openWatersn(idStr);
		result.put("token", Token.generateAndSaveToken());
		return result;
	}
	
	@ExtDirectMethod
	public Map updateItembook(String idStr,Map values,String token){
		Token.validToken(token);//验证令牌是否有效
		Map result = baseDataService.updateItembook(idStr, values);
		result.put("token", Token.generateAndSaveToken());
		return result;
	}
	
	@ExtDirectMethod
	public Map updateWatersn(String idStr,Map values,String token){
		Token.validToken(token);//验证令牌是否有效
		Map result = baseDataService.updateWatersn(idStr, values);
		result.put("token", Token.generateAndSaveToken());
		return result;
	}
	
	@ExtDirectMethod
	public Map newItembook(Map values,String token){
		Token.validToken(token);//验证令牌是否有效
		Map result = baseDataService.newItembook(values);
		result.put("token", Token.generateAndSaveToken());
		return result;
	}
	
	/**
	 * Reads through DictionaryService instead of BaseDataService. It neither checks nor issues a
	 * token, so its result has no "token" entry.
	 */
	@ExtDirectMethod
	public Map getItembook(String cateid){
		return dictionaryService.getItembook(cateid);
	}
	
	@ExtDirectMethod
	public Map newWatersn(Map values,String token){
		Token.validToken(token);//验证令牌是否有效
		Map result = baseDataService.newWatersn(values);
		result.put("token", Token.generateAndSaveToken());
		return result;
	}
	
	/**
	 * The ids argument goes to the service as one string, and any splitting of it into separate
	 * ids happens there.
	 */
	@ExtDirectMethod
	public Map delItembook(String ids,String token){
		Token.validToken(token);//验证令牌是否有效
		Map result = baseDataService.delItembook(ids);
		result.put("token", Token.generateAndSaveToken());
		return result;
	}
	
	@ExtDirectMethod
	public Map delWatersn(String ids,String token){
		Token.validToken(token);//验证令牌是否有效
		Map result = baseDataService.delWatersn(ids);
		result.put("token", Token.generateAndSaveToken());
		return result;
	}
	/**
	 * Print templates are addressed by name rather than id. This is the only delete here that
	 * declares IOException, propagated from the service.
	 */
	@ExtDirectMethod
	public Map delPrintTemplate(String names,String token) throws IOException{
		Token.validToken(token);
		Map result = baseDataService.delPrintTemplate(names);
		result.put("token", Token.generateAndSaveToken());
		return result;
	}
	/**
	 * A form-post result is not a Map, so the new token is attached with addResultProperty. The
	 * files come from the multipart field named "upload".
	 */
	@ExtDirectMethod(value = ExtDirectMethodType.FORM_POST)
	public ExtDirectFormPostResult uploadLogo(
			@RequestParam("upload") MultipartFile [] files,String token) throws IOException {
		Token.validToken(token);
		ExtDirectFormPostResult result = baseDataService.uploadLogo(files);
		result.addResultProperty("token", Token.generateAndSaveToken());
		return result;
	}
	@ExtDirectMethod(value = ExtDirectMethodType.FORM_POST)
	public ExtDirectFormPostResult uploadPrintTemplate(
			@RequestParam("upload") MultipartFile [] files,String token) throws IOException {
		Token.validToken(token);
		ExtDirectFormPostResult result = baseDataService.uploadPrintTemplate(files);
		result.addResultProperty("token", Token.generateAndSaveToken());
		return result;
	}

	/**
	 * Plain Spring MVC mapping outside Ext Direct, with no token check. The service writes the
	 * named template straight to the servlet response, so the method returns nothing.
	 */
	@RequestMapping("/taioa/downloadPrintTemplate")
	public void downloadBulletinAttach(
			@RequestParam("name") String name,
			HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		baseDataService.downloadPrintTemplate(name,request,response);
	}
}
