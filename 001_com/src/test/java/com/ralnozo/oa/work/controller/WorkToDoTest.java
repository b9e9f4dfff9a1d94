/*
 * Drives the server's work controller through the client's own remote calls to check how a to-do
 * moves through a flow: submitting, signing, notions, return, recall, added signers, circulation,
 * parallel branches and continuing in a new flow. Each test publishes a fresh form and flow as
 * admin, then switches sessions between the four shared users to act at each step. The helpers
 * come in a fixed order. `flow` or `threeSteps` must run first because it sets `form`, which
 * `values` and `draft` need to turn field descrs into field names. Outcomes are read back from the
 * work lists, the message list, `openWork` and the operator names.
 */
package com.ralnozo.oa.work.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnozo.oa.FlowTest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Handling a to-do (WorkController): submit, sign, notion, return, recall, add signers, circulate,
 * parallel branches and continuing in a new flow. Drafts are made as the client makes them
 * (createWork, newWorkSave); flows are made usable behind the licence check (FlowTest).
 */
public class WorkToDoTest extends FlowTest {

	/**
	 * The four user ids, shared by every test instance of the class so the users are made only
	 * once per run; they stay null until `users` first runs.
	 */
	private static String ann, bob, cat, dan;

	/** The form of the last flow made: 申请人 (text), 天数 (number), 意见 (long text). */
	private Form form;

	/** Signs in as admin and, once for the class, adds the users todoAnn, todoBob, todoCat, todoDan. */
	private void users() throws Exception {
		// Signs in as admin on every call, even when the users already exist, so the flow
		// publishing that follows runs with admin rights.
		login();
		if (ann == null) {
			ann = newUser("todoAnn");
			bob = newUser("todoBob");
			cat = newUser("todoCat");
			dan = newUser("todoDan");
		}
	}

	/** A new client signed in as the user. */
	private void as(String name) throws Exception {
		newSession();
		assertTrue(login(name, "pw"));
	}

	/** As admin: a usable flow on a new form, that everyone may start. */
	private String flow(String name, Map<String, Object>... parts) throws Exception {
		users();
		form = publishForm(name + "单", "textfield:申请人", "numberfield:天数", "textarea:意见");
		return usableFlow(flowInfo(name, form, ROOT_DEPT, ADMIN), parts);
	}

	/** A working step whose operators get a message on arrival; more step settings as key, value pairs. */
	private static Map<String, Object> step(String cid, String name, String operators, Object... settings) {
		// `workStep` has to return a map holding an "info" map; the cast and the puts below write
		// into that map in place. Settings must come in key, value pairs, and an odd count throws
		// ArrayIndexOutOfBoundsException at the last key.
		Map<String, Object> step = workStep(cid, name, operators);
		Map<String, Object> info = (Map<String, Object>) step.get("info");
		info.put("notifyarrvial", 1);
		for (int i = 0; i < settings.length; i += 2) {
			info.put((String) settings[i], settings[i + 1]);
		}
		return step;
	}

	/** Form values by descr (pairs), as the client sends them (by field). */
	private Map<String, Object> values(Object... descrValues) {
		Map<String, Object> values = new HashMap<String, Object>();
		for (int i = 0; i < descrValues.length; i += 2) {
			// A descr the current form lacks maps to a null key. Values are stored as given, so 天数
			// goes as an Integer and reads back from `open` as 2.0.
			values.put(form.fields.get(descrValues[i]), descrValues[i + 1]);
		}
		return values;
	}

	/** As the signed-in user, a draft made as the client makes it; its id from the drafts list. */
	private String draft(String flowId, String subject, Object... descrValues) throws Exception {
		// `createWork` runs before saving, as the client does. The -1 passed to `newWorkSave`
		// marks a work with no id yet, as also seen in `intoNewFlow`'s reply.
		call("workController", "createWork", Long.valueOf(flowId));
		Map<String, Object> saved = call("workController", "newWorkSave", -1, values(descrValues), subject, "一般", "一般",
				token());
		assertEquals(100, saved.get("code"));
		// Finds the new id by subject, so a test's subjects must be unique among the user's
		// drafts; the first match wins.
		for (Map<String, Object> record : records(store("workListController", "listDrafts", "work.id"))) {
			if (subject.equals(record.get("subject"))) {
				return (String) record.get("workid");
			}
		}
		throw new AssertionError("no draft " + subject);
	}

	private void submit(String id, String stepName, Object... descrValues) throws Exception {
		// The empty third argument leaves the next step's users to the server, and an empty step
		// name lets the server choose the step. The conditions test passes both to pick a branch.
		Map<String, Object> result = call("workController", "workSubmit", id, 0, "", values(descrValues), stepName,
				token());
		assertEquals(100, result.get("code"));
	}

	private void sign(String id) throws Exception {
		// `workSign` takes the id as a Long, while `workSubmit` takes it as a String.
		assertEquals(100, this.<Map<String, Object>>call("workController", "workSign", Long.valueOf(id), token()).get("code"));
	}

	/** The error code a call is refused with. */
	private String refused(String method, Object... data) throws Exception {
		// Uses `rpc` rather than `call` so the refusal comes back as data instead of failing the
		// call. The error code is the first four characters of the message, for example "B200",
		// and a message shorter than that throws.
		Map<String, Object> response = rpc("workController", method, data);
		assertEquals("exception", response.get("type"));
		return String.valueOf(response.get("message")).substring(0, 4);
	}

	/** openWork's workinfo, with the names of the tool bar buttons under "buttons". */
	private Map<String, Object> open(String id, int workList) throws Exception {
		// `openWork` returns JSON text, not a map. The workList number (1, 2, 3, 4, 6 or 51 here)
		// says from which list the work is opened.
		Map<String, Object> form = JSON.readValue(this.<String>call("workController", "openWork", Long.valueOf(id), workList),
				Map.class);
		Map<String, Object> info = (Map<String, Object>) form.get("workinfo");
		List<Object> buttons = new ArrayList<Object>();
		for (Map<String, Object> button : (List<Map<String, Object>>) form.get("tbar")) {
			buttons.add(button.get("itemId"));
		}
		info.put("buttons", buttons);
		// Field values go into the same map under their field names, so
		// `info.get(form.fields.get("天数"))` reads a field. An item sharing a name with a workinfo
		// key overwrites it.
		for (Map<String, Object> item : (List<Map<String, Object>>) form.get("items")) {
			info.put((String) item.get("name"), item.get("value"));
		}
		return info;
	}

	/** The work ids of one of my work lists. */
	private List<Object> list(String method) throws Exception {
		List<Object> ids = new ArrayList<Object>();
		for (Map<String, Object> record : records(store("workListController", method, "work.id"))) {
			ids.add(record.get("workid"));
		}
		return ids;
	}

	/** The id of the work with the subject in one of my work lists. */
	private String find(String method, String subject) throws Exception {
		for (Map<String, Object> record : records(store("workListController", method, "work.id"))) {
			if (subject.equals(record.get("subject"))) {
				return (String) record.get("workid");
			}
		}
		// Returns null instead of failing, so tests can assert that a work has left a list.
		return null;
	}

	/** The texts of my messages. */
	private List<Object> messages() throws Exception {
		List<Object> texts = new ArrayList<Object>();
		for (Map<String, Object> record : records(store("imController", "messageList", "createtime"))) {
			texts.add(record.get("message"));
		}
		return texts;
	}

	/** The step id (as the client lists steps) of a step of the work's flow. */
	private String stepId(String id, String name) throws Exception {
		// Matches on the step's display name; throws when the flow has no such step.
		for (Map<String, Object> step : this.<List<Map<String, Object>>>call("workController", "getAllStep", Long.valueOf(id))) {
			if (name.equals(step.get("name"))) {
				return (String) step.get("id");
			}
		}
		throw new AssertionError("no step " + name);
	}

	/** Names of the current step's operators (monitor's 查看办理人). */
	private Object operators(String id) throws Exception {
		return this.<Map<String, Object>>call("workController", "getCurOpNames", Long.valueOf(id)).get("names");
	}

	/** start, 拟稿 (ann), 审核 (bob), 批准 (cat), end; extra settings on 审核 and 批准. */
	private String threeSteps(String name, Object... settings) throws Exception {
		users();
		// The settings go to both 审核 and 批准 but not to 拟稿, so ann can always submit normally.
		// `flow` calls `users` again, which only signs in.
		return flow(name, startStep(), step("a", "拟稿", ann), step("b", "审核", bob, settings),
				step("c", "批准", cat, settings), endStep(), direction("start", "a"), direction("a", "b"),
				direction("b", "c"), direction("c", "end"));
	}

	@Test
	public void submitSendsTheWorkToTheNextStepsUserWithAMessage() throws Exception {
		// Steps of one work: ann drafts and submits it, bob receives it. Before bob signs,
		// stepstatus reads 0, and the history regex expects each entry on its own "\r\n"-separated
		// line.
		String flowId = threeSteps("待办提交");
		as("todoAnn");
		String id = draft(flowId, "提交一", "申请人", "安");
		submit(id, "", "天数", 2);
		assertTrue(list("listTracking").contains(id));
		as("todoBob");
		assertTrue(list("listToDo").contains(id));
		assertTrue(messages().contains("【新工作】提交一@@@work:" + id + ":1"));
		Map<String, Object> info = open(id, 1);
		assertEquals("审核", info.get("curStepName"));
		assertEquals(0, info.get("stepstatus"));
		assertEquals(2.0, info.get(form.fields.get("天数")));
		assertTrue((String) info.get("flowhistory"), ((String) info.get("flowhistory")).matches(
				"【拟稿】\r\n ·.*  todoAnn -> 新建\r\n ·.*  todoAnn -> 提交\r\n【审核】"));
		assertEquals("todoBob", operators(id));
	}

	@Test
	public void newWorkSubmitSendsANewWorkStraightToTheNextStep() throws Exception {
		// `newWorkSubmit` makes and submits in one call; its reply carries the new work id, and no
		// draft is left behind.
		String flowId = threeSteps("待办新建提交");
		as("todoAnn");
		call("workController", "createWork", Long.valueOf(flowId));
		Map<String, Object> result = call("workController", "newWorkSubmit", values("天数", 1), "新建提交", "一般", "一般", "",
				token());
		assertEquals(100, result.get("code"));
		String id = (String) result.get("workid");
		assertFalse(list("listDrafts").contains(id));
		as("todoBob");
		assertTrue(list("listToDo").contains(id));
		assertEquals("审核", open(id, 1).get("curStepName"));
	}

	@Test
	public void submitAtTheLastStepEndsAndArchivesTheWork() throws Exception {
		users();
		// Writes the archive folder row straight into the table; `archdb` below names the same id
		// as a string, and the final query expects the archived work's folderid to be that id.
		db().update("insert into folder (id, parentid, title, filecabsn, type, islast, isempt) values (?, null, '待办归档', '1', '只读库', 1, 1)",
				1000001000000000991L);
		form = publishForm("待办归档单", "textfield:申请人", "numberfield:天数", "textarea:意见");
		Map<String, Object> flowInfo = flowInfo("待办归档", form, ROOT_DEPT, ADMIN);
		flowInfo.put("archtype", 2);
		flowInfo.put("archdb", "1000001000000000991");
		String flowId = usableFlow(flowInfo, startStep(), step("a", "拟稿", ann), step("b", "审核", bob), endStep(),
				direction("start", "a"), direction("a", "b"), direction("b", "end"));
		as("todoAnn");
		String id = draft(flowId, "归档一");
		submit(id, "");
		as("todoBob");
		sign(id);
		submit(id, "");
		// After the last submit the work leaves bob's in-progress list, stands at 结束 with no
		// operators, and a further submit is refused.
		assertFalse(list("listBeDo").contains(id));
		Map<String, Object> info = open(id, 51);
		assertEquals("结束", info.get("curStepName"));
		assertTrue(((String) info.get("flowhistory")).endsWith("todoBob -> 提交\r\n【结束】"));
		assertEquals("", operators(id));
		assertEquals("B200", refused("workSubmit", id, 0, "", null, "", token()));
		// the folder was made without rights, so no one may list it; the work stands in it archived
		assertEquals(Long.valueOf(1000001000000000991L),
				db().queryForObject("select folderid from basework where arched=1 and id=" + id, Long.class));
	}

	@Test
	public void directionConditionsOnFieldValuesChooseTheNextStepAndTheClientChoosesAmongSeveral() throws Exception {
		users();
		// 天数 5 satisfies only the 大于 3 direction, and 天数 3 only 小于或等于 3. 申请人 "普通" does not contain
		// 急, so the 包含 direction to 备案 stays shut in both cases.
		String flowId = flow("待办条件", startStep(), step("a", "拟稿", ann), step("b", "审核", bob), step("c", "批准", cat),
				step("d", "备案", dan), endStep(), direction("start", "a"), direction("a", "b", "天数", "大于", "3"),
				direction("a", "c", "天数", "小于或等于", "3"), direction("a", "d", "申请人", "包含", "急"), direction("b", "end"),
				direction("c", "end"), direction("d", "end"));
		as("todoAnn");
		// a text condition on an empty field holds
		String id = draft(flowId, "条件一", "天数", 5, "申请人", "普通");
		submit(id, "");
		assertEquals("审核", open(id, 3).get("curStepName"));
		id = draft(flowId, "条件二", "天数", 3, "申请人", "普通");
		submit(id, "");
		assertEquals("批准", open(id, 3).get("curStepName"));
		// two directions hold: the client names the step (and may name its users), without a name the
		// submit is refused
		id = draft(flowId, "条件三", "天数", 1, "申请人", "急件");
		Map<String, Object> steps = call("workController", "getCurStepOp", Long.valueOf(id));
		assertEquals(2, ((List) steps.get("steps")).size());
		assertEquals("B202", refused("workSubmit", id, 0, "", null, "", token()));
		// Names cat as the user of 备案, whose design gives it dan; the operators check confirms
		// that the client's choice of user wins.
		call("workController", "workSubmit", id, 0, cat, null, "备案", token());
		assertEquals("备案", open(id, 3).get("curStepName"));
		assertEquals("todoCat", operators(id));
	}

	@Test
	public void aRequiredFieldLeftEmptyIsRefused() throws Exception {
		users();
		// `mustfields` on 拟稿 lists the descrs that may not be empty at submit.
		String flowId = flow("待办必填", startStep(), step("a", "拟稿", ann, "mustfields", "申请人,天数"), step("b", "审核", bob),
				endStep(), direction("start", "a"), direction("a", "b"), direction("b", "end"));
		as("todoAnn");
		String id = draft(flowId, "必填一", "申请人", "安");
		// The first call lacks 天数; the second sends 天数 but blanks 申请人. Neither moves the work off
		// 拟稿.
		assertEquals("B100", refused("workSubmit", id, 0, "", values("申请人", "安"), "", token()));
		assertEquals("B100", refused("workSubmit", id, 0, "", values("申请人", "", "天数", 2), "", token()));
		assertEquals("拟稿", open(id, 4).get("curStepName"));
		// Sends only 天数; the 申请人 saved with the draft fills the other required field.
		submit(id, "", "天数", 2);
		assertEquals("审核", open(id, 3).get("curStepName"));
	}

	@Test
	public void aStepWithSeveralUsersGoesOnWhenOneSubmitsOrWhenAllHaveIfItsDesignSaysSo() throws Exception {
		users();
		// 审核 has the default operate type, so dan's submit alone moves it on. 批准, with
		// `operatetype` 1, waits for both of its users.
		String flowId = flow("待办多人", startStep(), step("a", "拟稿", ann), step("b", "审核", bob + "," + dan),
				step("c", "批准", bob + "," + cat, "operatetype", 1), endStep(), direction("start", "a"),
				direction("a", "b"), direction("b", "c"), direction("c", "end"));
		as("todoAnn");
		String id = draft(flowId, "多人一");
		submit(id, "");
		as("todoDan");
		sign(id);
		submit(id, "");
		as("todoBob");
		assertEquals("批准", open(id, 1).get("curStepName"));
		sign(id);
		// bob has submitted 批准 but cat has not, so the step stays, with cat as its only remaining
		// operator.
		submit(id, "");
		assertEquals("todoCat", operators(id));
		as("todoCat");
		sign(id);
		submit(id, "");
		assertEquals("结束", open(id, 51).get("curStepName"));
	}

	@Test
	public void signingTurnsToDosIntoWorksInProgress() throws Exception {
		String flowId = threeSteps("待办签收");
		as("todoAnn");
		String one = draft(flowId, "签收一");
		submit(one, "");
		String two = draft(flowId, "签收二");
		submit(two, "");
		String three = draft(flowId, "签收三");
		submit(three, "");
		as("todoBob");
		// Signing returns the new tool bar, now with a submit button, and turns stepstatus from 0
		// to 1.
		Map<String, Object> result = call("workController", "workSign", Long.valueOf(one), token());
		assertTrue(result.get("tbar").toString().contains("itemId=submit"));
		assertEquals(1, open(one, 2).get("stepstatus"));
		// Batch ids are joined with ":".
		assertEquals(100, this.<Map<String, Object>>call("workController", "workSignBatch", two + ":" + three, token())
				.get("code"));
		assertFalse(list("listToDo").contains(two));
		assertTrue(list("listBeDo").containsAll(java.util.Arrays.asList(one, two, three)));
		// Signing a work that is already signed is refused.
		assertEquals("B200", refused("workSign", Long.valueOf(one), token()));
	}

	/** The items of a phrase book. */
	private String phrases(String method) throws Exception {
		List<Object> phrases = new ArrayList<Object>();
		// Sends an empty parameter map and returns the list's `toString`, for example "[同意, 不同意]",
		// so tests can compare whole lists as text.
		for (Map<String, Object> record : records(call("workController", method, new HashMap<String, Object>()))) {
			phrases.add(record.get("item"));
		}
		return phrases.toString();
	}

	@Test
	public void aNotionIsKeptOnMyToDoAndSummarisedWhenISubmit() throws Exception {
		String flowId = threeSteps("待办意见");
		// the account's shared phrases (nothing in the program writes them yet)
		db().update("insert into wordbook (corpid, item, sequence, scope) values (1000001, '已阅', 1, 1)");
		as("todoAnn");
		String id = draft(flowId, "意见一");
		submit(id, "");
		as("todoBob");
		// The empty items between the commas are dropped, which leaves exactly two personal
		// phrases.
		call("myController", "updateNotion", "同意,,,不同意", token());
		assertEquals("[同意, 不同意]", phrases("wordBook1"));
		assertTrue(phrases("wordBook2").contains("已阅"));
		sign(id);
		// The 2 matches the workList number that `open(id, 2)` uses to read the notion back.
		call("workController", "fillNotion", Long.valueOf(id), 2, "同意", token());
		assertEquals("同意", open(id, 2).get("fillnotion"));
		submit(id, "");
		as("todoCat");
		String notions = (String) open(id, 1).get("notioncols");
		// The notion summary groups notions under the step name and appends the signer and a time
		// in parentheses.
		assertTrue(notions, notions.matches("【审核】\r\n ·同意\\(todoBob .*\\) \r\n"));
	}

	@Test
	public void returnSendsTheWorkBackToAnEarlierStepsUser() throws Exception {
		String flowId = threeSteps("待办退回");
		as("todoAnn");
		String id = draft(flowId, "退回一");
		submit(id, "");
		as("todoBob");
		sign(id);
		submit(id, "");
		as("todoCat");
		sign(id);
		call("workController", "fillNotion", Long.valueOf(id), 2, "重写", token());
		// Returns straight to 拟稿 by its step id and saves the changed 申请人 with the return.
		Map<String, Object> result = call("workController", "workReturn", id, stepId(id, "拟稿"), values("申请人", "改"), token());
		assertEquals(100, result.get("code"));
		assertFalse(list("listBeDo").contains(id));
		as("todoAnn");
		assertTrue(messages().contains("【退回】退回一@@@work:" + id + ":1"));
		Map<String, Object> info = open(id, 1);
		assertEquals("拟稿", info.get("curStepName"));
		// A returned work opens with stepstatus 3, and signing it keeps 3 rather than turning it
		// to 1.
		assertEquals(3, info.get("stepstatus"));
		assertEquals("改", info.get(form.fields.get("申请人")));
		assertTrue(((String) info.get("flowhistory")).endsWith("todoCat -> 退回\r\n【拟稿】"));
		assertTrue(((String) info.get("notioncols")).contains("重写(todoCat"));
		sign(id);
		assertEquals(3, open(id, 2).get("stepstatus"));
		submit(id, "");
		as("todoBob");
		assertEquals("审核", open(id, 1).get("curStepName"));
	}

	@Test
	public void onlyABackableStepReturnsAndOnlyToAStepTheWorkPassed() throws Exception {
		// `backable` false is set on both 审核 and 批准, so bob's return at 审核 is refused whatever
		// step it names.
		String flowId = threeSteps("待办不可退回", "backable", false);
		as("todoAnn");
		String id = draft(flowId, "不可退回");
		submit(id, "");
		as("todoBob");
		sign(id);
		assertEquals("B002", refused("workReturn", id, "", null, token()));
		// Builds a second, backable flow; this also replaces `form`.
		flowId = threeSteps("待办退回上一步");
		as("todoAnn");
		id = draft(flowId, "退回上一步");
		submit(id, "");
		as("todoBob");
		sign(id);
		// 批准 comes after 审核, so the work has not passed it and the return is refused. The empty
		// step id in the next call sends the work back to the step it came from.
		assertEquals("B202", refused("workReturn", id, stepId(id, "批准"), null, token()));
		call("workController", "workReturn", id, "", null, token());
		as("todoAnn");
		assertEquals("拟稿", open(id, 1).get("curStepName"));
	}

	@Test
	public void theSenderRecallsAWorkTheNextUserHasNotSigned() throws Exception {
		String flowId = threeSteps("待办收回");
		as("todoAnn");
		String id = draft(flowId, "收回一");
		submit(id, "");
		as("todoBob");
		sign(id);
		submit(id, "");
		assertTrue(list("listTrans").contains(id));
		// bob recalls from cat before cat has signed. The work comes back to 审核 already signed
		// (stepstatus 1) and lands in bob's in-progress list again.
		assertEquals(100, this.<Map<String, Object>>call("workController", "workRecall", id, token()).get("code"));
		Map<String, Object> info = open(id, 2);
		assertEquals("审核", info.get("curStepName"));
		assertEquals(1, info.get("stepstatus"));
		assertTrue(((String) info.get("flowhistory")).endsWith("todoBob -> 收回"));
		assertTrue(list("listBeDo").contains(id));
		submit(id, "");
		as("todoCat");
		assertEquals("批准", open(id, 1).get("curStepName"));
	}

	@Test
	public void onlyTheSenderRecallsAndOnlyBeforeTheNextUserSigns() throws Exception {
		String flowId = threeSteps("待办不可收回");
		as("todoAnn");
		String one = draft(flowId, "不可收回一");
		submit(one, "");
		String two = draft(flowId, "不可收回二");
		submit(two, "");
		String three = draft(flowId, "不可收回三");
		submit(three, "");
		as("todoCat");
		// cat is not the sender of `one` and is refused first. After bob signs `one`, ann, its
		// sender, is refused too.
		assertEquals("B002", refused("workRecall", one, token()));
		as("todoBob");
		sign(one);
		as("todoAnn");
		assertEquals("B002", refused("workRecall", one, token()));
		// the batch takes back what it may and skips the rest
		call("workController", "workRecallBatch", one + ":" + two + ":" + three, token());
		assertEquals("审核", open(one, 3).get("curStepName"));
		assertEquals("[拟稿, 2]", "[" + open(two, 4).get("curStepName") + ", " + open(two, 4).get("stepstatus") + "]");
		assertTrue(list("listDrafts").contains(three));
		assertEquals("todoBob", operators(one));
	}

	@Test
	public void addedSignersGetTheWorkOnTheCurrentStep() throws Exception {
		String flowId = threeSteps("待办加签", "plusSign", true);
		as("todoAnn");
		String id = draft(flowId, "加签一");
		submit(id, "");
		as("todoBob");
		sign(id);
		// Adds dan as a signer on 审核; the operators then show both names in order.
		Map<String, Object> result = call("workController", "workPlusSign", id, "1", dan, null, token());
		assertEquals(100, result.get("code"));
		assertEquals("todoBob,todoDan", operators(id));
		// the step goes on only when the added signer has submitted too
		submit(id, "");
		assertEquals("审核", open(id, 3).get("curStepName"));
		as("todoDan");
		assertTrue(messages().contains("【加签】加签一@@@work:" + id + ":1"));
		assertTrue(((String) open(id, 1).get("flowhistory")).contains("todoBob -> 加签：todoDan"));
		sign(id);
		submit(id, "");
		as("todoCat");
		assertEquals("批准", open(id, 1).get("curStepName"));
		as("todoAnn");
		// ann is not an operator of the current step, so she may not add signers.
		assertEquals("B002", refused("workPlusSign", id, "1", ann, null, token()));
	}

	@Test
	public void aCirculatedWorkIsReadAndCirculatedOnByItsReaders() throws Exception {
		String flowId = threeSteps("待办传阅", "encyclic", true);
		as("todoAnn");
		String id = draft(flowId, "传阅一");
		submit(id, "");
		String two = draft(flowId, "传阅二");
		submit(two, "");
		as("todoBob");
		sign(id);
		sign(two);
		// Circulates `id` to two readers and `two` to cat only; `getEncyclicInfo` then lists one
		// entry per reader.
		call("workController", "workEncyclic", id, cat + "," + dan, token());
		call("workController", "workEncyclic", two, cat, token());
		Map<String, Object> encyclic = call("workController", "getEncyclicInfo", Long.valueOf(id));
		assertEquals(2, ((List) encyclic.get("list")).size());
		as("todoCat");
		// The circulation message ends with the same 6 as the workList number used to open the
		// work as a circulated one.
		assertTrue(messages().contains("【传阅】传阅一@@@work:" + id + ":6"));
		assertTrue(list("listEncyc").containsAll(java.util.Arrays.asList(id, two)));
		assertTrue(open(id, 6).get("buttons").toString().contains("afterRead"));
		call("workController", "fillNotion", Long.valueOf(id), 6, "已阅", token());
		call("workController", "workAfterRead", id, token());
		call("workController", "workAfterReadBatch", two, token());
		assertFalse(list("listEncyc").contains(id));
		assertFalse(list("listEncyc").contains(two));
		as("todoDan");
		call("workController", "workEncyclicEncyclic", id, ann, token());
		// `two` was circulated only to cat, so dan cannot mark it read.
		assertEquals("B200", refused("workAfterRead", two, token()));
		as("todoAnn");
		assertTrue(list("listEncyc").contains(id));
		List<Map<String, Object>> readers = (List<Map<String, Object>>) this.<Map<String, Object>>call("workController",
				"getEncyclicInfo", Long.valueOf(id)).get("list");
		// Assumes cat is one of the first two readers listed; after dan circulates on to ann the
		// list holds three entries.
		Map<String, Object> catRead = readers.get(0).get("name").equals("todoCat") ? readers.get(0) : readers.get(1);
		assertEquals(true, catRead.get("submited"));
		assertEquals("已阅", catRead.get("notion"));
		assertEquals(3, readers.size());
		assertTrue(((String) open(id, 6).get("flowhistory")).contains("todoCat -> 阅毕"));
	}

	/** start, 拟稿 (ann), split, 甲 (bob) and 乙 (cat), merge (申请人 and 天数 merged), 汇总 (dan), end. */
	private String parallel(String name) throws Exception {
		users();
		// `merge.put` replaces whatever "info" the merge step had, so `mergefields` is its only
		// setting.
		Map<String, Object> merge = mergeStep("m");
		Map<String, Object> info = new HashMap<String, Object>();
		info.put("mergefields", "申请人,天数");
		merge.put("info", info);
		return flow(name, startStep(), step("a", "拟稿", ann), splitStep("s"), step("p", "甲", bob), step("q", "乙", cat),
				merge, step("d", "汇总", dan), endStep(), direction("start", "a"), direction("a", "s"),
				direction("s", "p"), direction("s", "q"), direction("p", "m"), direction("q", "m"), direction("m", "d"),
				direction("d", "end"));
	}

	@Test
	public void parallelBranchesAreMergedIntoTheMainWork() throws Exception {
		String flowId = parallel("待办并行");
		as("todoAnn");
		String id = draft(flowId, "并行一");
		submit(id, "");
		as("todoCat");
		// The branch to 乙 runs as a separate work with its own id, found by subject in cat's
		// to-dos, while bob works on the main id at 甲.
		String branch = find("listToDo", "并行一");
		assertEquals("乙", open(branch, 1).get("curStepName"));
		sign(branch);
		submit(branch, "", "天数", 4, "申请人", "乙");
		as("todoBob");
		assertEquals("甲", open(id, 1).get("curStepName"));
		sign(id);
		submit(id, "", "申请人", "甲");
		assertEquals("并行合并", open(id, 2).get("curStepName"));
		// At the merge step a plain submit is refused, and only `mergeOtherParallel` goes on.
		assertEquals("B202", refused("workSubmit", id, 0, "", null, "", token()));
		Map<String, Object> result = call("workController", "mergeOtherParallel", id, false, token());
		assertEquals(100, result.get("code"));
		Map<String, Object> info = open(id, 2);
		// bob sent no 天数, so the 4.0 is the branch's 天数. The joined text holds both 申请人 values,
		// main first: "甲\r\n乙".
		assertEquals(4.0, info.get("number01"));
		assertEquals("甲\r\n乙", info.get("text01"));
		assertTrue(((String) info.get("flowhistory")).endsWith("todoBob -> 合并"));
		submit(id, "");
		as("todoDan");
		assertEquals("汇总", open(id, 1).get("curStepName"));
	}

	@Test
	public void mergingWaitsForUnfinishedBranchesUnlessTheyAreOverlooked() throws Exception {
		String flowId = parallel("待办并行等待");
		as("todoAnn");
		String id = draft(flowId, "并行二");
		submit(id, "");
		as("todoCat");
		String branch = find("listToDo", "并行二");
		as("todoBob");
		sign(id);
		submit(id, "", "天数", 1);
		Map<String, Object> result = call("workController", "mergeOtherParallel", id, false, token());
		// Without the overlook flag the merge waits and names the unfinished branch step. With it
		// the merge goes on, and 天数 keeps the main work's value of 1.
		assertEquals(90, result.get("code"));
		assertEquals("乙", result.get("unfinished"));
		assertEquals(100, this.<Map<String, Object>>call("workController", "mergeOtherParallel", id, true, token())
				.get("code"));
		assertEquals(1.0, open(id, 2).get("number01"));
		submit(id, "");
		as("todoCat");
		assertEquals(null, find("listToDo", "并行二"));
		// Once overlooked, the branch leaves cat's to-dos and opening it by id is refused.
		assertEquals("B101", refused("openWork", Long.valueOf(branch), 1));
	}

	@Test
	public void anEndedWorkContinuesInANewFlowWithItsFields() throws Exception {
		users();
		Form other = publishForm("待办转入单", "textfield:申请人", "textarea:意见", "numberfield:金额");
		String newFlow = usableFlow(flowInfo("待办转入", other, ROOT_DEPT, ADMIN), startStep(), step("a", "登记", ann),
				endStep(), direction("start", "a"), direction("a", "end"));
		// The end step of the outgoing flow names the flow to continue in and copies only 申请人 into
		// it.
		Map<String, Object> end = endStep();
		Map<String, Object> endInfo = (Map<String, Object>) end.get("info");
		endInfo.put("intoNew", true);
		endInfo.put("newflowsid", newFlow);
		endInfo.put("copyfields", "申请人");
		String flowId = flow("待办转出", startStep(), step("a", "拟稿", ann), end, direction("start", "a"),
				direction("a", "end"));
		as("todoAnn");
		String id = draft(flowId, "转出一", "申请人", "安", "意见", "不转");
		// Before the work has ended it cannot continue. Once it has ended, naming its own flow
		// instead of the configured one is refused too.
		assertEquals("B002", refused("intoNewFlow", newFlow, id, token()));
		submit(id, "");
		assertTrue(open(id, 51).get("buttons").toString().contains("intoNew"));
		assertEquals("B002", refused("intoNewFlow", flowId, id, token()));
		Map<String, Object> created = JSON.readValue(this.<String>call("workController", "intoNewFlow", newFlow, id, token()),
				Map.class);
		Map<String, Object> values = new HashMap<String, Object>();
		for (Map<String, Object> item : (List<Map<String, Object>>) created.get("items")) {
			values.put((String) item.get("name"), item.get("value"));
		}
		assertEquals("安", values.get(other.fields.get("申请人")));
		// Both forms have 意见, but only 申请人 is in `copyfields`, so 意见 arrives empty. The "-1" work
		// id shows the new work is not yet saved.
		assertEquals(null, values.get(other.fields.get("意见")));
		assertEquals("-1", ((Map) created.get("workinfo")).get("workid"));
		// The values map is already keyed by the new form's field names, so it bypasses `values`
		// and is saved as a new draft.
		call("workController", "newWorkSave", -1, values, "转入一", "一般", "一般", token());
		form = other;
		assertTrue(records(store("workListController", "listDrafts", "work.id")).toString().contains("subject=转入一"));
	}
}
