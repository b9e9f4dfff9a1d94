/*
 * Tests the "000" document desk against one fixture that the first test run builds and every later
 * test reuses: three users, two published forms and four flows. desk() creates the users and
 * flows, then makes a set of works as the clerk and moves some of them on as the handler, so that
 * each desk list has known content. Every work's id is kept by subject in a static map, so tests
 * look up fixture works by subject and give their own works subjects that no other work uses. Each
 * test picks its user with as(), which logs in again in a fresh session. It then reads a desk list
 * through list or column, which reduce the records to subjects or to one column keyed by subject.
 */
package com.ralnozo.oa.work.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.ralnozo.oa.FlowTest;
import com.ralnozo.oa.base.config.DirConfig;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.util.FileCopyUtils;

/**
 * The "000" document desk (Work000Controller) on flows with the names and steps Work000Service looks
 * for: 办文内文 (登记, 办理, 办结交文电处), 发文 (拟稿, 审核, 签发), 阅文 (登记, 传阅) and 市府文件
 * (登记, 传阅, 办理 or 结束). The clerk (in a dept of its own) starts the works, the handler and the
 * reader handle them. The desk's works of the lists are made once for the class.
 */
public class Work000Test extends FlowTest {

	/**
	 * W is the desk controller's bean name. WC is the general work controller, which creates,
	 * saves, submits, circulates and opens works.
	 */
	private static final String W = "work000Controller";
	private static final String WC = "workController";
	private static final String BW = "办文内文", FW = "发文d000", YW = "阅文d000", SF = "市府文件d000";
	/**
	 * TODAY is the run's date as yyyy-MM-dd. The searches pass it as both date bounds, so they
	 * match only works made in this run.
	 */
	private static final String TODAY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

	/**
	 * The flag is static because JUnit makes a new instance for each test. It is set only after
	 * every fixture step has passed.
	 */
	private static boolean ready;
	private static String clerk, handler, reader;
	/**
	 * draft() looks up field keys by descr in this form's fields map, whatever the flow, so descr
	 * names passed to draft must exist on this form.
	 */
	private static Form yw;
	/**
	 * Maps subject to work id and is filled by save for fixture and test works alike. workId runs
	 * queryForObject on the subject, which throws unless exactly one basework row has that
	 * subject, so every subject must be unique.
	 */
	private static final Map<String, String> ids = new HashMap<String, String>();

	@Before
	public void desk() throws Exception {
		if (ready) {
			return;
		}
		login();
		// The handler and reader stay in the default organisation. The clerk gets a dept and post
		// of its own, which is the path that the posi column and the 办文 dept default are checked
		// against.
		handler = newUser("d000Boss");
		reader = newUser("d000Reader");
		clerk = userInNewDept("d000Clerk");
		yw = publishForm("d000阅文单", "textfield:fwzh", "textfield:fwdw", "textfield:正文");
		// The dept field defaults to "@department". The changeType test expects this to show the
		// creating clerk's dept path on the new 办文.
		Map<String, Object> dept = map("xtype", "tai_textfield", "descr", "部门", "defaultval", "@department");
		Form bw = publishForm("d000办文单", "textfield:fwzh", "textfield:fwdw", "textfield:正文", "textarea:a_beizhu", dept);
		// 办文: the clerk registers (登记), the handler handles (办理, circulation allowed), and the
		// clerk finishes at 办结交文电处, the last step before end.
		usableFlow(flowInfo(BW, bw, ROOT_DEPT, ADMIN), startStep(), workStep("a", "登记", clerk),
				encyclic(workStep("b", "办理", handler)), workStep("c", "办结交文电处", clerk), endStep(),
				direction("start", "a"), direction("a", "b"), direction("b", "c"), direction("c", "end"));
		// 发文 uses the reading form, so draft can fill fwzh and fwdw on it.
		usableFlow(flowInfo(FW, yw, ROOT_DEPT, ADMIN), startStep(), workStep("a", "拟稿", clerk),
				workStep("b", "审核", handler), workStep("c", "签发", handler), endStep(), direction("start", "a"),
				direction("a", "b"), direction("b", "c"), direction("c", "end"));
		usableFlow(flowInfo(YW, yw, ROOT_DEPT, ADMIN), startStep(), workStep("a", "登记", clerk),
				encyclic(workStep("b", "传阅", handler)), endStep(), direction("start", "a"), direction("a", "b"),
				direction("b", "end"));
		// 市府文件 branches at 传阅, to 办理 or straight to end. A submit with a step name picks the
		// branch.
		usableFlow(flowInfo(SF, yw, ROOT_DEPT, ADMIN), startStep(), workStep("a", "登记", clerk),
				encyclic(workStep("b", "传阅", clerk)), workStep("c", "办理", handler), endStep(),
				direction("start", "a"), direction("a", "b"), direction("b", "c"), direction("b", "end"),
				direction("c", "end"));
		// the works the lists show
		as("d000Clerk");
		// These two 办文 works reach the handler at 办理. 办文丙 stays a draft, which the draft lists are
		// checked against.
		for (String subject : new String[] { "d000办文甲", "d000办文乙" }) {
			submit(draft(BW, subject), "");
		}
		draft(BW, "d000办文丙");
		submit(draft(YW, "d000阅文甲"), "");
		draft(YW, "d000阅文丙");
		submit(draft(FW, "d000发文甲", "fwzh", "d000发1号", "fwdw", "d000市政府"), "");
		submit(draft(SF, "d000市府甲"), "");
		// 市府乙 goes 登记 → 传阅, then to the step named 结束, which ends it, so it shows among the sent
		// city documents (type 11).
		submit(submit(draft(SF, "d000市府乙"), ""), "结束");
		draft(SF, "d000市府丙");
		// the doctype of a city document comes with the document from outside this program
		db().update("update basework set approvenotion='市府文件' where id=?", Long.valueOf(ids.get("d000市府甲")));
		as("d000Boss");
		// The handler moves 办文乙 from 办理 on to the clerk's last step. This gives listDb006 and
		// listDc002 exactly this work.
		submit(ids.get("d000办文乙"), "");
		// Circulating 办文甲 to the reader gives the reader its one entry in listDb004 and listDc001.
		ok(call(WC, "workEncyclic", ids.get("d000办文甲"), reader, token()));
		ready = true;
	}

	@Test
	public void mainPanelShowsTheHandlingAndOutgoingToDos() throws Exception {
		as("d000Boss");
		// list001 holds the handling to-dos and list003 the outgoing ones. The 发文 must appear only
		// in list003.
		Map<String, Object> panel = call(W, "getMainPanelInfo", 1);
		assertTrue(subjects((List) panel.get("list001")).contains("d000办文甲"));
		assertTrue(subjects((List) panel.get("list003")).contains("d000发文甲"));
		assertFalse(subjects((List) panel.get("list001")).contains("d000发文甲"));
	}

	@Test
	public void listDb001ShowsHandlingDocumentsToDoBeforeTheLastStep() throws Exception {
		as("d000Boss");
		assertTrue(list("listDb001").contains("d000办文甲"));
		as("d000Clerk");
		assertFalse(list("listDb001").contains("d000办文乙"));
	}

	@Test
	public void listDb002ShowsOutgoingDocumentsToDo() throws Exception {
		as("d000Boss");
		assertEquals("审核", column("listDb002", "curStepName").get("d000发文甲"));
		// posi is the dept\post path of the clerk who sent it on, with the backslash escaped in
		// the Java literal.
		assertEquals("单位\\d000Clerk科\\d000Clerk员", column("listDb002", "posi").get("d000发文甲"));
	}

	@Test
	public void listDb003ShowsReadingDocumentsToDo() throws Exception {
		as("d000Boss");
		assertTrue(list("listDb003").contains("d000阅文甲"));
	}

	@Test
	public void listDb004ShowsCirculatedHandlingDocuments() throws Exception {
		as("d000Reader");
		assertEquals(Arrays.asList("d000办文甲"), list("listDb004"));
	}

	@Test
	public void listDb006ShowsHandlingDocumentsAtTheLastStep() throws Exception {
		as("d000Clerk");
		assertEquals(Arrays.asList("d000办文乙"), list("listDb006"));
	}

	@Test
	public void listDj001AndListDj002ShowTheDraftsOfEachKind() throws Exception {
		as("d000Clerk");
		assertTrue(list("listDj001").contains("d000办文丙"));
		assertFalse(list("listDj001").contains("d000办文甲"));
		assertEquals(Arrays.asList("d000阅文丙"), list("listDj002"));
	}

	@Test
	public void listDc001ShowsHandledDocumentsOnTheirWay() throws Exception {
		as("d000Clerk");
		assertEquals(Arrays.asList("d000办文甲"), list("listDc001"));
		as("d000Reader");
		assertEquals(Arrays.asList("d000办文甲"), list("listDc001"));
	}

	@Test
	public void listDc002ShowsHandledDocumentsAtTheLastStep() throws Exception {
		as("d000Boss");
		assertEquals(Arrays.asList("d000办文乙"), list("listDc002"));
	}

	@Test
	public void listDc003ShowsHandledOutgoingDocuments() throws Exception {
		as("d000Clerk");
		assertEquals(Arrays.asList("d000发文甲"), list("listDc003"));
	}

	@Test
	public void listSfwjFiltersCityDocumentsByDoctypeAndShowsThoseToSendAndSent() throws Exception {
		as("d000Clerk");
		// Types as asserted here: 0 shows 市府甲 (still being circulated), 2 filters by the doctype
		// set in the fixture, 10 lists drafts only (丙), and 11 includes the ended 乙.
		assertTrue(list("listSfwj", "type", 0).contains("d000市府甲"));
		assertTrue(list("listSfwj", "type", 2).contains("d000市府甲"));
		assertFalse(list("listSfwj", "type", 1).contains("d000市府甲"));
		assertEquals(Arrays.asList("d000市府丙"), list("listSfwj", "type", 10));
		assertTrue(list("listSfwj", "type", 11).contains("d000市府乙"));
		// find 1 with subject and today as both bounds narrows type 2 to 市府甲. find 10 on type 0
		// still finds the ended 乙.
		assertEquals(Arrays.asList("d000市府甲"), list("listSfwj", "type", 2, "find", 1, "subject", "市府甲", "date1",
				TODAY, "date2", TODAY));
		assertEquals(Arrays.asList("d000市府乙"), list("listSfwj", "type", 0, "find", 10, "subject", "市府乙"));
	}

	@Test
	public void listFind000SearchesTheDocumentsIHandled() throws Exception {
		as("d000Clerk");
		// fw "2" searches outgoing works by number part, sender unit, responsible user and dates.
		// fw "11" searches handling works. The list is sorted by updatetime newest first, so 办文乙
		// comes before 办文甲, because the handler submitted 乙 later in the fixture.
		assertEquals(Arrays.asList("d000发文甲"), list("listFind000", "fw", "2", "docsn", "发1", "docfrom", "市政府",
				"zrz", "d000Clerk", "date1", TODAY, "date2", TODAY));
		assertEquals(Arrays.asList("d000办文乙", "d000办文甲"), list("listFind000", "fw", "11", "subject", "d000办文"));
	}

	@Test
	public void callinTakesASentReadingDocumentBackToTheDrafts() throws Exception {
		as("d000Clerk");
		String id = submit(draft(YW, "d000阅文收回"), "");
		as("d000Boss");
		assertTrue(list("listDb003").contains("d000阅文收回"));
		// The handler is refused with B002. Only the clerk who sent the work can call it back.
		assertEquals("B002", error(rpc(W, "callin", id, token())));
		as("d000Clerk");
		ok(call(W, "callin", id, token()));
		// After callin the work is a draft again and leaves the handler's reading to-dos.
		assertTrue(list("listDj002").contains("d000阅文收回"));
		as("d000Boss");
		assertFalse(list("listDb003").contains("d000阅文收回"));
	}

	@Test
	public void flagStarMarksADocumentImportant() throws Exception {
		as("d000Clerk");
		String id = submit(draft(SF, "d000市府标记"), "");
		ok(call(W, "flagStar", id, token()));
		// Reads the importance column of listSfwj type 0 by subject. Starred works show 重要, others
		// 一般.
		Map<String, Object> importance = column("listSfwj", "importance", "type", 0);
		assertEquals("重要", importance.get("d000市府标记"));
		assertEquals("一般", importance.get("d000市府甲"));
	}

	@Test
	public void changeStep000MovesAnOutgoingDocumentToAnotherState() throws Exception {
		as("d000Clerk");
		String id = submit(draft(FW, "d000发文状态"), "");
		// Reads the 签发 step id of the 发文 flow straight from the step table, because changeStep000
		// takes a step id.
		String signStep = String.valueOf(db().queryForObject("select s.id from step s join flow f on s.flow=f.id"
				+ " where f.name=? and s.name='签发'", Long.class, FW));
		as("d000Boss");
		ok(call(W, "changeStep000", id, signStep, token()));
		Map<String, Object> state = column("listDb002", "curStepName");
		assertEquals("签发", state.get("d000发文状态"));
		assertEquals("审核", state.get("d000发文甲"));
		// the handler's record went along: the document goes on from the new state
		submit(id, "");
		assertFalse(list("listDb002").contains("d000发文状态"));
	}

	@Test
	public void changeTypeTurnsAReadingDocumentIntoAHandlingOneWithItsFieldsBodyAndAttachments() throws Exception {
		as("d000Clerk");
		call(WC, "createWork000", YW);
		// the Word body, through the Word control's exchange, and an attachment of the new work
		String body = "关于二〇二六年度市级机关办公用房调整使用方案的请示.doc";
		// Stored Word bodies are named workid + "$" + fn. fn is the first 25 characters of the
		// file name, Java-escaped, with every backslash turned into %.
		String fn = StringEscapeUtils.escapeJava(body.substring(0, 25)).replace("\\", "%");
		for (File file : DirConfig.getWordDir("1000001").listFiles()) { // bodies of earlier runs
			if (file.getName().endsWith("$" + fn)) {
				file.delete();
			}
		}
		// Work id -1 asks for a token for the body of the work being created in this session.
		Map<String, Object> ctoken = call("wordEditorController", "getCToken", -1, "new", body, yw.fields.get("正文"));
		String userId = (String) ctoken.get("userId"), cToken = (String) ctoken.get("cToken");
		// The download must come before the upload for the same token. The upload's content
		// becomes the body text "正文内容" checked at the end.
		mvc.perform(get("/taioa/activexDownloadFile").param("userId", userId).param("cToken", cToken));
		mvc.perform(post("/taioa/activexUploadFile").param("userId", userId).param("cToken", cToken)
				.content("正文内容".getBytes("UTF-8")));
		// workid -1 attaches the file to the same unsaved work, so save then saves body and
		// attachment with it.
		assertEquals(true, form(WC, "uploadAttach", fields("workid", "-1", "token", token()),
				new MockMultipartFile("upload", "d000附件.txt", "text/plain", "附件".getBytes("UTF-8"))).get("success"));
		String old = save("d000阅文转办", map(yw.fields.get("fwzh"), "d000阅2号"));
		submit(old, "");
		as("d000Boss");
		// The handler turns the reading document into a handling one. It then leaves the handler's
		// reading to-dos and becomes a clerk's 办文 draft under a new id.
		ok(call(W, "changeType", old, token()));
		assertFalse(list("listDb003").contains("d000阅文转办"));
		// the new 办文 is the clerk's draft, with the clerk's dept
		as("d000Clerk");
		assertTrue(list("listDj001").contains("d000阅文转办"));
		String id = workId("d000阅文转办");
		assertFalse(id.equals(old));
		String opened = call(WC, "openWork", Long.valueOf(id), 4);
		// Values the opened work must hold: the clerk's dept path (JSON-escaped), the document
		// number, the body's name in quotes, the handler's name followed by a full-width
		// parenthesis, and the 阅文转办文 text.
		for (String value : new String[] { "\"单位\\\\d000Clerk科\"", "d000阅2号", "\"" + body + "\"", "d000Boss（", "阅文转办文" }) {
			assertTrue(value, opened.contains(value));
		}
		assertEquals("正文内容", new String(FileCopyUtils.copyToByteArray(new File(DirConfig.getWordDir("1000001"), id
				+ "$" + fn)), "UTF-8"));
		// The body is stored under the new id and no longer under the old one.
		assertFalse(new File(DirConfig.getWordDir("1000001"), old + "$" + fn).exists());
		Map<String, Object> attach = ((List<Map<String, Object>>) JSON.readValue(opened, Map.class).get("attachList")).get(0);
		assertEquals("d000附件.txt", attach.get("name"));
		// An attachment's stored file name is its name followed by its real value, in the common
		// attachment dir.
		assertEquals("附件", new String(FileCopyUtils.copyToByteArray(new File(DirConfig.getCommonAttachDir("1000001"),
				attach.get("name") + "" + attach.get("real"))), "UTF-8"));
	}

	@Test
	public void changeBanliTransfersACirculatedCityDocumentToOneHandler() throws Exception {
		as("d000Clerk");
		String id = submit(draft(SF, "d000市府转办"), "");
		ok(call(WC, "workEncyclic", id, reader, token()));
		as("d000Boss");
		// The handler, who was not sent this circulation, is refused with B002. The reader, who
		// received it, may transfer it.
		assertEquals("B002", error(rpc(W, "changeBanli", id, handler, token())));
		as("d000Reader");
		ok(call(W, "changeBanli", id, handler, token()));
		as("d000Clerk");
		assertFalse(list("listSfwj", "type", 0).contains("d000市府转办"));
		as("d000Boss");
		Map<String, Object> panel = call(W, "getMainPanelInfo", 1);
		// After the transfer the work is the handler's handling to-do. The submit moves it on.
		assertTrue(subjects((List) panel.get("list001")).contains("d000市府转办"));
		submit(id, "");
	}

	@Test
	public void workEndBatchEndsCirculatedCityDocumentsButNotImportantOnes() throws Exception {
		as("d000Clerk");
		String a = submit(draft(SF, "d000市府结束"), ""), b = submit(draft(SF, "d000市府重要"), "");
		call(W, "flagStar", b, token());
		String draft = ids.get("d000市府丙");
		// Ids are joined with ':'. The batch ends the circulated work, leaves the starred one
		// running and leaves the draft 丙 a draft.
		ok(call(W, "workEndBatch", a + ":" + b + ":" + draft, token()));
		List<String> sent = list("listSfwj", "type", 11);
		assertTrue(sent.contains("d000市府结束"));
		assertFalse(sent.contains("d000市府重要"));
		assertTrue(list("listSfwj", "type", 0).contains("d000市府重要"));
		assertTrue(list("listSfwj", "type", 10).contains("d000市府丙"));
	}

	@Test
	public void verifyDocsnIsTrueUntilAnotherWorkHoldsTheNumber() throws Exception {
		as("d000Clerk");
		String id = ids.get("d000发文甲");
		// Answers true when the number belongs to the same work, false for a new work (-1) when
		// another work holds it, and true when no work holds it.
		assertEquals(true, call(W, "verifyDocsn", id, "d000发1号"));
		assertEquals(false, call(W, "verifyDocsn", "-1", "d000发1号"));
		assertEquals(true, call(W, "verifyDocsn", "-1", "d000发9号"));
	}

	// ********** helpers of this class **********//

	private static Map<String, Object> encyclic(Map<String, Object> step) {
		((Map<String, Object>) step.get("info")).put("encyclic", true);
		return step;
	}

	/** A user in a new dept of its own (dept, post, user through newOrganizItem); answers its id. */
	private String userInNewDept(String name) throws Exception {
		// Makes three newOrganizItem calls in order: a dept under the root, a post whose parentid
		// is that dept's id, then the user holding the post. Each call uses the id the previous
		// one answered.
		String dept = (String) ((Map) call("organizController", "newOrganizItem", 1, map("sequence", 3, "name", name + "科",
				"phone", "", "fax", "", "email", "", "desc", "", "parenttext", "单位", "parentid", ROOT_DEPT), token()))
				.get("id");
		String post = (String) ((Map) call("organizController", "newOrganizItem", 0, map("sequence", 1, "name", name + "员",
				"desc", "", "parenttext", "单位\\" + name + "科", "parentid", dept), token())).get("id");
		Map<String, Object> user = call("organizController", "newOrganizItem", -1, map("sequence", 5, "name", name,
				"shortname", name, "password", "pw", "phone", "", "mobile", "", "desc", "", "isallowmail", false,
				"positionids", post, "roleids", ""), token());
		return (String) ((List<Map<String, Object>>) user.get("newItems")).get(0).get("userid");
	}

	private void as(String shortname) throws Exception {
		// A fresh session keeps the earlier user's login from carrying over. The test fails if the
		// login with password "pw" is refused.
		newSession();
		assertTrue(login(shortname, "pw"));
	}

	/** createWork000, then newWorkSave with field values given by descr; answers the work id. */
	private String draft(String flowName, String subject, String... descrValues) throws Exception {
		// newWorkSave with id -1 saves the work that createWork000 just prepared in this session,
		// so both calls must run in this order and under the same login.
		call(WC, "createWork000", flowName);
		Map<String, Object> fields = new HashMap<String, Object>();
		// descrValues are descr/value pairs; an odd count throws. For example ("fwzh", "d000发1号")
		// puts the fwzh field's key → "d000发1号".
		for (int i = 0; i < descrValues.length; i += 2) {
			fields.put(yw.fields.get(descrValues[i]), descrValues[i + 1]);
		}
		return save(subject, fields);
	}

	private String save(String subject, Map<String, Object> fields) throws Exception {
		ok(call(WC, "newWorkSave", -1, fields, subject, "一般", "一般", token()));
		ids.put(subject, workId(subject));
		return ids.get(subject);
	}

	private String workId(String subject) {
		return String.valueOf(db().queryForObject("select id from basework where subject=?", Long.class, subject));
	}

	/** workSubmit to the named step ("" for the only next one); answers the work id. */
	private String submit(String id, String stepName) throws Exception {
		ok(call(WC, "workSubmit", id, 0, "", null, stepName, token()));
		return id;
	}

	private List<String> list(String method, Object... params) throws Exception {
		// Every desk list is read sorted by updatetime.
		return subjects(records(store(W, method, "updatetime", params)));
	}

	private static List<String> subjects(List<Map<String, Object>> records) {
		List<String> subjects = new ArrayList<String>();
		for (Map<String, Object> record : records) {
			subjects.add((String) record.get("subject"));
		}
		return subjects;
	}

	/** One column of a desk list, by subject. */
	private Map<String, Object> column(String method, String key, Object... params) throws Exception {
		Map<String, Object> column = new HashMap<String, Object>();
		for (Map<String, Object> record : records(store(W, method, "updatetime", params))) {
			// If two records share a subject, the later one overwrites the earlier.
			column.put((String) record.get("subject"), record.get(key));
		}
		return column;
	}

	private static void ok(Object result) {
		// Fails the test unless the answer's code is 100, the code every successful call here
		// returns.
		assertEquals(100, ((Map) result).get("code"));
	}

	private static String error(Map<String, Object> response) {
		assertEquals("exception", response.get("type"));
		// The error code is the first four characters of the exception message, for example B002.
		return String.valueOf(response.get("message")).substring(0, 4);
	}

	private static Map<String, Object> map(Object... pairs) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < pairs.length; i += 2) {
			map.put((String) pairs[i], pairs[i + 1]);
		}
		return map;
	}
}
