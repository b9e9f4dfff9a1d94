package com.ralnozo.oa.flow.controller;

import ch.ralscha.extdirectspring.annotation.ExtDirectMethod;
import ch.ralscha.extdirectspring.annotation.ExtDirectMethodType;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreReadRequest;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreResult;

import com.ralnozo.oa.base.util.Token;
import com.ralnozo.oa.flow.service.FlowService;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

/**
 * These are Ext Direct endpoints for workflows. Every write validates its token first, then
 * returns a new token for the next write.
 */
@Controller
public class FlowController {
	@Autowired
	private FlowService flowService;
	
	/**
	 * 工作流列表
	 * @param request
	 * @return
	 */
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult flowList(ExtDirectStoreReadRequest request){
		ExtDirectStoreResult result = flowService.flowList(request);
		return result;
	}
	
	/**
	 * 启动的工作流列表
	 * @param request
	 * @return
	 */
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult startFlowList(ExtDirectStoreReadRequest request){
		ExtDirectStoreResult result = flowService.startFlowList(request);
		return result;
	}
	
	/**
	 * 未启动的工作流列表
	 * @param request
	 * @return
	 */
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult noFlowList(ExtDirectStoreReadRequest request){
		ExtDirectStoreResult result = flowService.noFlowList(request);
		return result;
	}
	
	/**
	 * 打开工作流
	 * @param idStr	工作流ID
	 * @return
	 * @throws IOException 
	 */
	@ExtDirectMethod
	public Map openFlow(String idStr) throws IOException{
		// No token is required to open a flow, but one is issued so a following saveFlow or
		// startFlow can pass it.
		Map result = flowService.openFlow(idStr);
		
		result.put("token", Token.generateAndSaveToken());
		return result;
	}
	
	/**
	 * 工作流类型
	 * @return
	 */
	@ExtDirectMethod
	public Map getFlowType(){
		Map result = flowService.getFlowType();
		return result;
	}
	
	/**
	 * 获得所有的表单
	 * @return
	 */
	@ExtDirectMethod
	public Map getAllForm(){
		Map result = flowService.getAllForm();
		return result;
	}
	
	/**
	 * 获得参考 根据表单id
	 * @param formId	表单id
	 * @return
	 */
	@ExtDirectMethod
	public Map getReference(String formId){
		Map result = flowService.getReference(formId);
		return result;
	}
	
	/**
	 * 获得文件柜树
	 * @return
	 */
	@ExtDirectMethod
	public Map getFileTree(){
		Map result = flowService.getFileTree();
		return result;
	}
	
	/**
	 * 获得所有的工作流 路由
	 * @return
	 */
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult getAllFlow(){
		// The full list is wrapped without applying paging from a request.
		List list = flowService.getAllFlow();
		return new ExtDirectStoreResult(list);
	}
	
	/**
	 * 保存流程设置
	 * @param jsonStr
	 * @param token
	 * @return
	 * @throws IOException
	 */
	@ExtDirectMethod
	public Map saveFlow(String jsonStr, String token) throws IOException{
		// The token is validated before the flow settings are saved. The fresh token is added only
		// after saveFlow returns.
		Token.validToken(token);
		Map result = flowService.saveFlow(jsonStr);
		result.put("token", Token.generateAndSaveToken());
		return result;
	}
	
	/**
	 * 启动流程
	 * @param flowId			流程ID
	 * @param jsonStr			表单数据JSON
	 * @param token
	 * @return
	 * @throws IOException
	 */
	@ExtDirectMethod
	public Map startFlow(String flowId, String jsonStr, String token) throws IOException{
		Token.validToken(token);
		// jsonStr carries the form data that the flow starts with.
		Map result = flowService.startFlow(flowId, jsonStr);
		result.put("token", Token.generateAndSaveToken());
		return result;
	}
	
	/**
	 * 停用流程
	 * @param flowId	流程ID
	 * @param token
	 * @return
	 * @throws IOException
	 */
	@ExtDirectMethod
	public Map stopFlow(String flowId, String token) throws IOException{
		Token.validToken(token);
		// The token check runs before the flow is stopped.
		Map result = flowService.stopFlow(flowId);
		result.put("token", Token.generateAndSaveToken());
		return result;
	}
	
	/**
	 * 删除流程
	 * @param flowId	流程ID
	 * @param token
	 * @return
	 * @throws IOException
	 */
	@ExtDirectMethod
	public Map deleteFlow(String flowId, String token) throws IOException{
		Token.validToken(token);
		// The token check runs before the flow is deleted.
		Map result = flowService.deleteFlow(flowId);
		result.put("token", Token.generateAndSaveToken());
		return result;
	}
	
	/**
	 * 删除选中的流程
	 * @param ids	流程IDs
	 * @param token
	 * @return
	 * @throws IOException
	 */
	@ExtDirectMethod
	public Map deleteFlowForSelected(String ids, String token) throws IOException{
		Token.validToken(token);
		// ids is one string holding several flow IDs. The service splits it, and the token check
		// runs first.
		Map result = flowService.deleteFlowForSelected(ids);
		result.put("token", Token.generateAndSaveToken());
		return result;
	}
}
