/*
 * Covers the life of a work before and during approval, through RPC calls to workController in a
 * session that can be switched between users. fixture builds the users, form and flow once into
 * static fields, and signs in as admin on every call. draft runs createWork, then newWorkSave with
 * id -1, to turn the unsaved work held in the session into a row. atApproval goes on to submit
 * that row to 审批. Lock tests keep one session aside and fake another user's websocket. File tests
 * compare what is uploaded with what the download path and the attach folders hold.
 */
package com.ralnozo.oa.work.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.ralnozo.oa.FlowTest;
import com.ralnozo.oa.im.websocket.MySocketHandler;
import com.ralnozo.oa.work.model.Basework;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.web.socket.adapter.standard.StandardWebSocketSession;

/**
 * Work items (WorkController, WorkListController.getFlowForNewWork): start a new work, save it as a
 * draft, open it, edit it under a lock, its attachments, print and delete drafts. One flow for the
 * class: 拟稿 (anyone) → 审批 (lee and bob) → end, supervised by admin; kim has no part in any work.
 */
public class NewWorkTest extends FlowTest {

	/**
	 * Shared by all tests. flowId is null until fixture has built them.
	 */
	private static String lee, bob, kim, flowId;

	/**
	 * Its fields map each label to the column the form gave it, such as 申请人 to text01.
	 */
	private static Form form;

	/** As admin: the class's users, form and flow, made once. */
	private void fixture() throws Exception {
		// The login comes before the early return, so every test starts signed in as admin even
		// when the fixture exists.
		login();
		if (flowId != null) {
			return;
		}
		lee = newUser("nw8Lee");
		bob = newUser("nw8Bob");
		kim = newUser("nw8Kim");
		// The last two fields take their default values from the creator and his department, as
		// createWork shows.
		form = publishForm("nw8公文单", "textfield:申请人", "numberfield:天数", "datefield:日期", "textarea:意见",
				values("xtype", "tai_textfield", "descr", "拟稿人", "defaultval", "@creator"),
				values("xtype", "tai_textfield", "descr", "部门", "defaultval", "@department"));
		flowId = usableFlow(flowInfo("nw8公文", form, ROOT_DEPT, ADMIN), startStep(), workStep("a", "拟稿", ROOT_DEPT),
				workStep("b", "审批", lee + "," + bob), endStep(), direction("start", "a"), direction("a", "b"),
				direction("b", "end"));
	}

	/**
	 * Pairs alternate key and value. An odd count ends in ArrayIndexOutOfBoundsException.
	 */
	private static Map<String, Object> values(Object... pairs) {
		Map<String, Object> values = new HashMap<String, Object>();
		for (int i = 0; i < pairs.length; i += 2) {
			values.put((String) pairs[i], pairs[i + 1]);
		}
		return values;
	}

	private Map<String, Object> json(String json) throws Exception {
		return JSON.readValue(json, Map.class);
	}

	/** The error code of a refused call. */
	private String refused(String method, Object... data) throws Exception {
		Map<String, Object> response = rpc("workController", method, data);
		assertEquals("exception", response.get("type"));
		// The code is the first four characters of the message, such as "B002".
		return String.valueOf(response.get("message")).substring(0, 4);
	}

	/** createWork and newWorkSave as the signed-in user; answers the new work's id. */
	private String draft(String subject, Map<String, Object> fields) throws Exception {
		// createWork puts the unsaved work in the session. newWorkSave with id -1 saves that work,
		// and code 100 means it was saved.
		call("workController", "createWork", Long.valueOf(flowId));
		assertEquals(100, this.<Map<String, Object>>call("workController", "newWorkSave", -1, fields, subject, "一般",
				"平件", token()).get("code"));
		// The highest id under the flow and the subject is taken as the work just saved.
		return String.valueOf(db().queryForObject("select max(id) from basework where flow=? and subject=?", Long.class,
				Long.valueOf(flowId), subject));
	}

	/** A draft of admin's submitted to 审批 (lee and bob). */
	private String atApproval(String subject) throws Exception {
		String workid = draft(subject, values("text01", "张三"));
		// Submits to the step named 审批, with code 100 expected.
		assertEquals(100, this.<Map<String, Object>>call("workController", "workSubmit", workid, 0, "", null, "审批",
				token()).get("code"));
		return workid;
	}

	private Map<String, Object> row(String workid) {
		return db().queryForMap("select * from basework where id=?", Long.valueOf(workid));
	}

	private String names(List<Map<String, Object>> list, String key) {
		List<Object> names = new ArrayList<Object>();
		for (Map<String, Object> map : list) {
			names.add(map.get(key));
		}
		return names.toString();
	}

	private Map<String, Object> upload(String method, Object workid, String name, byte[] bytes, String... fields)
			throws Exception {
		// The extra pairs become post parameters, next to the work's id and a fresh token.
		Map<String, String> post = fields(fields);
		post.put("workid", String.valueOf(workid));
		post.put("token", token());
		// The file goes in a multipart part named "upload".
		return form("workController", method, post, new MockMultipartFile("upload", name, "text/plain", bytes));
	}

	/**
	 * Runs in the current session, so the download is subject to the same user's rights.
	 */
	private byte[] download(String name, String real, Object workid) throws Exception {
		return mvc.perform(get("/taioa/downloadAttach").param("name", name).param("real", real)
				.param("workid", String.valueOf(workid)).session(session)).andReturn().getResponse()
				.getContentAsByteArray();
	}

	private File attachDir(String dir) {
		// The real path of attach/<dir>/1000001 in the web app. The tests use commonAttach for
		// saved works and temp for new ones.
		return new File(wac.getServletContext().getRealPath("/attach/" + dir + "/1000001"));
	}

	@Test
	public void flowsIMayStartAreTheUsableOnesWhoseStartersHoldMe() throws Exception {
		fixture();
		// A flow only lee may start.
		String leesOwn = usableFlow(flowInfo("nw8李专用", form, lee, ADMIN), startStep(), workStep("a", "拟稿", lee),
				endStep(), direction("start", "a"), direction("a", "end"));
		// Saved but not made usable.
		String unusable = saveFlow(flowInfo("nw8未启用", form, ROOT_DEPT, ADMIN), startStep(), workStep("a", "拟稿", ADMIN),
				endStep(), direction("start", "a"), direction("a", "end"));
		List<Map<String, Object>> flows = call("workListController", "getFlowForNewWork");
		assertTrue(names(flows, "id").contains(flowId));
		assertFalse(names(flows, "id").contains(leesOwn));
		assertFalse(names(flows, "id").contains(unusable));
		newSession();
		login("nw8Lee", "pw");
		flows = call("workListController", "getFlowForNewWork");
		assertTrue(names(flows, "flowName").contains("nw8李专用"));
		assertTrue(names(flows, "flowName").contains("nw8公文"));
		// who may start: only a starter, only a usable flow
		newSession();
		login();
		// createWork refuses a flow admin may not start, and also one that is not usable.
		assertEquals("B002", refused("createWork", Long.valueOf(leesOwn)));
		assertEquals("B002", refused("createWork", Long.valueOf(unusable)));
		// The by-name form refuses a flow that is not admin's to start and a name that no flow
		// has.
		assertEquals("B002", refused("createWork000", "nw8李专用"));
		assertEquals("B002", refused("createWork000", "nw8没有"));
	}

	@Test
	public void createWorkAnswersTheBlankFormAndKeepsTheUnsavedWorkInTheSession() throws Exception {
		fixture();
		// createWork answers a JSON string, not a map.
		Map<String, Object> work = json((String) call("workController", "createWork", Long.valueOf(flowId)));
		// Columns follow the field types in order: textfield text01, numberfield number01,
		// datefield date01 and textarea longtext01. The two extra textfields take text02 and
		// text03.
		assertEquals("[text01, number01, date01, longtext01, text02, text03]", names((List) work.get("items"), "name"));
		// default values: the creator and his dept
		assertEquals("[null, null, null, null, admin, 单位\\系统管理]", names((List) work.get("items"), "value"));
		assertEquals("[close, save, submit]", names((List) work.get("tbar"), "itemId"));
		Map<String, Object> workinfo = (Map<String, Object>) work.get("workinfo");
		// An unsaved work carries workid "-1" as a string.
		assertEquals("-1", workinfo.get("workid"));
		assertEquals("拟稿", workinfo.get("curStepName"));
		Map<String, Object> references = new HashMap<String, Object>();
		for (Map<String, Object> reference : (List<Map<String, Object>>) work.get("reference")) {
			references.put((String) reference.get("descr"), reference.get("field"));
		}
		// The references give the same label-to-column map that publishing the form gave.
		assertEquals(form.fields, references);
		assertEquals("nw8公文", work.get("title"));
		assertTrue(work.get("token") instanceof String);
		Basework unsaved = (Basework) session.getAttribute("basework");
		assertEquals(Long.valueOf(-1), (Object) unsaved.getId());
		assertEquals(Long.valueOf(flowId), (Object) unsaved.getFlow().getId());
		// by flow name
		work = json((String) call("workController", "createWork000", "nw8公文"));
		assertEquals("nw8公文", work.get("title"));
		assertEquals("-1", ((Map<String, Object>) work.get("workinfo")).get("workid"));
		// A second createWork replaces the work in the session.
		assertTrue(session.getAttribute("basework") != unsaved);
	}

	@Test
	public void newWorkSaveStoresTheDraftWithItsValuesAndTheCreatorsMinutia() throws Exception {
		fixture();
		// Saved ids begin with 1000001 and are 19 characters long.
		String workid = draft("nw8请假", values("text01", "张三", "number01", 3.5, "date01", "2024-05-06T00:00:00"));
		assertTrue(workid.startsWith("1000001") && workid.length() == 19);
		Map<String, Object> row = row(workid);
		assertEquals("张三", row.get("text01"));
		// 3.5 is stored with two decimals, as "3.50".
		assertEquals("3.50", String.valueOf(row.get("number01")));
		assertEquals("2024-05-06 00:00:00.0", String.valueOf(row.get("date01")));
		// A new draft has stepstatus 2, and its history line starts at 拟稿 with the creator and 新建.
		assertEquals(2, row.get("stepstatus"));
		assertEquals("一般", row.get("importance"));
		assertEquals("平件", row.get("urgency"));
		assertTrue(((String) row.get("flowhistory")).startsWith("【拟稿】"));
		assertTrue(((String) row.get("flowhistory")).endsWith("admin -> 新建"));
		assertEquals(Long.valueOf(ADMIN), row.get("creator"));
		// Saving makes exactly one minutia row, for the creator at the current step, neither
		// expired nor submitted.
		List<Map<String, Object>> minutiae = db().queryForList("select * from minutia where docid=?", Long.valueOf(workid));
		assertEquals(1, minutiae.size());
		assertEquals(Long.valueOf(ADMIN), minutiae.get(0).get("user"));
		assertEquals(row.get("curStep"), minutiae.get(0).get("stepid"));
		assertEquals(0, minutiae.get(0).get("expired"));
		assertEquals(false, minutiae.get(0).get("submited"));
		// Saving clears the unsaved work from the session.
		assertEquals(null, session.getAttribute("basework"));
	}

	@Test
	public void openWorkAnswersFormValuesToolbarAndWorkinfo() throws Exception {
		fixture();
		String workid = draft("nw8打开", values("text01", "李四", "number01", 2));
		// With 4 as the second argument, the creator's draft gets the full draft toolbar.
		Map<String, Object> work = json((String) call("workController", "openWork", Long.valueOf(workid), 4));
		Map<String, Object> item = (Map<String, Object>) ((List) work.get("items")).get(0);
		assertEquals("李四", item.get("value"));
		assertEquals("[close, edit, save, submit, newWorkDel, print, notioncols, flowhistory]",
				names((List) work.get("tbar"), "itemId"));
		Map<String, Object> workinfo = (Map<String, Object>) work.get("workinfo");
		assertEquals(workid, workinfo.get("workid"));
		assertEquals("nw8打开", workinfo.get("subject"));
		assertTrue(((String) workinfo.get("flowhistory")).contains("新建"));
		assertEquals("[]", String.valueOf(work.get("attachList")));
		// The touch variant answers the same values and workinfo.
		work = json((String) call("workController", "openWorkByTouch", Long.valueOf(workid), 4));
		assertEquals("李四", ((Map<String, Object>) ((List) work.get("items")).get(0)).get("value"));
		assertEquals(workid, ((Map<String, Object>) work.get("workinfo")).get("workid"));
	}

	@Test
	public void stepsAndOperatorsAnswerFromTheFlowAndTheWork() throws Exception {
		fixture();
		String workid = draft("nw8环节", values());
		// Every step comes back in order, the end step 结束 included.
		assertEquals("[拟稿, 审批, 结束]", names((List) call("workController", "getAllStep", Long.valueOf(workid)), "name"));
		Map<String, Object> op = call("workController", "getCurStepOp", Long.valueOf(workid));
		assertEquals("拟稿", ((Map<String, Object>) op.get("curStep")).get("name"));
		List<Map<String, Object>> steps = (List) op.get("steps");
		assertEquals("[审批]", names(steps, "name"));
		// The next step's operators come in the order the step lists them, lee before bob.
		assertEquals("[nw8Lee, nw8Bob]", names((List) steps.get(0).get("operators"), "name"));
		Map<String, Object> names = call("workController", "getCurOpNames", Long.valueOf(workid));
		assertEquals("[admin]", names((List) names.get("list"), "name"));
		assertEquals("admin", call("workController", "getCurStepOpNames", Long.valueOf(workid)));
		// The 000 variant gives the department path before the name.
		assertEquals("单位\\系统管理\\admin", call("workController", "getCurStepOpNames000", Long.valueOf(workid)));
		workid = atApproval("nw8环节2");
		// Once submitted, the current operators are both approvers, joined by a comma.
		assertEquals("nw8Lee,nw8Bob", call("workController", "getCurStepOpNames", Long.valueOf(workid)));
	}

	@Test
	public void aUserWithNoPartInAWorkMayNotOpenEditOrPrintIt() throws Exception {
		fixture();
		String workid = draft("nw8无关", values("text01", "王五"));
		String approval = atApproval("nw8无关2");
		newSession();
		login("nw8Kim", "pw");
		// kim is neither creator nor operator, so each call below is refused with B002.
		assertEquals("B002", refused("openWork", Long.valueOf(workid), 4));
		assertEquals("B002", refused("openWorkByTouch", Long.valueOf(workid), 4));
		assertEquals("B002", refused("getAllStep", Long.valueOf(workid)));
		assertEquals("B002", refused("workEdit", Long.valueOf(workid)));
		assertEquals("B002", refused("workPrint", workid));
		assertEquals("B002", refused("updateSubject", workid, "x", "", "", token()));
		assertEquals("B002", refused("deleteAttach", new ArrayList<Object>(), Long.valueOf(workid), token()));
		// an operator of the next step opens the work, with the to-do toolbar, but not another draft
		newSession();
		login("nw8Lee", "pw");
		// With 1 as the second argument, lee gets the toolbar with close and sign.
		Map<String, Object> work = json((String) call("workController", "openWork", Long.valueOf(approval), 1));
		assertEquals(approval, ((Map<String, Object>) work.get("workinfo")).get("workid"));
		assertEquals("[close, sign]", names((List) work.get("tbar"), "itemId"));
		// Being an operator of one work gives lee no access to admin's draft.
		assertEquals("B002", refused("openWork", Long.valueOf(workid), 4));
	}

	@Test
	public void workEditLocksTheWorkAndWorkSaveWritesTheValuesAndUnlocks() throws Exception {
		fixture();
		String workid = draft("nw8编辑", values("text01", "旧", "number01", 1));
		Map<String, Object> edit = call("workController", "workEdit", Long.valueOf(workid));
		assertEquals(100, edit.get("code"));
		assertEquals("旧", ((Map<String, Object>) ((List) edit.get("items")).get(0)).get("value"));
		// workEdit locks the row: unlocked goes false and lockedUser holds the editor.
		assertEquals(false, row(workid).get("unlocked"));
		assertEquals(Long.valueOf(ADMIN), row(workid).get("lockedUser"));
		assertEquals(100, this.<Map<String, Object>>call("workController", "workSave", Long.valueOf(workid),
				values("text01", "新", "number01", "7", "date01", "2024-06-01T00:00:00"), token()).get("code"));
		Map<String, Object> row = row(workid);
		assertEquals("新", row.get("text01"));
		assertEquals("7.00", String.valueOf(row.get("number01")));
		assertEquals("2024-06-01 00:00:00.0", String.valueOf(row.get("date01")));
		// workSave releases the lock it needed.
		assertEquals(true, row.get("unlocked"));
		assertEquals(null, row.get("lockedUser"));
		// saving without the lock is refused and changes nothing
		assertEquals("B002", refused("workSave", Long.valueOf(workid), values("text01", "无锁"), token()));
		assertEquals("新", row(workid).get("text01"));
		// updateSubject is accepted while the work is unlocked.
		assertEquals(100, this.<Map<String, Object>>call("workController", "updateSubject", workid, "nw8改题", "重要",
				"急件", token()).get("code"));
		row = row(workid);
		assertEquals("nw8改题", row.get("subject"));
		assertEquals("重要", row.get("importance"));
		assertEquals("急件", row.get("urgency"));
	}

	@Test
	public void anotherOperatorIsRefusedWhileTheLockerIsOnlineUntilItIsReleased() throws Exception {
		fixture();
		Long id = Long.valueOf(atApproval("nw8锁"));
		newSession();
		login("nw8Lee", "pw");
		// lee takes the lock as an operator of 审批.
		assertEquals(100, this.<Map<String, Object>>call("workController", "workEdit", id).get("code"));
		// lee's session is kept aside to sign out later.
		MockHttpSession lees = session;
		newSession();
		login("nw8Bob", "pw");
		// lee's client holds its websocket open (what MySocketHandler registers on connect)
		MySocketHandler.getUsers().put(Long.valueOf(lee), new StandardWebSocketSession(null, null, null, null));
		try {
			// While the locker is online, another operator's workEdit answers code 90.
			assertEquals(90, this.<Map<String, Object>>call("workController", "workEdit", id).get("code"));
		} finally {
			// Removing the entry in finally keeps lee from counting as online in later tests even
			// if the assertion fails.
			MySocketHandler.getUsers().remove(Long.valueOf(lee));
		}
		// lee is offline: bob takes the lock over, and releases it
		assertEquals(100, this.<Map<String, Object>>call("workController", "workEdit", id).get("code"));
		assertEquals(Long.valueOf(bob), row(id.toString()).get("lockedUser"));
		call("workController", "clearEditLock", id);
		assertEquals(true, row(id.toString()).get("unlocked"));
		assertEquals(null, row(id.toString()).get("lockedUser"));
		// signing out releases lee's locks
		session = lees;
		assertEquals(100, this.<Map<String, Object>>call("workController", "workEdit", id).get("code"));
		assertEquals(false, row(id.toString()).get("unlocked"));
		call("login", "userLogout");
		assertEquals(true, row(id.toString()).get("unlocked"));
		assertEquals(null, row(id.toString()).get("lockedUser"));
		// the creator has no step open any more: no edit
		newSession();
		login();
		// The creator has no open step after submitting, so editing is refused.
		assertEquals("B002", refused("workEdit", id));
	}

	@Test
	public void attachmentsOfASavedWorkAreUploadedDownloadedAndDeleted() throws Exception {
		fixture();
		String workid = draft("nw8附件", values());
		byte[] bytes = "附件内容".getBytes("UTF-8");
		Map<String, Object> result = upload("uploadAttach", workid, "nw8a.txt", bytes);
		assertEquals(true, result.get("success"));
		Map<String, Object> att = (Map<String, Object>) ((List) result.get("attachList")).get(0);
		assertEquals("nw8a.txt", att.get("name"));
		// The attachment records the uploader's id and a real part that makes the stored name
		// unique.
		assertEquals(ADMIN, att.get("userid"));
		assertArrayEquals(bytes, download("nw8a.txt", (String) att.get("real"), workid));
		// The work's xmlfile lists the attachment by name.
		assertTrue(((String) row(workid).get("xmlfile")).contains("nw8a.txt"));
		Map<String, Object> opened = json((String) call("workController", "openWork", Long.valueOf(workid), 4));
		assertEquals("[nw8a.txt]", names((List) opened.get("attachList"), "name"));
		// an attachment field: the value lists name:real:stepid:userid
		result = upload("uploadAttachField", workid, "nw8b.txt", bytes, "field", "text01", "addName", "");
		Map<String, Object> fieldAtt = (Map<String, Object>) ((List) result.get("attachList")).get(0);
		String value = "nw8b.txt:" + fieldAtt.get("real") + ":" + row(workid).get("curStep") + ":" + ADMIN;
		assertEquals(value, row(workid).get("text01"));
		// Each delete entry names the file by name and real part.
		List<Object> deleteList = new ArrayList<Object>();
		deleteList.add(values("name", "nw8b.txt", "real", fieldAtt.get("real")));
		assertEquals(100, this.<Map<String, Object>>call("workController", "deleteAttachField", deleteList,
				Long.valueOf(workid), "text01", token()).get("code"));
		assertEquals(null, row(workid).get("text01"));
		// Deleting also removes the stored file, named as the name followed by the real part.
		assertFalse(new File(attachDir("commonAttach"), "nw8b.txt" + fieldAtt.get("real")).exists());
		deleteList.set(0, values("name", "nw8a.txt", "real", att.get("real")));
		result = call("workController", "deleteAttach", deleteList, Long.valueOf(workid), token());
		assertEquals("[]", String.valueOf(result.get("attachList")));
		// Removing the last attachment leaves xmlfile null.
		assertEquals(null, row(workid).get("xmlfile"));
		assertFalse(new File(attachDir("commonAttach"), "nw8a.txt" + att.get("real")).exists());
	}

	@Test
	public void attachmentsOfANewWorkWaitInTheTempDirAndAreKeptOnSave() throws Exception {
		fixture();
		call("workController", "createWork", Long.valueOf(flowId));
		byte[] bytes = "新工作附件".getBytes("UTF-8");
		// With id -1 the upload belongs to the new work in the session and goes to the temp
		// folder.
		Map<String, Object> result = upload("uploadAttach", -1, "nw8new.txt", bytes);
		Map<String, Object> att = (Map<String, Object>) ((List) result.get("attachList")).get(0);
		File temp = new File(attachDir("temp"), "nw8new.txt" + att.get("real"));
		assertTrue(temp.exists());
		// The download reads the temp copy when the workid is -1.
		assertArrayEquals(bytes, download("nw8new.txt", (String) att.get("real"), -1));
		upload("uploadAttachField", -1, "nw8field.txt", bytes, "field", "text01", "addName", "");
		call("workController", "newWorkSave", -1, values(), "nw8新附件", "", "", token());
		// Saving moves the temp file out, so the temp copy is gone.
		assertFalse(temp.exists());
		String workid = String.valueOf(db().queryForObject("select max(id) from basework where subject='nw8新附件'",
				Long.class));
		List<Map<String, Object>> saved = (List) json((String) call("workController", "openWork", Long.valueOf(workid),
				4)).get("attachList");
		// Both uploads are kept in the order they were made, the field's file included.
		assertEquals("[nw8new.txt, nw8field.txt]", names(saved, "name"));
		assertArrayEquals(bytes, download("nw8new.txt", (String) saved.get(0).get("real"), workid));
		// the field names the saved copy
		assertEquals("nw8field.txt:" + saved.get(1).get("real") + ":" + row(workid).get("curStep") + ":" + ADMIN,
				row(workid).get("text01"));
		// an abandoned new work leaves no temp files
		call("workController", "createWork", Long.valueOf(flowId));
		att = (Map<String, Object>) ((List) upload("uploadAttach", -1, "nw8gone.txt", bytes).get("attachList")).get(0);
		temp = new File(attachDir("temp"), "nw8gone.txt" + att.get("real"));
		assertTrue(temp.exists());
		// Abandoning the new work deletes its temp files and drops the work from the session.
		call("workController", "deleteNewWorkAttachFiles");
		assertFalse(temp.exists());
		assertEquals(null, session.getAttribute("basework"));
		// no new work in the session, no upload
		assertEquals("B002", refused("deleteAttach", new ArrayList<Object>(), -1, token()));
	}

	@Test
	public void workPrintAnswersTheFormWithValuesAndWorkPrint111TheTemplatesData() throws Exception {
		fixture();
		String workid = draft("nw8打印", values("text01", "赵六", "number01", 4, "date01", "2024-07-08T00:00:00"));
		// workPrint takes the workid as a string and answers the form without a toolbar.
		Map<String, Object> print = call("workController", "workPrint", workid);
		assertEquals(100, print.get("code"));
		assertEquals("赵六", ((Map<String, Object>) ((List) print.get("items")).get(0)).get("value"));
		assertEquals("nw8公文", print.get("title"));
		assertFalse(print.containsKey("tbar"));
		// the template's data by descr, and the Word control's token for the template (ActivexTest downloads it)
		print = call("workController", "workPrint111", workid, "nw8模板.docx");
		assertEquals(100, print.get("code"));
		assertEquals(ADMIN, print.get("userId"));
		assertTrue(print.get("cToken") instanceof String);
		Map<String, Object> data = new HashMap<String, Object>();
		for (Map<String, Object> map : (List<Map<String, Object>>) print.get("data")) {
			data.put((String) map.get("name"), map.get("value"));
		}
		// Values are keyed by label. The number comes back as the text "4" and the date without a
		// time, while the empty 意见 is null.
		assertEquals(values("申请人", "赵六", "天数", "4", "日期", "2024-07-08", "意见", null, "拟稿人", "admin", "部门",
				"单位\\系统管理"), data);
		// A template name that climbs out of the folder with "../" is refused.
		assertEquals("B002", refused("workPrint111", workid, "../nw8模板.docx"));
	}

	@Test
	public void deleteDraftsRemovesMyDraftsTheirMinutiaeAndFilesButNotAnotherUsersWork() throws Exception {
		fixture();
		String one = draft("nw8删1", values());
		String two = draft("nw8删2", values());
		Map<String, Object> att = (Map<String, Object>) ((List) upload("uploadAttach", one, "nw8del.txt",
				new byte[] { 1 }).get("attachList")).get(0);
		File file = new File(attachDir("commonAttach"), "nw8del.txt" + att.get("real"));
		assertTrue(file.exists());
		// The ids go in one string joined by ":".
		assertEquals(100, this.<Map<String, Object>>call("workController", "workDelectDraftsBatch", one + ":" + two,
				token()).get("code"));
		assertEquals(0, (int) db().queryForObject("select count(*) from basework where id in (?,?)", Integer.class,
				Long.valueOf(one), Long.valueOf(two)));
		assertEquals(0, (int) db().queryForObject("select count(*) from minutia where docid in (?,?)", Integer.class,
				Long.valueOf(one), Long.valueOf(two)));
		// The batch delete removes the rows, their minutiae and the stored files.
		assertFalse(file.exists());
		// lee's draft and admin's sent work stay
		String sent = atApproval("nw8删3");
		newSession();
		login("nw8Lee", "pw");
		String lees = draft("nw8删4", values());
		newSession();
		login();
		// A draft of another user is refused, and so is admin's own work once it is submitted.
		assertEquals("B002", refused("workDelectDraftsBatch", lees, token()));
		assertEquals("B002", refused("workDelectDraftsBatch", sent, token()));
		// Both refused works are still there.
		assertEquals(2, (int) db().queryForObject("select count(*) from basework where id in (?,?)", Integer.class,
				Long.valueOf(lees), Long.valueOf(sent)));
	}
}
