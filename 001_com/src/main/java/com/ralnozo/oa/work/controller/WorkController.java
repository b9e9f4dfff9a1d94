/*
 * Exposes the workflow "work" operations, such as creating, opening, submitting, returning,
 * recalling, circulating and signing work items, plus attachment handling and dictionary lookups,
 * as Ext Direct methods, and forwards each one to WorkService or DictionaryService. Most
 * state-changing methods follow one order: check the request token with Token.validToken, check
 * the work id with Verify.idVerify where one is given, call the service, then put a value from
 * Token.generateAndSaveToken into the reply under "token". Read-only lookups skip the token
 * entirely. Uploads use Ext Direct form posts, and the download is a plain Spring MVC mapping that
 * writes to the servlet response.
 */
package com.ralnozo.oa.work.controller;

import ch.ralscha.extdirectspring.annotation.ExtDirectMethod;
import ch.ralscha.extdirectspring.bean.ExtDirectFormPostResult;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreResult;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.ralnozo.oa.base.exception.BusinessException;
import com.ralnozo.oa.base.util.Token;
import com.ralnozo.oa.base.util.Verify;
import com.ralnozo.oa.dictionary.service.DictionaryService;
import com.ralnozo.oa.work.service.WorkService;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.DocumentException;
import org.json.JSONException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;

@Controller
public class WorkController {

	/**
	 * Injected by Spring; almost every method here is a thin pass-through to this service.
	 */
	@Autowired
	private WorkService workService;
	/**
	 * Used only by getItembook, getWatersn and getWatersnConfirm.
	 */
	@Autowired
	private DictionaryService dictionaryService;

	/*
	 * 创建工作
	 */
	@ExtDirectMethod
	public String createWork(Long flowid) throws ClassNotFoundException, InstantiationException, IllegalAccessException,
			NoSuchFieldException, SecurityException, IOException, DocumentException {
		// 验证flowid
		Verify.idVerify(flowid);
		// The service's JSON string is returned unchanged; no token is checked or issued when
		// creating a work.
		String jsonString = workService.createWork(flowid);
		return jsonString;
	}

	@ExtDirectMethod
	public String createWork000(String flowName) throws ClassNotFoundException, InstantiationException,
			IllegalAccessException, NoSuchFieldException, SecurityException, IOException, DocumentException {
		// Unlike createWork, the flow name goes to the service without any Verify check.
		String jsonString = workService.createWork000(flowName);
		return jsonString;
	}

	/**
	 * 向新流程转入
	 */
	@ExtDirectMethod
	public String intoNewFlow(String flowidStr, String oldWorkidStr, String token)
			throws ClassNotFoundException, InstantiationException, IllegalAccessException, NoSuchFieldException,
			SecurityException, IOException, DocumentException {
		// 验证token
		Token.validToken(token);
		// 验证flowid
		Verify.idVerify(flowidStr);
		// 验证oldWorkidStr
		Verify.idVerify(oldWorkidStr);
		// The token and both id strings are checked before the service call; the reply is a plain
		// string, so no new token is attached.
		String jsonString = workService.intoNewFlow(flowidStr, oldWorkidStr);
		return jsonString;
	}

	/*
	 * 打开工作
	 */
	@ExtDirectMethod
	public String openWork(long workid, int workList)
			throws JSONException, IllegalArgumentException, SecurityException, IllegalAccessException,
			NoSuchFieldException, BusinessException, IOException, DocumentException {
		// 验证workid
		Verify.idVerify(workid);
		// Only workid is checked; workList is forwarded as given.
		String jsonString = workService.openWork(workid, workList);
		return jsonString;
	}

	/*
	 * 打开工作(手机端专用)
	 */
	@ExtDirectMethod
	public String openWorkByTouch(long workid, int workList)
			throws JSONException, IllegalArgumentException, SecurityException, IllegalAccessException,
			NoSuchFieldException, BusinessException, IOException, DocumentException {
		// 验证workid
		Verify.idVerify(workid);
		// Same checks as openWork, but routed to the service's touch-device variant.
		String jsonString = workService.openWorkByTouch(workid, workList);
		return jsonString;
	}

	/*
	 * 更新工作信息(工作主题、重要性、紧急度)
	 */
	@ExtDirectMethod
	public Map updateSubject(String workidStr, String subject, String importance, String urgency, String token) {
		// 验证token
		Token.validToken(token);
		// 验证workidStr
		Verify.idVerify(workidStr);
		// The map from the service is changed in place, so it must accept put; the new token is
		// added after the update has run.
		Map result = workService.updateSubject(workidStr, subject, importance, urgency);
		result.put("token", Token.generateAndSaveToken());
		return result;
	}

	/*
	 * 获取所有步骤信息
	 */
	@ExtDirectMethod
	public List getAllStep(long workid) {
		// Read-only, with no token and no id check, like the other getters below.
		return workService.getAllStep(workid);
	}

	/*
	 * 读取工作当前步骤信息
	 */
	@ExtDirectMethod
	public Map getCurStepOp(long workid) {
		return workService.getCurStepOp(workid);
	}

	/*
	 * 获取当前办理人名称
	 */
	@ExtDirectMethod
	public Map getCurOpNames(long workid) {
		return workService.getCurOpNames(workid);
	}

	@ExtDirectMethod
	public String getCurStepOpNames000(long workid) {
		// Returns the service's string as-is, with no id check.
		return workService.getCurStepOpNames000(workid);
	}

	/**
	 * 获取当前步骤办理人名称
	 */
	@ExtDirectMethod
	public String getCurStepOpNames(long workid) {
		// Read-only, with no token and no id check.
		return workService.getCurStepOpNames(workid);
	}

	/*
	 * 工作提交
	 */
	@ExtDirectMethod
	public Map workSubmit(String workidStr, int flag, String selectValue, Map fields, String stepName, String token)
			throws DocumentException, ClassNotFoundException, InstantiationException, IllegalAccessException,
			IOException {
		// 验证token
		Token.validToken(token);
		// 验证workidStr
		Verify.idVerify(workidStr);
		// flag, selectValue, fields and stepName are passed to the service untouched; this
		// controller gives them no meaning of its own.
		Map result = workService.workSubmit(workidStr, flag, selectValue, fields, stepName);
		result.put("token", Token.generateAndSaveToken());
		return result;
	}

	/*
	 * 合并其他并行分支
	 */
	@ExtDirectMethod
	public Map mergeOtherParallel(String workidStr, boolean overlook, String token)
			throws DocumentException, IOException {
		// 验证token
		Token.validToken(token);
		// 验证workidStr
		Verify.idVerify(workidStr);
		// The overlook flag is forwarded as given, and the service's map is then extended with the
		// new token.
		Map result = workService.mergeOtherParallel(workidStr, overlook);
		result.put("token", Token.generateAndSaveToken());
		return result;
	}

	/*
	 * 工作退回
	 */
	@ExtDirectMethod
	public Map workReturn(String workidStr, String selectValue, Map fields, String token) {
		// 验证token
		Token.validToken(token);
		// 验证workidStr
		Verify.idVerify(workidStr);
		// Same pattern as workSubmit: token, then id, then service, then a new token in the reply.
		Map result = workService.workReturn(workidStr, selectValue, fields);
		result.put("token", Token.generateAndSaveToken());
		return result;
	}

	/*
	 * 工作收回
	 */
	@ExtDirectMethod
	public Map workRecall(String workidStr, String token) {
		// 验证token
		Token.validToken(token);
		// Only the token is checked here; workidStr reaches the service without Verify.idVerify.
		Map result = workService.workRecall(workidStr);
		result.put("token", Token.generateAndSaveToken());
		return result;
	}

	/*
	 * 工作收回批量
	 */
	@ExtDirectMethod
	public Map workRecallBatch(String idStr, String token) {
		// 验证token
		Token.validToken(token);
		// The batch id string is forwarded unparsed and unverified, so any splitting and per-id
		// checks are left to the service.
		Map result = workService.workRecallBatch(idStr);
		result.put("token", Token.generateAndSaveToken());
		return result;
	}

	/*
	 * 工作加签保存信息
	 */
	@ExtDirectMethod
	public Map workPlusSign(String workidStr, String plusType, String roleids, Map fields, String token) {
		// 验证token
		Token.validToken(token);
		// 验证workidStr
		Verify.idVerify(workidStr);
		// plusType and roleids are forwarded as given; only the work id is verified.
		Map result = workService.workPlusSign(workidStr, plusType, roleids, fields);
		result.put("token", Token.generateAndSaveToken());
		return result;
	}

	/**
	 * 工作传阅保存信息
	 */
	@ExtDirectMethod
	public Map workEncyclic(String workidStr, String roleids, String token) {
		// 验证token
		Token.validToken(token);
		// 验证workidStr
		Verify.idVerify(workidStr);
		// roleids is forwarded unparsed to the service.
		Map result = workService.workEncyclic(workidStr, roleids);
		result.put("token", Token.generateAndSaveToken());
		return result;
	}

	/*
	 * 工作再次传阅
	 */
	@ExtDirectMethod
	public Map workEncyclicEncyclic(String workidStr, String roleids, String token) {
		// 验证token
		Token.validToken(token);
		// 验证workidStr
		Verify.idVerify(workidStr);
		// Same checks as workEncyclic, but calls the service's repeat-circulation method.
		Map result = workService.workEncyclicEncyclic(workidStr, roleids);
		result.put("token", Token.generateAndSaveToken());
		return result;
	}

	/**
	 * 获取传阅信息
	 */
	@ExtDirectMethod
	public Map getEncyclicInfo(long workid) {
		// Read-only lookup with no token.
		return workService.getEncyclicInfo(workid);
	}

	/**
	 * 置阅
	 */
	@ExtDirectMethod
	public Map workAfterRead(String workidStr, String token) {
		// 验证token
		Token.validToken(token);
		// 验证workidStr
		Verify.idVerify(workidStr);
		// The service call returns nothing used here, so the reply is built locally.
		workService.workAfterRead(workidStr);
		Map result = new HashMap<>();
		// Code 100 is set once the service call has returned; the same map shape is used by the
		// other void-style actions.
		result.put("code", 100);
		result.put("token", Token.generateAndSaveToken());
		return result;
	}

	/**
	 * 置阅批量
	 */
	@ExtDirectMethod
	public Map workAfterReadBatch(String idStr, String token) {
		// 验证token
		Token.validToken(token);
		// The batch string is not verified here, only the token.
		workService.workAfterReadBatch(idStr);
		Map result = new HashMap<>();
		result.put("code", 100);
		result.put("token", Token.generateAndSaveToken());
		return result;
	}

	/*
	 * 新建保存及提交
	 */
	@ExtDirectMethod
	public Map newWorkSubmit(Map<String, ?> fields, String subject, String importance, String urgency, String stepName,
			String token) throws DocumentException, IOException, ClassNotFoundException, InstantiationException,
			IllegalAccessException {
		// 验证token
		Token.validToken(token);
		// The work is saved first so that submission has an id: a saved id of 42 becomes "42", and
		// workSubmit("42", 0, "", null, stepName) runs with null fields because the form data went
		// in through newWorkSave.
		long workid = workService.newWorkSave(fields, subject, importance, urgency);
		String workidStr = String.valueOf(workid);
		Map result = workService.workSubmit(workidStr, 0, "", null, stepName);
		result.put("token", Token.generateAndSaveToken());
		return result;
	}

	/**
	 * 保存意见notion
	 */
	@ExtDirectMethod
	public Map fillNotion(long workid, int workList, String notion, String token) {
		// 验证token
		Token.validToken(token);
		// 验证workid
		Verify.idVerify(workid);
		// Only workid is checked; workList and the opinion text are forwarded as given.
		workService.fillNotion(workid, workList, notion);
		Map result = new HashMap<>();
		result.put("code", 100);
		result.put("token", Token.generateAndSaveToken());
		return result;
	}

	/**
	 * 词库1
	 */
	@ExtDirectMethod(ch.ralscha.extdirectspring.annotation.ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult wordBook1() {
		// STORE_READ methods feed an Ext store, so the list is wrapped in ExtDirectStoreResult
		// instead of being returned bare.
		List list = workService.wordBook1();
		return new ExtDirectStoreResult(list);
	}

	/**
	 * 词库2
	 */
	@ExtDirectMethod(ch.ralscha.extdirectspring.annotation.ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult wordBook2() {
		// Same store wrapping as wordBook1, over the second word list.
		List list = workService.wordBook2();
		return new ExtDirectStoreResult(list);
	}

	/**
	 * 会签
	 */
	@ExtDirectMethod
	public Map workSign(long workid, String token) {
		// 验证token
		Token.validToken(token);
		// 验证workid
		Verify.idVerify(workid);
		// Single-item counter-sign returns the service's map with the token added.
		Map result = workService.workSign(workid);
		result.put("token", Token.generateAndSaveToken());
		return result;
	}

	/**
	 * 会签批量
	 */
	@ExtDirectMethod
	public Map workSignBatch(String idStr, String token) {
		// 验证token
		Token.validToken(token);
		// Batch counter-sign ignores any service result and replies with code 100.
		workService.workSignBatch(idStr);
		Map result = new HashMap<>();
		result.put("code", 100);
		result.put("token", Token.generateAndSaveToken());
		return result;
	}

	/**
	 * 草稿箱内删除批量
	 */
	@ExtDirectMethod
	public Map workDelectDraftsBatch(String idStr, String token) throws IOException, DocumentException {
		// 验证token
		Token.validToken(token);
		// Batch draft deletion also replies with a fixed code 100 and a new token.
		workService.workDelectDraftsBatch(idStr);
		Map result = new HashMap<>();
		result.put("code", 100);
		result.put("token", Token.generateAndSaveToken());
		return result;
	}

	/**
	 * 查看监控批量删除
	 */
	@ExtDirectMethod
	public Map workDelectMonitorBatch(String idStr, String token) throws IOException, DocumentException {
		// 验证token
		Token.validToken(token);
		// Unlike the draft batch, the service's own map is returned here and extended with the
		// token.
		Map result = workService.workDelectMonitorBatch(idStr);
		result.put("token", Token.generateAndSaveToken());
		return result;
	}

	/**
	 * 查看监控工作解锁批量
	 */
	@ExtDirectMethod
	public Map workUnlockMonitorBatch(String idStr, String token) {
		// 验证token
		Token.validToken(token);
		// The batch ids are forwarded unverified; the service's map is extended with the token.
		Map result = workService.workUnlockMonitorBatch(idStr);
		result.put("token", Token.generateAndSaveToken());
		return result;
	}

	/**
	 * 查看监控工作重发批量
	 */
	@ExtDirectMethod
	public Map workSendMonitorBatch(String idStr, String newOperatorIdStr, String token) {
		// 验证token
		Token.validToken(token);
		// Both the batch ids and the new operator id string are forwarded unverified.
		Map result = workService.workSendMonitorBatch(idStr, newOperatorIdStr);
		result.put("token", Token.generateAndSaveToken());
		return result;
	}

	/**
	 * 更改步骤
	 */
	@ExtDirectMethod
	public Map changeStep(long workid, String stepidStr, String value, String token) {
		// 验证token
		Token.validToken(token);
		// workid is not passed through Verify.idVerify here, only the token is checked.
		Map result = workService.changeStep(workid, stepidStr, value);
		result.put("token", Token.generateAndSaveToken());
		return result;
	}

	/**
	 * 更换步骤审批人
	 */
	@ExtDirectMethod
	public Map changeOperator(long workid, String delopid, String newopid, String token) {
		// 验证token
		Token.validToken(token);
		// The old and new operator ids are forwarded as strings without checks.
		Map result = workService.changeOperator(workid, delopid, newopid);
		result.put("token", Token.generateAndSaveToken());
		return result;
	}

	/**
	 * 查看监控催办批量
	 */
	@ExtDirectMethod
	public Map workHastenMonitorBatch(String idStr, String token) {
		// 验证token
		Token.validToken(token);
		// The batch string is forwarded unverified; the service's map carries the result.
		Map result = workService.workHastenMonitorBatch(idStr);
		result.put("token", Token.generateAndSaveToken());
		return result;
	}

	/*
	 * 工作编辑
	 */
	@ExtDirectMethod
	public Map workEdit(long workid)
			throws JsonParseException, JsonMappingException, NoSuchFieldException, SecurityException,
			IllegalArgumentException, IllegalAccessException, IOException {
		// 验证workid
		Verify.idVerify(workid);
		// No token is required here, yet a new one is added to the reply, so opening a work for
		// editing gives the client a token to use on later saves.
		Map result = workService.workEdit(workid);
		result.put("token", Token.generateAndSaveToken());
		return result;
	}

	/*
	 * 新建保存
	 */
	@ExtDirectMethod
	public Map newWorkSave(long workid, Map fields, String subject, String importance, String urgency,
			String token) throws DocumentException, IOException {
		// 验证token
		Token.validToken(token);
		// The reply holds only code 100 and a token, unlike newWorkSubmit, which goes on to submit
		// the saved work.
		workService.newWorkSave(fields, subject, importance, urgency);
		Map result = new HashMap<>();
		result.put("code", 100);
		result.put("token", Token.generateAndSaveToken());
		return result;
	}

	/*
	 * 保存
	 */
	@ExtDirectMethod
	public Map workSave(long workid, Map fields, String token) {
		// 验证token
		Token.validToken(token);
		// 验证workid
		Verify.idVerify(workid);
		// Saves the fields onto an existing work after its id passes Verify.idVerify.
		workService.workSave(workid, fields);
		Map result = new HashMap<>();
		result.put("code", 100);
		result.put("token", Token.generateAndSaveToken());
		return result;
	}

	/*
	 * 获取字典条目
	 */
	@ExtDirectMethod
	public Map getItembook(String cateid) {
		// Dictionary lookup with no token check.
		Map result = dictionaryService.getItembook(cateid);
		return result;
	}

	/*
	 * 获取序列号
	 */
	@ExtDirectMethod
	public Map getWatersn(String catesn, String typesn, String filetype) {
		// Reading a serial number needs no token; confirming one in getWatersnConfirm does.
		Map result = dictionaryService.getWatersn(catesn, typesn, filetype);
		return result;
	}

	/**
	 * 确认序列号
	 */
	@ExtDirectMethod
	public Map getWatersnConfirm(String catesn, String typesn, String token) {
		// 验证token
		Token.validToken(token);
		// The confirmed number comes back in the service's map with the new token added.
		Map result = dictionaryService.getWatersnConfirm(catesn, typesn);
		result.put("token", Token.generateAndSaveToken());
		return result;
	}

	/*
	 * 清除编辑锁
	 */
	@ExtDirectMethod
	public void clearEditLock(long workid) {
		// No token and no reply body, so the client gets nothing back to confirm the lock was
		// cleared.
		workService.clearEditLock(workid);
	}

	/**
	 * 删除新建工作的附件
	 */
	@ExtDirectMethod
	public void deleteNewWorkAttachFiles() throws IOException, DocumentException {
		// Takes no id, so which files are removed is decided entirely by the service.
		workService.deleteNewWorkAttachFiles();
	}

	/**
	 * 上传附件
	 */
	@ExtDirectMethod(ch.ralscha.extdirectspring.annotation.ExtDirectMethodType.FORM_POST)
	public ExtDirectFormPostResult uploadAttach(@RequestParam("upload") MultipartFile[] files, long workid,
			String token) throws IOException {
		// 验证token
		Token.validToken(token);
		// 已有工作时验证workid
		if (workid > 0) {
			// A workid of 0 skips the check and goes straight to the service, while 15 is verified
			// first.
			Verify.idVerify(workid);
		}
		// A form-post result is not a Map, so the token goes in through addResultProperty.
		ExtDirectFormPostResult result = workService.uploadAttach(files, workid);
		result.addResultProperty("token", Token.generateAndSaveToken());
		return result;
	}

	/**
	 * 上传字段附件
	 */
	@ExtDirectMethod(ch.ralscha.extdirectspring.annotation.ExtDirectMethodType.FORM_POST)
	public ExtDirectFormPostResult uploadAttachField(@RequestParam("upload") MultipartFile[] files, long workid,
			String field, String addName,String token) throws IOException {
		// 验证token
		Token.validToken(token);
		// 已有工作时验证workid
		if (workid > 0) {
			// Same rule as uploadAttach: only positive ids are verified.
			Verify.idVerify(workid);
		}
		// field and addName are forwarded as given along with the files.
		ExtDirectFormPostResult result = workService.uploadAttachField(files, workid, field, addName);
		result.addResultProperty("token", Token.generateAndSaveToken());
		return result;
	}

	/*
	 * 下载附件
	 */
	@RequestMapping("/taioa/downloadAttach")
	public void downloadAttach(@RequestParam("name") String name, @RequestParam("real") String real,
			@RequestParam("workid") long workid, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// Plain MVC endpoint with no token check; name, real and workid come from query
		// parameters, and the service writes the file straight into the response.
		workService.downloadAttach(name, real, workid, request, response);
	}

	/*
	 * 删除附件
	 */
	@ExtDirectMethod
	public Map deleteAttach(List deleteList, long workid, String token) throws IOException, DocumentException {

		// 验证token
		Token.validToken(token);
		// 已有工作时验证workid
		if (workid > 0) {
			// Ids of 0 or below skip the check, as with uploads.
			Verify.idVerify(workid);
		}
		// The delete list is forwarded as given; the service's map carries the outcome plus the
		// new token.
		Map result = workService.deleteAttach(deleteList, workid);
		result.put("token", Token.generateAndSaveToken());
		return result;
	}

	/*
	 * 删除字段附件
	 */
	@ExtDirectMethod
	public Map deleteAttachField(List deleteList, long workid, String field, String token)
			throws IOException, DocumentException {

		// 验证token
		Token.validToken(token);
		// 已有工作时验证workid
		if (workid > 0) {
			// Same positive-id rule as deleteAttach.
			Verify.idVerify(workid);
		}
		// Adds the field name to the deleteAttach pattern so the service can target that field's
		// attachments.
		Map result = workService.deleteAttachField(deleteList, workid, field);
		result.put("token", Token.generateAndSaveToken());
		return result;
	}

	/*
	 * 打印
	 */
	@ExtDirectMethod
	public Map workPrint(String workidStr) throws IOException {
		// Read-only; no token and no id check.
		return workService.workPrint(workidStr);
	}

	/*
	 * 按模板打印
	 */
	@ExtDirectMethod
	public Map workPrint111(String workidStr, String templateName) {
		// The template name is forwarded unchecked along with the work id string.
		return workService.workPrint111(workidStr, templateName);
	}
}
