package com.ralnozo.oa;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Shared fixture for tests that need a published form and a usable flow. Forms and flows are made
 * through the designer jobs (FormController.startForm, FlowController.saveFlow) as admin; a flow is
 * then made usable in the test's own setup by SQL, behind the licence check that makes startFlow
 * answer B504.
 *
 * <pre>
 * Form form = publishForm("请假单", "textfield:申请人", "numberfield:天数", "datefield:日期", "textarea:意见");
 * String flowId = usableFlow(flowInfo("请假", form, ROOT_DEPT, ""), startStep(),
 *         workStep("a", "审批", newUser("lee")), endStep(), direction("start", "a"), direction("a", "end"));
 * </pre>
 */
public abstract class FlowTest extends DirectTest {

	/** The account's root dept (every user of the account is in it) and its admin. */
	protected static final String ROOT_DEPT = "1000001000000000000";

	protected static final String ADMIN = "1000001000001000001";

	/** A published form: its Workform id and its References (descr to field, in form order). */
	protected static class Form {
		public String id;
		public Map<String, String> fields = new LinkedHashMap<String, String>();
	}

	/**
	 * Publishes a new form through startForm. Each control is "xtype:descr" (xtype without "tai_",
	 * e.g. textfield, numberfield, datefield, textarea, htmleditor) or a whole designer item map.
	 */
	protected Form publishForm(String name, Object... controls) throws Exception {
		List<Object> items = new ArrayList<Object>();
		for (Object control : controls) {
			if (control instanceof String) {
				String[] pair = ((String) control).split(":", 2);
				Map<String, Object> item = new HashMap<String, Object>();
				item.put("xtype", "tai_" + pair[0]);
				item.put("descr", pair[1]);
				control = item;
			}
			items.add(control);
		}
		Map<String, Object> designer = new HashMap<String, Object>();
		designer.put("items", items);
		Map<String, Object> result = call("formController", "startForm", null, name, JSON.writeValueAsString(designer),
				token());
		assertEquals(100, result.get("code"));
		Form form = new Form();
		// the new version's Workform, as the flow designer's form list shows it
		long id = 0;
		for (Map<String, Object> record : (List<Map<String, Object>>) this.<Map<String, Object>>call("flowController",
				"getAllForm").get("records")) {
			if (name.equals(record.get("formName"))) {
				id = Math.max(id, Long.parseLong((String) record.get("formId")));
			}
		}
		form.id = String.valueOf(id);
		for (Map<String, Object> row : db().queryForList("select descr, field from reference where workform=? order by id",
				id)) {
			form.fields.put((String) row.get("descr"), (String) row.get("field"));
		}
		return form;
	}

	/**
	 * The designer's flow settings: who may start it (usersid) and who supervises it (ephorsid), as
	 * role ids (users, depts) joined by ",". To archive ended works into a cabinet folder put
	 * archtype 2 and archdb (the folder id as text).
	 */
	protected static Map<String, Object> flowInfo(String name, Form form, String usersid, String ephorsid) {
		Map<String, Object> info = new HashMap<String, Object>();
		info.put("name", name);
		info.put("type", "测试");
		info.put("formId", form.id);
		info.put("usersid", usersid);
		info.put("ephorsid", ephorsid);
		info.put("isfree", false);
		info.put("archtype", 0);
		return info;
	}

	/** The start step, cid "start". */
	protected static Map<String, Object> startStep() {
		return step("start", 0, "开始");
	}

	/** The end step, cid "end"; its "info" takes intoNew, newflowsid (flow ids), copyfields, copyattach. */
	protected static Map<String, Object> endStep() {
		Map<String, Object> step = step("end", 1, "结束");
		Map<String, Object> info = new HashMap<String, Object>();
		info.put("intoNew", false);
		step.put("info", info);
		return step;
	}

	/** Parallel split (type 3) and merge (type 4) steps. */
	protected static Map<String, Object> splitStep(String cid) {
		return step(cid, 3, "并行开始");
	}

	protected static Map<String, Object> mergeStep(String cid) {
		return step(cid, 4, "并行合并");
	}

	/**
	 * A working step handled by the given operators (role ids joined by ","). Its "info" holds the
	 * step settings the designer sends; more can be put in (e.g. editfields as descrs).
	 */
	protected static Map<String, Object> workStep(String cid, String name, String operators) {
		Map<String, Object> step = step(cid, 2, name);
		Map<String, Object> info = new HashMap<String, Object>();
		info.put("name", name);
		info.put("operatorsid", operators);
		info.put("opistemp", 0);
		info.put("befellow", 0);
		info.put("operatetype", 0);
		info.put("notifyarrvial", 0);
		for (String flag : new String[] { "editable", "backable", "printable", "traceable", "colviewable" }) {
			info.put(flag, true);
		}
		step.put("info", info);
		return step;
	}

	private static Map<String, Object> step(String cid, int type, String text) {
		Map<String, Object> step = new HashMap<String, Object>();
		step.put("cid", cid);
		step.put("type", type);
		step.put("text", text);
		step.put("x", 100);
		step.put("y", 100);
		step.put("w", 80);
		step.put("h", 40);
		return step;
	}

	/** A direction between two steps (by cid). */
	protected static Map<String, Object> direction(String from, String to) {
		Map<String, Object> direction = new HashMap<String, Object>();
		direction.put("source", cid(from));
		direction.put("target", cid(to));
		direction.put("path", new ArrayList<Object>());
		return direction;
	}

	/** A direction taken when a field (by descr) compares to a value, e.g. "天数", "大于", "3". */
	protected static Map<String, Object> direction(String from, String to, String descr, String compare,
			String value) {
		Map<String, Object> direction = direction(from, to);
		Map<String, Object> info = new HashMap<String, Object>();
		direction.put("info", info);
		info.put("domain1", descr);
		info.put("compare1", compare);
		info.put("value1", value);
		return direction;
	}

	private static Map<String, Object> cid(String cid) {
		Map<String, Object> end = new HashMap<String, Object>();
		end.put("cid", cid);
		return end;
	}

	/**
	 * Saves a new flow through saveFlow from its settings, steps and directions (in any order);
	 * working steps are sequenced in the order given. Answers the flow id.
	 */
	protected String saveFlow(Map<String, Object> flowInfo, Map<String, Object>... stepsAndDirections)
			throws Exception {
		List<Object> steps = new ArrayList<Object>();
		List<Object> directions = new ArrayList<Object>();
		int sequence = 0;
		for (Map<String, Object> part : stepsAndDirections) {
			if (part.containsKey("source")) {
				directions.add(part);
			} else {
				if (Integer.valueOf(2).equals(part.get("type")) && !part.containsKey("sequence")) {
					part.put("sequence", ++sequence);
				}
				steps.add(part);
			}
		}
		Map<String, Object> flow = new HashMap<String, Object>();
		flow.put("flowInfo", flowInfo);
		flow.put("steps", steps);
		flow.put("directions", directions);
		Map<String, Object> result = call("flowController", "saveFlow", JSON.writeValueAsString(flow), token());
		assertEquals(100, result.get("code"));
		Map<String, Object> saved = JSON.readValue((String) result.get("jsonStr"), Map.class);
		return (String) ((Map<String, Object>) saved.get("flowInfo")).get("id");
	}

	/** Enables a saved flow as startFlow would past its licence check (test setup only). */
	protected void makeUsable(String flowId) {
		db().update("update flow set usable=1, modified=0 where id=?", Long.valueOf(flowId));
	}

	/** saveFlow, then makeUsable; answers the flow id. */
	protected String usableFlow(Map<String, Object> flowInfo, Map<String, Object>... stepsAndDirections)
			throws Exception {
		String flowId = saveFlow(flowInfo, stepsAndDirections);
		makeUsable(flowId);
		return flowId;
	}

	/**
	 * A usable flow start, one working step handled by the operators, end, that everyone in the
	 * account may start (admin supervises it).
	 */
	protected String usableFlow(String name, Form form, String operators) throws Exception {
		return usableFlow(flowInfo(name, form, ROOT_DEPT, ADMIN), startStep(), workStep("a", "办理", operators), endStep(),
				direction("start", "a"), direction("a", "end"));
	}
}
