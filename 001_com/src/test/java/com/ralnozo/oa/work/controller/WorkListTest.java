/*
 * Tests the work lists, delegation ("consign") and a supervisor's actions, on works made and moved
 * the way the client does it. The fixture runs once: it creates six users, one form and two flows
 * that differ only in name and supervisor, and logs every user in once, keeping each
 * MockHttpSession by name. as() only swaps the shared session field, so each user's server-side
 * state survives between calls. Works are made by send: wlA drafts and submits to a chosen user.
 * The list helpers read workListController stores sorted by subject and reduce them to sorted
 * subjects or to one row by subject. Consign tests stop their consigns at the end, so delegated
 * to-dos go back to wlD before the next test.
 */
package com.ralnozo.oa.work.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnozo.oa.FlowTest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

/**
 * The work lists and delegation (WorkListController) and the supervisor's jobs of WorkController, on
 * works made and moved as the client does (createWork, newWorkSave, workSubmit with the next operator
 * chosen, workSign). Users and flows are made once for the class; wlS supervises the flows, wlC is seen
 * only by the home panel test, wlD delegates to wlE.
 */
public class WorkListTest extends FlowTest {

	/**
	 * One logged-in session per user name, plus "admin" for the fixture's own login.
	 */
	private static final Map<String, MockHttpSession> SESSIONS = new HashMap<String, MockHttpSession>();

	/**
	 * User name → user id as newUser answered it. The fixture's loop over this map's keys logs
	 * each user in.
	 */
	private static final Map<String, String> IDS = new HashMap<String, String>();

	private static Form form;

	/** start, 拟稿 (anyone), 审核 (circulation allowed), end; wl发文 supervised by wlS, wl收文 by admin. */
	private static String flow, flow2;

	@Before
	public void fixture() throws Exception {
		// flow doubles as the run-once guard. It is set only after the first flow is published.
		if (flow != null) {
			return;
		}
		login();
		SESSIONS.put("admin", session);
		for (String name : "wlA,wlB,wlC,wlD,wlE,wlS".split(",")) {
			IDS.put(name, newUser(name));
		}
		form = publishForm("wl表单", "textfield:标题");
		flow = flow("wl发文", IDS.get("wlS"));
		// The supervisor argument differs: wl发文 is supervised by wlS and wl收文 by ADMIN. The
		// supervision tests rely on this to be refused on wl收文.
		flow2 = flow("wl收文", ADMIN);
		for (String name : IDS.keySet()) {
			newSession();
			// The login's answer is not checked here; a failed login shows up later as a wrong
			// list.
			login(name, "pw");
			SESSIONS.put(name, session);
		}
	}

	private String flow(String name, String ephors) throws Exception {
		// Anyone in the root dept may act at 审核. Circulation from that step is allowed, which the
		// circulation and tracking tests use.
		Map<String, Object> check = workStep("b", "审核", ROOT_DEPT);
		((Map<String, Object>) check.get("info")).put("encyclic", true);
		return usableFlow(flowInfo(name, form, ROOT_DEPT, ephors), startStep(), workStep("a", "拟稿", ROOT_DEPT), check,
				endStep(), direction("start", "a"), direction("a", "b"), direction("b", "end"));
	}

	private void as(String name) {
		// Reuses that user's last session rather than logging in again, so work prepared by
		// createWork in that session is still there.
		session = SESSIONS.get(name);
	}

	/** As the current user: a new work saved as a draft; its id as listDrafts shows it. */
	private String draft(String flowId, String subject) throws Exception {
		call("workController", "createWork", flowId);
		// The subject goes into field text01 and into the subject argument. The work's id is then
		// read back from the drafts list, so the subject must be unique there.
		call("workController", "newWorkSave", -1, fields("text01", subject), subject, "普通", "平件", token());
		return (String) row("listDrafts", subject).get("workid");
	}

	/** As wlA: a new work submitted to the given user (none: the next step's own operators). */
	private String send(String flowId, String subject, String to) throws Exception {
		as("wlA");
		String workid = draft(flowId, subject);
		// An empty operators string lets the next step's own operators take the work. Otherwise
		// the work goes to the named user's id alone.
		submit(workid, to == null ? "" : IDS.get(to));
		return workid;
	}

	private String send(String subject, String to) throws Exception {
		return send(flow, subject, to);
	}

	private void submit(String workid, String operators) throws Exception {
		assertEquals(100, answer("workController", "workSubmit", workid, 0, operators, null, "", token()).get("code"));
	}

	private Map<String, Object> answer(String action, String method, Object... data) throws Exception {
		return call(action, method, data);
	}

	private void sign(String workid) throws Exception {
		assertEquals(100, answer("workController", "workSign", workid, token()).get("code"));
	}

	/** As wlS, a supervisor's call with its token. */
	private Map<String, Object> monitor(String method, Object... data) throws Exception {
		as("wlS");
		// The arguments are copied into an ArrayList because Arrays.asList is fixed-size. The
		// token is appended last, as every supervisor call takes it.
		List<Object> args = new ArrayList<Object>(Arrays.asList(data));
		args.add(token());
		Map<String, Object> result = call("workController", method, args.toArray());
		assertEquals(100, result.get("code"));
		return result;
	}

	/** The error code of a refused call. */
	private String refused(String action, String method, Object... data) throws Exception {
		// The code is the first four characters of the refusal message, for example B002 or B200.
		return String.valueOf(rpc(action, method, data).get("message")).substring(0, 4);
	}

	private List<Map<String, Object>> list(String method, Object... params) throws Exception {
		// Consign records carry no subject, so listConsign is sorted by startDate instead.
		return records(store("workListController", method, method.equals("listConsign") ? "startDate" : "subject", params));
	}

	/** The subjects a list shows the current user, sorted. */
	private List<String> subjects(String method, Object... params) throws Exception {
		List<String> subjects = new ArrayList<String>();
		for (Map<String, Object> record : list(method, params)) {
			subjects.add((String) record.get("subject"));
		}
		// Sorting makes the assertions independent of list order. For example "wl查询乙" sorts before
		// "wl查询甲", because 乙 has the lower code point.
		Collections.sort(subjects);
		return subjects;
	}

	private Map<String, Object> row(String method, String subject) throws Exception {
		for (Map<String, Object> record : list(method)) {
			if (subject.equals(record.get("subject"))) {
				return record;
			}
		}
		// Fails the test with the subject and list name when the row is missing.
		throw new AssertionError(subject + " not in " + method);
	}

	/** One page of a store read. */
	private Map<String, Object> page(String method, int start, int limit) throws Exception {
		// Builds a paged store request by hand: offset start, page size limit, and sort as a list
		// of property/direction maps, here subject ascending.
		Map<String, Object> request = new HashMap<String, Object>();
		request.put("start", start);
		request.put("limit", limit);
		Map<String, Object> sort = new HashMap<String, Object>();
		sort.put("property", "subject");
		sort.put("direction", "ASC");
		request.put("sort", Arrays.asList(sort));
		return call("workListController", method, request);
	}

	private String messages() throws Exception {
		return records(store("imController", "messageList", "createtime")).toString();
	}

	private static String day(int days) {
		// days * 86400000L is computed as a long, so it cannot overflow. day(0) is today, day(1)
		// tomorrow and day(-1) yesterday, as yyyy-MM-dd.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + days * 86400000L));
	}

	/** As wlD: hands the to-dos (of the flows given, else all) to wlE from a day on; answers the consign's id. */
	private String consign(int scope, int fromDay, String flows) throws Exception {
		as("wlD");
		Map<String, Object> fields = new HashMap<String, Object>();
		// assigneeId is the deptuser row id for wlE, not the user id that IDS holds.
		fields.put("assigneeId", db().queryForObject("select id from deptuser where user=?", String.class,
				Long.valueOf(IDS.get("wlE"))));
		// With flows null the consign covers all flows. Otherwise trustFlowId carries the given
		// flow id.
		fields.put("trustAll", flows == null);
		fields.put("trustFlowId", flows);
		// Starts at midnight of the chosen day and ends 30 days after today.
		fields.put("startDate", day(fromDay) + "T00:00:00");
		fields.put("endDate", day(30) + "T00:00:00");
		fields.put("instantScope", scope);
		fields.put("other", "出差");
		// The new consign's id is found as the listed id missing from this snapshot, taken before
		// the call.
		String before = list("listConsign").toString();
		assertEquals(100, answer("workListController", "consign", fields, token()).get("code"));
		for (Map<String, Object> record : list("listConsign")) {
			if (!before.contains((String) record.get("id"))) {
				return (String) record.get("id");
			}
		}
		throw new AssertionError("no new consign");
	}

	private Map<String, Object> consignRecord(String id) throws Exception {
		for (Map<String, Object> record : list("listConsign")) {
			if (id.equals(record.get("id"))) {
				return record;
			}
		}
		// null means the current user cannot see the consign at all.
		return null;
	}

	private void consignStop(String id, String mode) throws Exception {
		as("wlD");
		assertEquals(100, answer("workListController", "consignStop", id, mode, token()).get("code"));
	}

	@Test
	public void homePanelShowsTheFirstRowsAndTotalsOfToDoInProgressCirculatedAndUnreadMail() throws Exception {
		// wlC is sent 面板1, 面板2 and 面板3 and signs 面板3. 面板4 goes to wlB, who signs it and circulates
		// it to wlC. A mail to wlC gives the fourth list its entry.
		send("wl面板1", "wlC");
		send("wl面板2", "wlC");
		String signed = send("wl面板3", "wlC");
		String circulated = send("wl面板4", "wlB");
		Map<String, String> mail = fields("subject", "wl信", "text", "你好", "to", "wlC", "toid", IDS.get("wlC"));
		assertEquals(100, answer("mailController", "sendMail", null, mail, "", token()).get("code"));
		as("wlB");
		sign(circulated);
		call("workController", "workEncyclic", circulated, IDS.get("wlC"), token());
		as("wlC");
		sign(signed);
		Map<String, Object> panel = call("workListController", "getMainPanelInfo", 1);
		// With 1, each list carries one row while the totals count all: two unsigned to-dos, one
		// signed work, one circulated copy and one unread mail.
		assertEquals(2, panel.get("total1"));
		assertEquals("wl面板2", ((List<Map<String, Object>>) panel.get("list1")).get(0).get("subject"));
		assertEquals(1, ((List<Map<String, Object>>) panel.get("list1")).size());
		assertEquals(1, panel.get("total2"));
		assertEquals(signed, ((List<Map<String, Object>>) panel.get("list2")).get(0).get("workid"));
		assertEquals(1, panel.get("total3"));
		assertEquals(circulated, ((List<Map<String, Object>>) panel.get("list3")).get(0).get("workid"));
		assertEquals(1, panel.get("total4"));
		assertEquals("wl信", ((List<Map<String, Object>>) panel.get("list4")).get(0).get("subject"));
	}

	@Test
	public void toDoListShowsTheUnsignedWorksSentToMeWithTotalAndPaging() throws Exception {
		as("wlB");
		// before counts wlB's to-dos left by other tests, so every total here is relative to it.
		// For example, with before = 0 the total becomes 3, and a page of 2 starting at offset 2
		// holds the last row alone.
		int before = (Integer) page("listToDo", 0, 1).get("total");
		String first = send("wl待办1", "wlB");
		send("wl待办2", "wlB");
		send("wl待办3", "wlB");
		// send leaves the session on wlA, who does not see works sent to wlB.
		assertFalse(subjects("listToDo").contains("wl待办1"));
		as("wlB");
		assertTrue(subjects("listToDo").containsAll(Arrays.asList("wl待办1", "wl待办2", "wl待办3")));
		assertEquals(first, row("listToDo", "wl待办1").get("workid"));
		Map<String, Object> page = page("listToDo", 0, 2);
		assertEquals(before + 3, page.get("total"));
		assertEquals(2, records(page).size());
		assertEquals(1, records(page("listToDo", before + 2, 2)).size());
		// Signing takes the work off the to-do list and lowers the total by one.
		sign(first);
		assertFalse(subjects("listToDo").contains("wl待办1"));
		assertEquals(before + 2, page("listToDo", 0, 1).get("total"));
	}

	@Test
	public void inProgressListShowsTheWorksISignedUntilISubmitThem() throws Exception {
		String workid = send("wl在办", "wlB");
		as("wlB");
		assertFalse(subjects("listBeDo").contains("wl在办"));
		sign(workid);
		// A signed work shows in progress with its sign-in time until wlB submits it.
		assertTrue(row("listBeDo", "wl在办").get("signintime") != null);
		submit(workid, "");
		assertFalse(subjects("listBeDo").contains("wl在办"));
	}

	@Test
	public void sentListShowsMyWorksUntilTheNextOperatorSigns() throws Exception {
		String workid = send("wl已发", "wlB");
		assertEquals("wlB", row("listTrans", "wl已发").get("nextoperators"));
		// a read that sends no sort takes the list's default order
		Map<String, Object> unsorted = new HashMap<String, Object>();
		unsorted.put("start", 0);
		unsorted.put("limit", 50);
		assertTrue(records(call("workListController", "listTrans", unsorted)).toString().contains("wl已发"));
		as("wlB");
		assertFalse(subjects("listTrans").contains("wl已发"));
		sign(workid);
		as("wlA");
		// Once the next operator has signed, the work leaves the sender's sent list.
		assertFalse(subjects("listTrans").contains("wl已发"));
	}

	@Test
	public void draftsListShowsMySavedNewWorksUntilSubmitted() throws Exception {
		as("wlA");
		String workid = draft(flow, "wl草稿");
		as("wlB");
		assertFalse(subjects("listDrafts").contains("wl草稿"));
		as("wlA");
		submit(workid, IDS.get("wlB"));
		assertFalse(subjects("listDrafts").contains("wl草稿"));
	}

	@Test
	public void trackingListShowsTheWorksIHandledOrWasCirculated() throws Exception {
		as("wlA");
		draft(flow, "wl跟踪草稿");
		String workid = send("wl跟踪", "wlB");
		assertTrue(subjects("listTracking").contains("wl跟踪"));
		// Tracking shows works the user has handled, so wlA's unsubmitted draft is absent.
		assertFalse(subjects("listTracking").contains("wl跟踪草稿"));
		as("wlB");
		assertFalse(subjects("listTracking").contains("wl跟踪"));
		sign(workid);
		call("workController", "workEncyclic", workid, IDS.get("wlE"), token());
		as("wlE");
		// The circulated copy puts the work into wlE's tracking list, although wlE never handled
		// it.
		assertTrue(subjects("listTracking").contains("wl跟踪"));
		as("wlB");
		submit(workid, "");
		assertTrue(subjects("listTracking").contains("wl跟踪"));
	}

	@Test
	public void circulatedListShowsTheCopiesIHaveNotRead() throws Exception {
		String workid = send("wl传阅", "wlB");
		as("wlB");
		sign(workid);
		call("workController", "workEncyclic", workid, IDS.get("wlE"), token());
		as("wlE");
		assertEquals("wlB", row("listEncyc", "wl传阅").get("nextoperators"));
		// A circulated copy is not a to-do. workAfterRead marks it read, which takes it off the
		// circulated list.
		assertFalse(subjects("listToDo").contains("wl传阅"));
		call("workController", "workAfterRead", workid, token());
		assertFalse(subjects("listEncyc").contains("wl传阅"));
	}

	@Test
	public void parallelListShowsTheBranchesOfAWork() throws Exception {
		as("admin");
		String parallel = usableFlow(flowInfo("wl并行", form, ROOT_DEPT, IDS.get("wlS")), startStep(),
				workStep("a", "拟稿", ROOT_DEPT), splitStep("p"), workStep("x", "甲", IDS.get("wlB")),
				workStep("y", "乙", IDS.get("wlE")), mergeStep("m"), endStep(), direction("start", "a"),
				direction("a", "p"), direction("p", "x"), direction("p", "y"), direction("x", "m"), direction("y", "m"),
				direction("m", "end"));
		String workid = send(parallel, "wl并行", null);
		// The parallel list takes the work id as its filter and is sorted by subject.
		Map<String, Object> branches = store("workListController", "findParallelList", "subject", "workid", workid);
		// One branch record is listed: step 乙, handled by wlE. Its workid is the id that wlE's
		// to-do shows.
		assertEquals(1, branches.get("total"));
		Map<String, Object> branch = records(branches).get(0);
		assertEquals("乙", branch.get("curStepName"));
		assertEquals("wlE", branch.get("nextoperators"));
		as("wlE");
		assertEquals(branch.get("workid"), row("listToDo", "wl并行").get("workid"));
	}

	@Test
	public void trackingSearchFindsMyHandledWorksByFlowSubjectCreatorOperatorAndDates() throws Exception {
		send("wl查询甲", "wlB");
		send(flow2, "wl查询乙", "wlE");
		List<String> both = Arrays.asList("wl查询乙", "wl查询甲");
		String method = "findWorkTrackingList";
		// A flow filter of one name matches on part of the name ("发文" finds wl发文). A comma list
		// matched only the full names here, so "发文,收文" finds nothing.
		assertEquals(both, subjects(method, "subject", "查询"));
		assertEquals(Arrays.asList("wl查询甲"), subjects(method, "subject", "查询", "flow", "发文"));
		assertEquals(both, subjects(method, "subject", "查询", "flow", "wl发文,wl收文"));
		assertEquals(Collections.emptyList(), subjects(method, "subject", "查询", "flow", "发文,收文"));
		assertEquals(both, subjects(method, "subject", "查询", "creator", "wlA"));
		assertEquals(Arrays.asList("wl查询乙"), subjects(method, "subject", "查询", "operator", "wlE"));
		assertEquals(both, subjects(method, "subject", "查询", "date1", day(0), "date2", day(0)));
		// Only works dated today match: a lower bound of tomorrow or an upper bound of yesterday
		// finds none.
		assertEquals(Collections.emptyList(), subjects(method, "subject", "查询", "date1", day(1)));
		assertEquals(Collections.emptyList(), subjects(method, "subject", "查询", "date2", day(-1)));
		as("wlB");
		// wlB has not handled either work yet, so its search finds nothing.
		assertEquals(Collections.emptyList(), subjects(method, "subject", "查询"));
	}

	@Test
	public void monitorListShowsTheRunningWorksOfTheFlowsISupervise() throws Exception {
		as("wlA");
		draft(flow, "wl监控草稿");
		send("wl监控", "wlB");
		send(flow2, "wl监控收文", "wlB");
		// wlB signs and submits this work past its last work step, which takes it out of the
		// running works.
		String ended = send("wl监控结束", "wlB");
		as("wlB");
		sign(ended);
		submit(ended, "");
		as("wlS");
		List<String> subjects = subjects("listMonitor");
		assertTrue(subjects.contains("wl监控"));
		assertFalse(subjects.contains("wl监控草稿"));
		// wl收文 is supervised by admin, so wlS does not see it.
		assertFalse(subjects.contains("wl监控收文"));
		assertFalse(subjects.contains("wl监控结束"));
		assertEquals("wlB", row("listMonitor", "wl监控").get("nextoperators"));
		as("wlB");
		// wlB supervises no flow, so its monitor list lacks the work even though wlB is the
		// operator.
		assertFalse(subjects("listMonitor").contains("wl监控"));
	}

	@Test
	public void monitorSearchFindsSupervisedWorksBySubjectCreatorOperatorAndDates() throws Exception {
		send("wl监查甲", "wlB");
		send("wl监查乙", "wlE");
		send(flow2, "wl监查丙", "wlB");
		as("wlS");
		String method = "findWorkMonitorList";
		List<String> both = Arrays.asList("wl监查乙", "wl监查甲");
		assertEquals(both, subjects(method, "subject", "监查"));
		assertEquals(both, subjects(method, "subject", "监查", "flow", "发文", "creator", "wlA"));
		assertEquals(Arrays.asList("wl监查甲"), subjects(method, "subject", "监查", "operator", "wlB"));
		assertEquals(both, subjects(method, "subject", "监查", "date1", day(0), "date2", day(0)));
		assertEquals(Collections.emptyList(), subjects(method, "subject", "监查", "date1", day(1)));
		as("wlB");
		assertEquals(Collections.emptyList(), subjects(method, "subject", "监查"));
	}

	@Test
	public void supervisorDeletesWorks() throws Exception {
		String first = send("wl删除1", "wlB");
		String second = send("wl删除2", "wlB");
		// Several work ids are joined with ':' in one batch call.
		monitor("workDelectMonitorBatch", first + ":" + second);
		assertFalse(subjects("listMonitor").contains("wl删除1"));
		assertFalse(subjects("listMonitor").contains("wl删除2"));
		as("wlB");
		assertFalse(subjects("listToDo").contains("wl删除1"));
	}

	@Test
	public void supervisorReleasesTheEditLockSoTheLockersSaveNoLongerWrites() throws Exception {
		String workid = send("wl解锁", "wlB");
		as("wlB");
		sign(workid);
		// workEdit takes wlB's edit lock. After the supervisor's unlock, wlB's save is refused
		// with B002 and the opened work still holds the original text.
		assertEquals(100, answer("workController", "workEdit", workid).get("code"));
		monitor("workUnlockMonitorBatch", workid);
		as("wlB");
		assertEquals("B002", refused("workController", "workSave", workid, fields("text01", "改过"), token()));
		String opened = call("workController", "openWork", workid, 2);
		assertTrue(opened.contains("\"wl解锁\""));
		assertFalse(opened.contains("改过"));
	}

	@Test
	public void supervisorResendsAWorkToAnotherOperator() throws Exception {
		String workid = send("wl重发", "wlB");
		monitor("workSendMonitorBatch", workid, IDS.get("wlE"));
		assertEquals("wlE", row("listMonitor", "wl重发").get("nextoperators"));
		as("wlB");
		assertFalse(subjects("listToDo").contains("wl重发"));
		as("wlE");
		assertEquals(workid, row("listToDo", "wl重发").get("workid"));
		// The resend also sends wlE a new-work message naming the subject.
		assertTrue(messages().contains("【新工作】wl重发"));
	}

	@Test
	public void supervisorMovesAWorkToAChosenStepWithChosenOperators() throws Exception {
		String workid = send("wl特送", "wlB");
		as("wlS");
		// getAllStep lists the flow's steps. As asserted here, index 0 is 拟稿, and index 2 with no
		// operators takes the work out of the running list and out of wlE's to-do.
		List<Map<String, Object>> steps = call("workController", "getAllStep", workid);
		monitor("changeStep", workid, steps.get(0).get("id"), IDS.get("wlE"));
		assertEquals("拟稿", row("listMonitor", "wl特送").get("curStepName"));
		as("wlB");
		assertFalse(subjects("listToDo").contains("wl特送"));
		as("wlE");
		assertTrue(subjects("listToDo").contains("wl特送"));
		monitor("changeStep", workid, steps.get(2).get("id"), "");
		assertFalse(subjects("listMonitor").contains("wl特送"));
		as("wlE");
		assertFalse(subjects("listToDo").contains("wl特送"));
	}

	@Test
	public void supervisorReplacesAnOperatorOfTheCurrentStep() throws Exception {
		String workid = send("wl换人", "wlB");
		monitor("changeOperator", workid, IDS.get("wlB"), IDS.get("wlE"));
		assertEquals("wlE", row("listMonitor", "wl换人").get("nextoperators"));
		// wlB is no longer an operator after the change, so replacing wlB again is refused with
		// B200.
		assertEquals("B200", refused("workController", "changeOperator", workid, IDS.get("wlB"), IDS.get("wlA"), token()));
		as("wlB");
		assertFalse(subjects("listToDo").contains("wl换人"));
		as("wlE");
		assertTrue(subjects("listToDo").contains("wl换人"));
	}

	@Test
	public void supervisorHastensTheOperatorsOfWorks() throws Exception {
		String first = send("wl催办1", "wlB");
		String second = send("wl催办2", "wlE");
		monitor("workHastenMonitorBatch", first + ":" + second);
		as("wlB");
		// Each operator gets a hasten message holding the subject and "@@@work:" followed by the
		// work id.
		assertTrue(messages().contains("【催办】wl催办1@@@work:" + first));
		as("wlE");
		assertTrue(messages().contains("【催办】wl催办2@@@work:" + second));
	}

	@Test
	public void supervisionIsRefusedToWhoDoesNotSuperviseTheFlow() throws Exception {
		String workid = send("wl越权", "wlB");
		String other = send(flow2, "wl越权收文", "wlB");
		as("wlB");
		List<Map<String, Object>> steps = call("workController", "getAllStep", workid);
		String step = (String) steps.get(0).get("id");
		assertEquals("B002", refused("workController", "workDelectMonitorBatch", workid, token()));
		assertEquals("B002", refused("workController", "workUnlockMonitorBatch", workid, token()));
		assertEquals("B002", refused("workController", "workSendMonitorBatch", workid, IDS.get("wlE"), token()));
		assertEquals("B002", refused("workController", "changeStep", workid, step, IDS.get("wlE"), token()));
		assertEquals("B002", refused("workController", "changeOperator", workid, IDS.get("wlB"), IDS.get("wlE"), token()));
		assertEquals("B002", refused("workController", "workHastenMonitorBatch", workid, token()));
		as("wlS");
		// A batch holding one work of a flow wlS does not supervise is refused as a whole. The
		// check below shows both works still with wlB.
		assertEquals("B002", refused("workController", "workHastenMonitorBatch", workid + ":" + other, token()));
		assertEquals("B002", refused("workController", "workDelectMonitorBatch", other, token()));
		as("wlB");
		assertTrue(subjects("listToDo").containsAll(Arrays.asList("wl越权", "wl越权收文")));
	}

	@Test
	public void allFlowListsTheAccountsUsableFlows() throws Exception {
		as("wlA");
		Map<String, Object> flows = call("workListController", "getAllFlow");
		List<String> names = new ArrayList<String>();
		for (Map<String, Object> record : records(flows)) {
			// Each flow is compared as id:flowName, so both the id and the name must match.
			names.add(record.get("id") + ":" + record.get("flowName"));
		}
		assertTrue(names.containsAll(Arrays.asList(flow + ":wl发文", flow2 + ":wl收文")));
	}

	@Test
	public void consignHandsMyToDosToTheAssignee() throws Exception {
		String workid = send("wl委托", "wlD");
		// Scope 1 from today over all flows moves wlD's unsigned to-dos to wlE.
		String id = consign(1, 0, null);
		as("wlD");
		assertFalse(subjects("listToDo").contains("wl委托"));
		as("wlE");
		assertEquals(workid, row("listToDo", "wl委托").get("workid"));
		assertTrue(messages().contains("【委托】wlD 将以下流程的处理工作委托给你：全部工作。"));
		as("wlA");
		// The sender's sent list shows the assignee acting for the consigner as "wlE代wlD".
		assertEquals("wlE代wlD", row("listTrans", "wl委托").get("nextoperators"));
		// Mode 3 ends the consign and hands the works back, so they do not leak into other tests.
		consignStop(id, "3");
	}

	@Test
	public void consignListShowsTheConsignsIGaveAndReceived() throws Exception {
		String id = consign(1, 0, flow2);
		for (String name : new String[] { "wlD", "wlE" }) {
			as(name);
			Map<String, Object> record = consignRecord(id);
			assertEquals("wlD", record.get("consigner"));
			assertEquals("wlE", record.get("assignee"));
			// The record shows the flow's name, not its id, and is seen by consigner and assignee
			// alike.
			assertEquals("wl收文", record.get("trustFlowNames"));
			assertEquals(true, record.get("status"));
		}
		as("wlB");
		assertEquals(null, consignRecord(id));
		consignStop(id, "3");
	}

	@Test
	public void consignStopGivesTheWorksBackToTheConsigner() throws Exception {
		String workid = send("wl收回委托", "wlD");
		String id = consign(1, 0, null);
		as("wlE");
		// When the assignee stops it, the call answers 100 yet the consign stays on and the work
		// stays with wlE.
		assertEquals(100, answer("workListController", "consignStop", id, "3", token()).get("code"));
		assertEquals(true, consignRecord(id).get("status"));
		assertTrue(subjects("listToDo").contains("wl收回委托"));
		// Mode 1 from the consigner ends the consign and returns the work to wlD's to-do and the
		// sent list.
		consignStop(id, "1");
		assertEquals(false, consignRecord(id).get("status"));
		assertEquals(workid, row("listToDo", "wl收回委托").get("workid"));
		as("wlE");
		assertFalse(subjects("listToDo").contains("wl收回委托"));
		as("wlA");
		assertEquals("wlD", row("listTrans", "wl收回委托").get("nextoperators"));
	}

	@Test
	public void consignScopeTakesUnsignedSignedOrBothOfTheChosenFlows() throws Exception {
		String signed = send("wl范围已签", "wlD");
		send("wl范围未签", "wlD");
		send(flow2, "wl范围收文", "wlD");
		as("wlD");
		sign(signed);
		// Scope 2 over all flows moves only the signed work: wlE gets it in progress, while the
		// unsigned one stays with wlD.
		String id = consign(2, 0, null);
		as("wlE");
		assertTrue(subjects("listBeDo").contains("wl范围已签"));
		assertFalse(subjects("listToDo").contains("wl范围未签"));
		// Mode 2 ends the consign but leaves the signed work with wlE.
		consignStop(id, "2");
		assertTrue(subjects("listBeDo").contains("wl范围已签"));
		id = consign(3, 0, flow2);
		as("wlE");
		// Scope 3 limited to wl收文 gives wlE only that flow's work among the 范围 works.
		assertEquals(Arrays.asList("wl范围收文"), filter(subjects("listToDo"), "wl范围"));
		assertFalse(subjects("listBeDo").contains("wl范围已签"));
		consignStop(id, "3");
		// consignStop switched to wlD, so this checks that mode 3 returned both unsigned works to
		// wlD.
		assertTrue(subjects("listToDo").containsAll(Arrays.asList("wl范围未签", "wl范围收文")));
	}

	/**
	 * Keeps subjects with the prefix, so to-dos left by other tests do not affect the comparison.
	 */
	private static List<String> filter(List<String> subjects, String prefix) {
		List<String> found = new ArrayList<String>();
		for (String subject : subjects) {
			if (subject.startsWith(prefix)) {
				found.add(subject);
			}
		}
		return found;
	}

	@Test
	public void consignFromItsStartDateHandsNewArrivalsToTheAssignee() throws Exception {
		// A consign starting tomorrow does not take a work sent today. The one starting today
		// does, and it is the one shown acting for wlD.
		String later = consign(1, 1, null);
		String workid = send("wl明日委托", "wlD");
		as("wlD");
		assertTrue(subjects("listToDo").contains("wl明日委托"));
		String now = consign(1, 0, null);
		workid = send("wl今日委托", "wlD");
		as("wlE");
		assertEquals(workid, row("listToDo", "wl今日委托").get("workid"));
		as("wlA");
		assertEquals("wlE代wlD", row("listTrans", "wl今日委托").get("nextoperators"));
		// Both consigns end in one call with their ids joined by ':'.
		consignStop(later + ":" + now, "3");
		assertTrue(subjects("listToDo").containsAll(Arrays.asList("wl今日委托", "wl明日委托")));
		// A consign with no fields is refused with B100.
		assertEquals("B100", refused("workListController", "consign", new HashMap<String, Object>(), token()));
	}
}
