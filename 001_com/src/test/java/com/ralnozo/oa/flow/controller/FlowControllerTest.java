/*
 * Drives the flow designer's controller methods by name against a live database and checks both
 * their answers and the flow, step, direction and power rows they leave. Most tests log in as
 * admin, publish a form and save a four-step flow on it through designFlow, then call the
 * controller and query the tables directly. The form field holds the form published by the latest
 * designFlow call, so a test must call designFlow before reading form.id. Refused calls are read
 * through exception, which keeps the first four characters of the message so tests can compare
 * codes such as B504 or B502.
 */
package com.ralnozo.oa.flow.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnozo.oa.FlowTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * The flow designer's jobs (FlowController), on forms published through the form designer.
 */
public class FlowControllerTest extends FlowTest {

	/**
	 * Overwritten by every designFlow call; read afterwards for the form id and, in the
	 * permissions test, passed to the fixture's own saveFlow.
	 */
	private Form form;

	/** As admin: a published form and a new flow start, 审核 (admin), 批准 (the user), end. */
	private String designFlow(String name, String user) throws Exception {
		return designFlow(name, user, null);
	}

	/** The same, archiving into a folder when archdb is given. */
	private String designFlow(String name, String user, String archdb) throws Exception {
		// The published form is named after the flow plus 单, with three fields whose descrs (申请人,
		// 天数, 意见) the later assertions use.
		form = publishForm(name + "单", "textfield:申请人", "numberfield:天数", "textarea:意见");
		Map<String, Object> flowInfo = flowInfo(name, form, ROOT_DEPT, user);
		// The archive settings are only added when a folder id is given;
		// openFlowAnswersTheSavedDesign relies on them to get an archdbText path back.
		if (archdb != null) {
			flowInfo.put("archtype", 2);
			flowInfo.put("archdb", archdb);
		}
		// Start leads to a, a leads to b only when 天数 is greater than 3, and both a and b lead to
		// end, so each flow has four steps and four directions. Two flows from here therefore give
		// the eight directions counted in the delete test.
		return saveFlow(flowInfo, startStep(), workStep("a", "审核", ADMIN),
				workStep("b", "批准", user), endStep(), direction("start", "a"), direction("a", "b", "天数", "大于", "3"),
				direction("a", "end"), direction("b", "end"));
	}

	private Map<String, Object> design(String flowId) throws Exception {
		// openFlow must answer code 100; the design comes back as a JSON string whose map holds
		// flowInfo, steps and directions.
		Map<String, Object> opened = call("flowController", "openFlow", flowId);
		assertEquals(100, opened.get("code"));
		return JSON.readValue((String) opened.get("jsonStr"), Map.class);
	}

	/** A read-only library folder (the file cabinet's), as the end step's archive picker lists them. */
	private void folder(long id, Long parentid, String title) {
		// Rows are inserted directly with fixed ids, so a test can pass one as archdb or as
		// another folder's parentid.
		db().update("insert into folder (id, parentid, title, filecabsn, type, islast, isempt) values (?, ?, ?, '1', '只读库', 1, 1)",
				id, parentid, title);
	}

	private List<Map<String, Object>> rows(String sql, Object... args) {
		return db().queryForList(sql, args);
	}

	/**
	 * The result depends on record order, and a missing key prints as null; for example three
	 * records with descr 申请人, 天数 and 意见 give "[申请人, 天数, 意见]".
	 */
	private String names(List<Map<String, Object>> records, String key) {
		List<Object> names = new ArrayList<Object>();
		for (Map<String, Object> record : records) {
			names.add(record.get(key));
		}
		return names.toString();
	}

	private String exception(String method, Object... data) throws Exception {
		Map<String, Object> response = rpc("flowController", method, data);
		// The call must end in an exception, so a call that succeeds fails the test here.
		assertEquals("exception", response.get("type"));
		// String.valueOf turns a missing message into "null". A message shorter than four
		// characters would make substring throw.
		return String.valueOf(response.get("message")).substring(0, 4);
	}

	/**
	 * publishForm gives each field a column numbered per type in declaration order (text01,
	 * number01, date01, longtext01). createWork then answers a JSON string whose items mention
	 * those column names.
	 */
	@Test
	public void aUsableFlowFromTheFixtureStartsWorkOnItsForm() throws Exception {
		login();
		String lee = newUser("flowFixture");
		Form form = publishForm("请假单", "textfield:申请人", "numberfield:天数", "datefield:日期", "textarea:意见");
		assertEquals("[申请人, 天数, 日期, 意见]", form.fields.keySet().toString());
		assertEquals("[text01, number01, date01, longtext01]", form.fields.values().toString());
		String flowId = usableFlow("请假", form, lee);
		Map<String, Object> work = JSON.readValue((String) call("workController", "createWork", Long.valueOf(flowId)),
				Map.class);
		assertEquals("请假", work.get("title"));
		assertTrue(String.valueOf(work.get("items")).contains("text01"));
	}

	/**
	 * Covers the lookups the designer uses: forms, a form's field references, the archive folder
	 * tree, usable flows and flow types.
	 */
	@Test
	public void designerLookUpsListFormsReferencesFoldersFlowsAndTypes() throws Exception {
		login();
		String flowId = designFlow("出差", ADMIN);
		List<Map<String, Object>> forms = (List) this.<Map<String, Object>>call("flowController", "getAllForm").get("records");
		assertTrue(names(forms, "formId").contains(form.id));
		Map<String, Object> references = call("flowController", "getReference", form.id);
		assertEquals("[申请人, 天数, 意见]", names((List) references.get("reference"), "descr"));
		// Per field in declaration order, the numberfield 天数 is the only one without infoflag.
		assertEquals("[true, false, true]", names((List) references.get("reference"), "infoflag"));
		folder(1000001000000000901L, null, "流程归档");
		Map<String, Object> tree = call("flowController", "getFileTree");
		assertTrue(names((List) tree.get("list"), "title").contains("流程归档"));
		// getAllFlow lists only usable flows: the new flow is missing until makeUsable runs.
		assertFalse(names(records(store("flowController", "getAllFlow", "id")), "id").contains(flowId));
		makeUsable(flowId);
		assertTrue(names(records(store("flowController", "getAllFlow", "id")), "id").contains(flowId));
		assertTrue(names((List) this.<Map<String, Object>>call("flowController", "getFlowType").get("records"), "type")
				.contains("测试"));
	}

	/**
	 * The first save goes through the fixture. The second save posts back the design that openFlow
	 * answered, with edits made to it.
	 */
	@Test
	public void saveFlowWritesStepsDirectionsAndPowersAndASecondSaveDropsARemovedStep() throws Exception {
		login();
		String lee = newUser("flowSave");
		String flowId = designFlow("报销", lee);
		Map<String, Object> flow = rows("select * from flow where id=?", Long.valueOf(flowId)).get(0);
		assertEquals("报销", flow.get("name"));
		// A freshly saved flow is not usable yet, but it is marked modified.
		assertEquals(false, flow.get("usable"));
		assertEquals(true, flow.get("modified"));
		assertEquals("Frm_t05n10l03d10", flow.get("workform"));
		assertEquals("[{roleid=1000001000000000000}]", rows("select roleid from power where operateid=?", flow.get("usersid")).toString());
		// The users power row holds a single role, and the ephors power row holds the user passed
		// to designFlow as the approver.
		assertEquals("[{roleid=" + lee + "}]", rows("select roleid from power where operateid=?", flow.get("ephorsid")).toString());
		assertEquals("[开始, 审核, 批准, 结束]", names(rows("select name from step where flow=? order by sequence", Long.valueOf(flowId)), "name"));
		// A direction's name is its source and target step names joined by "-->", listed in the
		// order the directions were saved.
		assertEquals("[开始-->审核, 审核-->批准, 审核-->结束, 批准-->结束]", names(rows("select d.name from direction d join step s"
				+ " on d.srcStep=s.id where s.flow=? order by d.id", Long.valueOf(flowId)), "name"));
		// The condition is stored under the column number01 rather than the descr 天数 used when
		// designing. openFlow translates it back (see openFlowAnswersTheSavedDesign).
		assertEquals("[{domain1=number01, compare1=大于, value1=3}]",
				rows("select d.domain1, d.compare1, d.value1 from direction d join step s on d.srcStep=s.id"
						+ " where s.flow=? and d.domain1 is not null", Long.valueOf(flowId)).toString());

		// the designer posts the stored design back without 批准, renamed
		Map<String, Object> design = design(flowId);
		((Map<String, Object>) design.get("flowInfo")).put("name", "报销2");
		// Holds the cid of the dropped 批准 step. The direction loop below dereferences it, so the
		// design must contain that step.
		String removed = null;
		for (Iterator<Map<String, Object>> steps = ((List) design.get("steps")).iterator(); steps.hasNext();) {
			Map<String, Object> step = steps.next();
			if ("批准".equals(step.get("text"))) {
				removed = (String) step.get("cid");
				steps.remove();
			} else if (step.containsKey("info") && ((Map) step.get("info")).containsKey("sequence")) {
				// Each kept step's info.sequence is copied to the step itself. The check after the
				// save orders steps by sequence.
				step.put("sequence", ((Map) step.get("info")).get("sequence"));
			}
		}
		for (Iterator<Map<String, Object>> directions = ((List) design.get("directions")).iterator(); directions.hasNext();) {
			Map<String, Object> direction = directions.next();
			// A direction is dropped when either end is the removed step; otherwise the posted
			// design would point at a step that no longer exists.
			if (removed.equals(((Map) direction.get("source")).get("cid")) || removed.equals(((Map) direction.get("target")).get("cid"))) {
				directions.remove();
			}
		}
		Map<String, Object> saved = call("flowController", "saveFlow", JSON.writeValueAsString(design), token());
		assertEquals(100, saved.get("code"));
		assertEquals("报销2", rows("select name from flow where id=?", Long.valueOf(flowId)).get(0).get("name"));
		assertEquals("[开始, 审核, 结束]", names(rows("select name from step where flow=? order by sequence", Long.valueOf(flowId)), "name"));
		// The cid is used here as the step's id. After the save, no direction row refers to it
		// from either end.
		assertEquals(0, rows("select id from direction where srcStep=? or tgtStep=?", removed, removed).size());
		assertEquals("[开始-->审核, 审核-->结束]", names(rows("select d.name from direction d join step s"
				+ " on d.srcStep=s.id where s.flow=? order by d.id", Long.valueOf(flowId)), "name"));
	}

	@Test
	public void openFlowAnswersTheSavedDesign() throws Exception {
		login();
		folder(1000001000000000902L, null, "档案");
		folder(1000001000000000903L, 1000001000000000902L, "采购");
		// The archive folder 903 sits under 902, so the expected path is both titles from the
		// root, each preceded by a backslash.
		String flowId = designFlow("采购", ADMIN, "1000001000000000903");
		Map<String, Object> design = design(flowId);
		Map<String, Object> flowInfo = (Map<String, Object>) design.get("flowInfo");
		assertEquals("采购", flowInfo.get("name"));
		assertEquals(form.id, flowInfo.get("formId"));
		assertEquals(ROOT_DEPT, flowInfo.get("usersid"));
		assertEquals("\\档案\\采购", flowInfo.get("archdbText"));
		List<Map<String, Object>> steps = (List) design.get("steps");
		assertEquals("[开始, 审核, 批准, 结束]", names(steps, "text"));
		// Per step in order, start reads 0, end reads 1 and both work steps read 2.
		assertEquals("[0, 2, 2, 1]", names(steps, "type"));
		assertEquals(ADMIN, ((Map) steps.get(1).get("info")).get("operatorsid"));
		List<Map<String, Object>> directions = (List) design.get("directions");
		assertEquals(4, directions.size());
		// Index 1 is the conditional a-to-b direction, saved second. Its field comes back as the
		// descr 天数, although it is stored as number01.
		assertEquals("天数", ((Map) directions.get(1).get("info")).get("domain1"));
		assertEquals(steps.get(2).get("cid"), ((Map) directions.get(1).get("target")).get("cid"));
	}

	/**
	 * flowList lists every flow, startFlowList only usable ones and noFlowList only unusable ones.
	 */
	@Test
	public void flowListsShowAllEnabledAndDisabledFlows() throws Exception {
		login();
		String enabled = designFlow("用车", ADMIN);
		makeUsable(enabled);
		String disabled = designFlow("用印", ADMIN);
		String all = names(records(store("flowController", "flowList", "id")), "id");
		assertTrue(all.contains(enabled) && all.contains(disabled));
		String started = names(records(store("flowController", "startFlowList", "id")), "id");
		assertTrue(started.contains(enabled) && !started.contains(disabled));
		String stopped = names(records(store("flowController", "noFlowList", "id")), "id");
		assertTrue(!stopped.contains(enabled) && stopped.contains(disabled));
		// noFlowList records also name the flow's form, here the form published for 用印.
		assertTrue(records(store("flowController", "noFlowList", "id")).toString().contains("form=用印单"));
	}

	@Test
	public void startFlowIsRefusedByTheLicenceCheck() throws Exception {
		login();
		String flowId = designFlow("会签", ADMIN);
		// startFlow is refused, and the refusal leaves the flow unusable.
		assertEquals("B504", exception("startFlow", flowId, null, token()));
		assertEquals(false, rows("select usable from flow where id=?", Long.valueOf(flowId)).get(0).get("usable"));
	}

	/**
	 * A flow that has been usable is not deleted; deleteFlow sets its replaceid to -1. Drafts are
	 * removed together with their steps and directions.
	 */
	@Test
	public void stopFlowDisablesItAndDeleteHidesUsedFlowsAndRemovesOthers() throws Exception {
		login();
		String used = designFlow("请示", ADMIN);
		// Stopping a flow that was never usable is refused, and so is deleting one that is still
		// usable.
		assertEquals("B504", exception("stopFlow", used, token()));
		makeUsable(used);
		assertEquals("B504", exception("deleteFlow", used, token()));
		assertEquals(100, this.<Map<String, Object>>call("flowController", "stopFlow", used, token()).get("code"));
		assertEquals("{usable=false, modified=false}", rows("select usable, modified from flow where id=?", Long.valueOf(used)).get(0).toString());
		assertEquals(100, this.<Map<String, Object>>call("flowController", "deleteFlow", used, token()).get("code"));
		assertEquals(-1L, rows("select replaceid from flow where id=?", Long.valueOf(used)).get(0).get("replaceid"));

		String draft = designFlow("通知", ADMIN);
		String draft2 = designFlow("汇报", ADMIN);
		Map<String, Object> ids = Collections.<String, Object>singletonMap("ids", Arrays.asList(Long.valueOf(draft), Long.valueOf(draft2)));
		NamedParameterJdbcTemplate db = new NamedParameterJdbcTemplate(db());
		// Direction ids are collected before the delete, because once the steps are gone the
		// directions can no longer be found through the step join.
		List<Long> directions = db.queryForList("select d.id from direction d join step s on d.srcStep=s.id where s.flow in (:ids)", ids, Long.class);
		assertEquals(8, directions.size());
		// Several flow ids are passed as one string joined by colons.
		assertEquals(100, this.<Map<String, Object>>call("flowController", "deleteFlowForSelected", draft + ":" + draft2, token()).get("code"));
		assertEquals(0, db.queryForList("select id from flow where id in (:ids)", ids).size());
		assertEquals(0, db.queryForList("select id from step where flow in (:ids)", ids).size());
		assertEquals(0, db.queryForList("select id from direction where id in (:ids)", Collections.singletonMap("ids", directions)).size());
	}

	/**
	 * getBaseInfo's isFlowManager is false for a new user. It turns true once a flow saved by
	 * designFlow names that user, who ends up in the flow's ephors power row.
	 */
	@Test
	public void aFlowsSupervisorIsAFlowManager() throws Exception {
		login();
		String lee = newUser("flowManager");
		login("flowManager", "pw");
		assertEquals(false, ((Map) this.<Map<String, Object>>call("baseController", "getBaseInfo").get("userInfo")).get("isFlowManager"));
		login();
		designFlow("督办", lee);
		login("flowManager", "pw");
		assertEquals(true, ((Map) this.<Map<String, Object>>call("baseController", "getBaseInfo").get("userInfo")).get("isFlowManager"));
	}

	/**
	 * Admin-owned flows stay closed to others; a department manager may only change flows created
	 * under their own department.
	 */
	@Test
	public void onlyAdminsAndTheOwningDeptsManagersChangeFlows() throws Exception {
		login();
		String lee = newUser("flowDeptManager");
		String flowId = designFlow("考勤", ADMIN);
		login("flowDeptManager", "pw");
		// openFlow inside design still answers code 100 for a plain user; only the save is
		// refused.
		assertEquals("B502", exception("saveFlow", JSON.writeValueAsString(design(flowId)), token()));
		db().update("insert into deptmanager (deptid, userid) values (?, ?)", 1000001000001000000L, Long.valueOf(lee));
		// Even as manager of department 1000001000001000000, the user is refused deletion of a
		// flow the admin created.
		assertEquals("B502", exception("deleteFlow", flowId, token()));
		String own = saveFlow(flowInfo("考勤2", form, ROOT_DEPT, ""), startStep(), endStep(), direction("start", "end"));
		// A flow saved by the manager records that department in createrStep, and that is what
		// lets the manager delete it.
		assertEquals("1000001000001000000", rows("select createrStep from flow where id=?", Long.valueOf(own)).get(0).get("createrStep"));
		assertEquals(100, this.<Map<String, Object>>call("flowController", "deleteFlow", own, token()).get("code"));
	}
}
