/*
 * Exposes custom form operations to an Ext JS client through Ext Direct, and hands each call to
 * the injected FormService. The three STORE_READ methods pass the store read request (paging,
 * sorting, filters) to the service unchanged and return its store result. Save, start, stop,
 * delete and delete-selected each call Token.validToken before the service. Each of them then puts
 * a fresh token from Token.generateAndSaveToken into the returned map under "token". openForm
 * checks no token but still adds one.
 */
package com.ralnozo.oa.form.controller;

import ch.ralscha.extdirectspring.annotation.ExtDirectMethod;
import ch.ralscha.extdirectspring.annotation.ExtDirectMethodType;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreReadRequest;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreResult;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.ralnozo.oa.base.util.Token;
import com.ralnozo.oa.form.service.FormService;

import java.io.IOException;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
public class FormController{
	@Autowired
	private FormService formService;
	
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult startFormList(ExtDirectStoreReadRequest request){
		ExtDirectStoreResult result =formService.startFormList(request);
		return result;
	}
	
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult noFormList(ExtDirectStoreReadRequest request){
		ExtDirectStoreResult result =formService.noFormList(request);
		return result;
	}
	
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult formList(ExtDirectStoreReadRequest request){
		ExtDirectStoreResult result =formService.formList(request);
		return result;
	}
	
	@ExtDirectMethod
	public Map openForm(String idStr) throws IOException{
		Map result = formService.openForm(idStr);
		result.put("token", Token.generateAndSaveToken());//新token
		return result;
	}
	
	@ExtDirectMethod
	public Map saveForm(String formId,String formName,String jsonStr,String token) throws JsonParseException, JsonMappingException, IOException{
		Token.validToken(token);//token检验
		// This runs only after validToken has returned. If the service throws, the put below is
		// never reached and the reply carries no new token.
		Map result = formService.saveForm(formId,formName,jsonStr);
		result.put("token", Token.generateAndSaveToken());//新token
		return result;
	}
	
	@ExtDirectMethod
	public Map startForm(String formId,String formName,String jsonStr,String token) throws JsonParseException, JsonMappingException, IOException{
		Token.validToken(token);//token检验
		Map result = formService.startForm(formId,formName,jsonStr);
		result.put("token", Token.generateAndSaveToken());//新token
		return result;
	}
	
	@ExtDirectMethod
	public Map stopForm(String formId,String token){
		Token.validToken(token);//token检验
		Map result = formService.stopForm(formId);
		result.put("token", Token.generateAndSaveToken());//新token
		return result;
	}
	
	@ExtDirectMethod
	public Map deleteForm(String formId,String token){
		Token.validToken(token);//token检验
		Map result = formService.deleteForm(formId);
		result.put("token", Token.generateAndSaveToken());//新token
		return result;
	}
	
	@ExtDirectMethod
	public Map deleteFormForSelected(String ids,String token){
		Token.validToken(token);//token检验
		Map result = formService.deleteFormForSelected(ids);
		result.put("token", Token.generateAndSaveToken());//新token
		return result;
	}
	
}
