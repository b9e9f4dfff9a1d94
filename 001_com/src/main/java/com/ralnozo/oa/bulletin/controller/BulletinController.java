/*
 * Exposes bulletin operations to an Ext Direct client, plus two plain HTTP download endpoints, and
 * every method hands its work to BulletinService. The mutating calls (savePubmens, saveBulletin,
 * deleteBulletin, uploadAttach and deleteAttach) run in a fixed order: they pass the client's
 * token to Token.validToken, then call the service, then attach a fresh token from
 * Token.generateAndSaveToken to the result. The client must therefore send the newest token on its
 * next mutating call. openBulletin issues a token without checking one, and the store reads and
 * getPubmens use no token at all.
 */
package com.ralnozo.oa.bulletin.controller;

import ch.ralscha.extdirectspring.annotation.ExtDirectMethod;
import ch.ralscha.extdirectspring.annotation.ExtDirectMethodType;
import ch.ralscha.extdirectspring.bean.ExtDirectFormPostResult;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreReadRequest;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreResult;

import com.ralnozo.oa.base.util.Token;
import com.ralnozo.oa.bulletin.model.Bulletin;
import com.ralnozo.oa.bulletin.service.BulletinService;

import java.io.IOException;
import java.text.ParseException;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.DocumentException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;

@Controller
public class BulletinController {

	/**
	 * Every endpoint forwards to this service, so data access and file handling happen there.
	 */
	@Autowired
	private BulletinService bulletinService;

	/**
	 * STORE_READ lets an Ext JS store call this method, and the request with its paging, sorting
	 * and filter parameters reaches the service unchanged.
	 */
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult<?> allBulletinList(
			ExtDirectStoreReadRequest request) {
		ExtDirectStoreResult<Bulletin> result = bulletinService
				.allBulletinList(request);
		return result;
	}

	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult<?> nearBulletinList(
			ExtDirectStoreReadRequest request) {
		ExtDirectStoreResult<Bulletin> result = bulletinService
				.nearBulletinList(request);
		return result;
	}

	/**
	 * Unlike the other store reads, the rows come back as maps rather than Bulletin objects, and a
	 * ParseException from the service reaches the caller.
	 */
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult<?> findBulletinList(
			ExtDirectStoreReadRequest request) throws ParseException {
		ExtDirectStoreResult<Map<String, Object>> result = bulletinService
				.findBulletinList(request);
		return result;
	}

	@ExtDirectMethod
	public Map<String, Object> getPubmens() {
		return bulletinService.getPubmens();
	}

	@ExtDirectMethod
	public Map<String, Object> savePubmens(String pubmenIds, String token) {
		Token.validToken(token);
		Map<String, Object> result = bulletinService.savePubmens(pubmenIds);
		// The map the service returns must be mutable, because the new token is put into it before
		// it is returned.
		result.put("token", Token.generateAndSaveToken());
		return result;
	}

	@ExtDirectMethod
	public Map<String, Object> openBulletin(String idStr) throws DocumentException {
		// No token is checked here, but one is issued, which gives the client the token a later
		// save needs.
		Map<String, Object> result = bulletinService.openBulletin(idStr);
		result.put("token", Token.generateAndSaveToken());
		return result;
	}

	@ExtDirectMethod
	public Map<String, Object> saveBulletin(Map<String, Object> values,
			List<Map> attachList, String token) throws IOException,
			DocumentException {
		Token.validToken(token);
		Map<String, Object> result = bulletinService.saveBulletin(values,
				attachList);
		result.put("token", Token.generateAndSaveToken());
		return result;
	}

	@ExtDirectMethod
	public Map<String, Object> deleteBulletin(String ids,String token) throws DocumentException, IOException {
		Token.validToken(token);
		Map<String, Object> result = bulletinService.deleteBulletin(ids);
		result.put("token", Token.generateAndSaveToken());
		return result;
	}
	
	
	/**
	 * FORM_POST takes a multipart form whose files come from its "upload" field, and the reply
	 * carries the new token as an extra result property.
	 */
	@ExtDirectMethod(ExtDirectMethodType.FORM_POST)
	public ExtDirectFormPostResult uploadAttach(
			@RequestParam("upload") MultipartFile[] files, String id, String token)
			throws IOException {
		Token.validToken(token);
		ExtDirectFormPostResult result = bulletinService.uploadAttach(files);
		result.addResultProperty("token", Token.generateAndSaveToken());
		return result;
	}
	
	
	/**
	 * This is a plain Spring MVC mapping outside Ext Direct, with no token check, and the service
	 * deals with the response itself because nothing is returned.
	 */
	@RequestMapping("/taioa/downloadBulletinTempAttach")
	 public void downloadBulletinTempAttach(@RequestParam("name") String name, @RequestParam("real") String real, HttpServletRequest request, HttpServletResponse response) throws Exception{
		bulletinService.downloadTempAttach(name,real,request,response);
	}

	/**
	 * Same shape as the temporary download, but it calls downloadAttach instead of
	 * downloadTempAttach.
	 */
	@RequestMapping("/taioa/downloadBulletinAttach")
	public void downloadBulletinAttach(@RequestParam("name") String name, @RequestParam("real") String real, HttpServletRequest request, HttpServletResponse response) throws Exception{
	   bulletinService.downloadAttach(name,real,request,response);
    }

	@ExtDirectMethod
	public Map<String, Object> deleteAttach(String realNames, String idStr,String token) throws IOException {
		Token.validToken(token);				
		Map<String, Object> result=bulletinService.deleteAttach(realNames,idStr);
		result.put("token", Token.generateAndSaveToken());
		return result;
	}
	
}
