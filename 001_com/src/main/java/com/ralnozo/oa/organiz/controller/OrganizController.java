/*
 * Exposes department and staff management as Ext Direct methods, each passing its arguments
 * straight to OrganizService. Every method puts a freshly generated token into the service's map
 * under "token". The create, update, delete, stop and start methods first pass the incoming token
 * to Token.validToken; the tree-opening and manager-list reads take no token.
 */
package com.ralnozo.oa.organiz.controller;

import ch.ralscha.extdirectspring.annotation.ExtDirectMethod;

import com.ralnozo.oa.base.util.Token;
import com.ralnozo.oa.organiz.service.OrganizService;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

/*
 * 部门员工管理
 */
@Controller
public class OrganizController {
	
	@Autowired
	private OrganizService organizService;

	/*
	 * 打开部门树
	 */
	@ExtDirectMethod
	public Map openOrganizNode(String idStr, int type){
	
		Map result = organizService.openOrganizNode(idStr, type);
		
		// Read calls also return a new token, which the client can then send to the write methods.
		result.put("token", Token.generateAndSaveToken());
		
		return result;
	}
	
	/*
	 * 新建部门/员工
	 */
	@ExtDirectMethod
	public Map newOrganizItem(int type, Map values, String token){
	
		// Each write method follows the same order: token check, service call, then a new token
		// added to the result.
		Token.validToken(token);
		
		Map result = organizService.newOrganizItem(type, values);
		
		result.put("token", Token.generateAndSaveToken());
		
		return result;
	}
	
	/*
	 * 更新部门/员工
	 */
	@ExtDirectMethod
	public Map updateOrganizItem(String idStr, int type, Map values, String token){
	
		Token.validToken(token);
		
		Map result = organizService.updateOrganizItem(idStr, type, values);
		
		result.put("token", Token.generateAndSaveToken());
		
		return result;
	}
	
	/*
	 * 删除部门/员工
	 */
	@ExtDirectMethod
	public Map deleteOrganizItem(String idStr, int type, String token){
	
		Token.validToken(token);
		
		Map result = organizService.deleteOrganizItem(idStr, type);
		
		result.put("token", Token.generateAndSaveToken());
		
		return result;
	}
	
	/*
	 * 停用
	 */
	@ExtDirectMethod
	public Map stopUser(String idStr, String token){
	
		Token.validToken(token);
		
		// stopUser and startUser take only an id and no type, unlike the other write methods.
		Map result = organizService.stopUser(idStr);
		
		result.put("token", Token.generateAndSaveToken());
		
		return result;
	}
	
	/*
	 * 启用
	 */
	@ExtDirectMethod
	public Map startUser(String idStr, String token){
	
		Token.validToken(token);
		
		Map result = organizService.startUser(idStr);
		
		result.put("token", Token.generateAndSaveToken());
		
		return result;
	}
	
	/*
	 * 部门经理列表
	 */
	@ExtDirectMethod
	public Map listDeptManager(){
	
		// Like openOrganizNode, this method does not check an incoming token.
		Map result = organizService.listDeptManager();
		
		result.put("token", Token.generateAndSaveToken());
		
		return result;
	}
}
