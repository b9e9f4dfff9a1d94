/*
 * Exposes the current user's notion list and password change as Ext Direct methods that each
 * forward to MyService. Every method puts a newly generated token into the service's result under
 * "token". The three that change data first pass the caller's token to Token.validToken, ahead of
 * the service call.
 */
package com.ralnozo.oa.my.controller;

import ch.ralscha.extdirectspring.annotation.ExtDirectMethod;

import com.ralnozo.oa.base.util.Token;
import com.ralnozo.oa.my.service.MyService;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
public class MyController {
	
	@Autowired
	private MyService myService;
	
	@ExtDirectMethod
	public Map openNotion(){
	
		Map result = myService.openNotion();
		
		// The service builds a new HashMap, so the token is added to that map in place.
		result.put("token", Token.generateAndSaveToken());
		
		return result;
	}
	
	@ExtDirectMethod
	public Map updateNotion(String items, String token){
	
		Token.validToken(token);
		
		Map result = myService.updateNotion(items);
		
		result.put("token", Token.generateAndSaveToken());
		
		return result;
	}
	
	@ExtDirectMethod
	public Map saveMyNotion(String notion, String token){
	
		Token.validToken(token);
		
		Map result = myService.saveMyNotion(notion);
		
		result.put("token", Token.generateAndSaveToken());
		
		return result;
	}
	
	/**
	 * values should hold oldPassword, newPassword1 and newPassword2 as strings; the result codes
	 * are set in MyService.updatePassword.
	 */
	@ExtDirectMethod
	public Map updatePassword(Map values, String token){
	
		Token.validToken(token);
		
		Map result = myService.updatePassword(values);
		
		result.put("token", Token.generateAndSaveToken());
		
		return result;
	}

}
