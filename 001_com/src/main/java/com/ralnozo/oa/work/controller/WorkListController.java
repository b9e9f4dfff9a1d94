/*
 * Exposes work-list operations to an Ext JS client through Ext Direct, and every method passes its
 * arguments to the injected WorkListService and returns what it produces. The STORE_READ methods
 * back grids and return the service's ExtDirectStoreResult built from the store read request.
 * Plain methods return a map or a list. The two changing calls, consign and consignStop, check the
 * client's token before calling the service, then reply with code 100 and a newly generated token.
 */
package com.ralnozo.oa.work.controller;

import ch.ralscha.extdirectspring.annotation.ExtDirectMethod;
import ch.ralscha.extdirectspring.annotation.ExtDirectMethodType;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreReadRequest;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreResult;

import com.ralnozo.oa.base.util.Token;
import com.ralnozo.oa.work.service.WorkListService;

import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

/**
 * 工作列表的controller
 */
@Controller
public class WorkListController {

	/**
	 * This is the only collaborator. The controller keeps no state of its own, and all list
	 * queries and delegation changes happen in this service.
	 */
	@Autowired
	private WorkListService workListService;

	/**
	 * 获取mainPanel
	 * 
	 * @Title: getMainPanelInfo
	 * @param mainPanelCode
	 */
	@ExtDirectMethod
	public Map getMainPanelInfo(int mainPanelCode) {
		// mainPanelCode is handed over unchanged, and the returned map is exactly what the service
		// builds.
		return workListService.getMainPanelInfo(mainPanelCode);
	}

	/**
	 * 待办工作列表
	 */
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult listToDo(ExtDirectStoreReadRequest request) {
		// The store request carries the grid's paging, sorting and filter parameters, which are
		// forwarded whole for the service to apply.
		ExtDirectStoreResult result = workListService.listToDo(request);
		return result;
	}

	/**
	 * 被委托转办的工作列表
	 */
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult listBeDo(ExtDirectStoreReadRequest request,
			HttpSession session) {
		ExtDirectStoreResult result = workListService.listBeDo(request);
		return result;
	}

	/**
	 * 委托转办列表
	 */
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult listTrans(ExtDirectStoreReadRequest request) {
		ExtDirectStoreResult result = workListService.listTrans(request);
		return result;
	}

	/**
	 * 草稿工作列表
	 * 
	 * @param request
	 */
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult listDrafts(ExtDirectStoreReadRequest request) {
		ExtDirectStoreResult result = workListService.listDrafts(request);
		return result;
	}

	/**
	 * 已办工作列表
	 * 
	 * @param request
	 */
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult listTracking(ExtDirectStoreReadRequest request) {
		ExtDirectStoreResult result = workListService.listTracking(request);
		return result;
	}

	/**
	 * 监控工作列表
	 * 
	 * @param request
	 */
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult listMonitor(ExtDirectStoreReadRequest request) {
		ExtDirectStoreResult result = workListService.listMonitor(request);
		return result;
	}

	/**
	 * 百科工作列表
	 * 
	 * @param request
	 */
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult listEncyc(ExtDirectStoreReadRequest request) {
		ExtDirectStoreResult result = workListService.listEncyc(request);
		return result;
	}

	/**
	 * 委托办理的工作列表
	 * 
	 * @param request
	 * @param httpSession
	 */
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult listConsign(
			ExtDirectStoreReadRequest request, HttpSession httpSession) {
		// Only the store request is forwarded to the service.
		ExtDirectStoreResult result = workListService.listConsign(request);
		return result;
	}

	/**
	 * 并行任务分支列表
	 * 
	 * @param request
	 */
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult findParallelList(
			ExtDirectStoreReadRequest request) {
		ExtDirectStoreResult result = workListService
				.findParallelList(request);
		return result;
	}

	/**
	 * 工作监控列表
	 * 
	 * @param request
	 * @throws ParseException
	 */
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult findWorkMonitorList(
			ExtDirectStoreReadRequest request) throws ParseException {
		// A ParseException raised by the service is not caught here and propagates to the Ext
		// Direct call.
		ExtDirectStoreResult result = workListService.findWorkMonitorList(request);
		return result;
	}

	/**
	 * 工作进度表
	 * 
	 * @param request
	 * @throws ParseException
	 */
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult findWorkTrackingList(
			ExtDirectStoreReadRequest request) throws ParseException {
		ExtDirectStoreResult result = workListService.findWorkTrackingList(request);
		return result;
	}
	

	/**
	 * 所有流程
	 */
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult getAllFlow(){
		// No store request is accepted, so no paging or filter parameters reach the service, and
		// the full list is wrapped as one store result.
		List allUser = workListService.getAllFlow();
		ExtDirectStoreResult result = new ExtDirectStoreResult(allUser);
		return result;
	};
	
	/**
	 * 委托转办
	 * @param fields
	 * @param token
	 */
	@ExtDirectMethod
	public Map consign(Map fields,String token){
		Map<String,Object> result = new HashMap<String, Object>();
		// The token check runs before the service call, so the consign change is attempted only
		// once the check returns.
		Token.validToken(token);
		workListService.consign(fields);
		// Code 100 marks success and is set only after both the token check and the service call
		// have returned normally.
		result.put("code", 100);// 100为正确
		// The reply carries a freshly generated token for the client to send with its next
		// changing request.
		result.put("token", Token.generateAndSaveToken());// 新生产的token
		return result;
	}
	
	/**
	 * 终止转办
	 * @param ids
	 * @param stopMode
	 * @param token
	 */
	@ExtDirectMethod
	public Map consignStop(String ids,String stopMode,String token){
		Map<String,Object> result = new HashMap<String, Object>();
		Token.validToken(token);
		// ids and stopMode are passed as the raw strings received, and any splitting of ids is
		// left to the service.
		workListService.consignStop(ids,stopMode);
		result.put("code", 100);// 100为正确
		result.put("token", Token.generateAndSaveToken());// 新生产的token
		return result;
	}
	
	/**
	 * 
	 * @Title: getFlowForNewWork
	 * @Description 新建工作可用的flow列表
	 */
	@ExtDirectMethod
	public List getFlowForNewWork() {

		// A plain list is returned rather than a store result because this method is not a
		// STORE_READ endpoint.
		List list = workListService.getFlowForNewWork();

		return list;
	}
}
