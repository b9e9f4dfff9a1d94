/*
 * Drives the form designer's controller methods by name against a live database: saving drafts
 * from a JSON design, listing, opening, publishing into versioned workform rows, unpublishing,
 * deleting and the permission checks. Most tests save the shared DESIGN as a draft, call the
 * controller and then query customform, workform, reference, flow, step and direction directly.
 * answer folds both outcomes into one value, the result code of a normal reply or the first four
 * characters of an exception message, so a test can compare 100 and codes such as B503 alike.
 */
package com.ralnozo.oa.form.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnozo.oa.FlowTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The form designer's jobs (FormController).
 */
public class FormControllerTest extends FlowTest {

	private static final String DESIGN = "{\"items\":[{\"xtype\":\"tai_header\",\"text\":\"标题\"},"
			+ "{\"xtype\":\"tai_textfield\",\"descr\":\"姓名\",\"defaultval\":\"@creator\"},{\"xtype\":\"tai_numberfield\",\"descr\":\"金额(元)\"},"
			+ "{\"xtype\":\"tai_textarea\",\"descr\":\"意见\",\"readOnly\":true},{\"xtype\":\"tai_datefield\",\"descr\":\"日期\"},"
			+ "{\"xtype\":\"tai_numberfield\",\"descr\":\"金额合计\",\"formula\":\"金额(元)*2\"}]}";

	/** A draft saved with saveForm; answers its id. */
	private String draft(String name, String design) throws Exception {
		// A null id creates a new draft. Passing an existing id saves over that form, as
		// saveFormPicksATemplateAndRefusesTooManyFields does.
		Map<String, Object> result = call("formController", "saveForm", null, name, design, token());
		assertEquals(100, result.get("code"));
		return (String) result.get("formId");
	}

	private Map<String, Object> customform(String id) {
		return db().queryForMap("select * from customform where id=?", Long.valueOf(id));
	}

	private Object answer(String method, Object... data) throws Exception {
		Map<String, Object> response = rpc("formController", method, data);
		// Only replies of type "rpc" carry a result map; any other type is read as an exception
		// message. A message shorter than four characters would make substring throw.
		return "rpc".equals(response.get("type")) ? ((Map) response.get("result")).get("code")
				: String.valueOf(response.get("message")).substring(0, 4);
	}

	private String names(Map<String, Object> storeResult) {
		List<Object> names = new ArrayList<Object>();
		for (Map<String, Object> record : records(storeResult)) {
			names.add(record.get("name"));
		}
		return names.toString();
	}

	@Test
	public void saveFormPicksATemplateAndRefusesTooManyFields() throws Exception {
		login();
		String id = draft("报销单", DESIGN);
		Map<String, Object> form = customform(id);
		// A new draft starts at version 0, unpublished and marked modified.
		assertEquals("Frm_t05n10l03d10", form.get("template"));
		assertEquals("{0, false, true}", "{" + form.get("version") + ", " + form.get("issued") + ", " + form.get("modified") + "}");
		// The alias for 报销单 is bxd_ followed by six letters or digits.
		assertTrue(((String) form.get("alias")).matches("bxd_[A-Za-z0-9]{6}"));
		// saved again with six text fields: the next template
		String six = DESIGN.replace("]}", ",{\"xtype\":\"tai_textfield\"},{\"xtype\":\"tai_combo\"},{\"xtype\":\"tai_radiogroup\",\"items\":[]},"
				+ "{\"xtype\":\"tai_signature\"},{\"xtype\":\"tai_trigger\",\"param1\":0}]}");
		// Replacing the closing "]}" appends five more items after the existing textfield, which
		// the comment above counts as six text fields. Saving them over the same id changes the
		// template.
		assertEquals(100, answer("saveForm", id, "报销单", six, token()));
		assertEquals("Frm_t27n15l06d20", customform(id).get("template"));
		// One textfield plus a hundred more makes 101 fields.
		StringBuilder many = new StringBuilder("{\"items\":[{\"xtype\":\"tai_textfield\"}");
		for (int i = 0; i < 100; i++) {
			many.append(",{\"xtype\":\"tai_textfield\"}");
		}
		Map<String, Object> overflow = call("formController", "saveForm", null, "大表", many + "]}", token());
		// Too many fields are not raised as an exception: saveForm answers code 90 with the info
		// 表单字段溢出.
		assertEquals(90, overflow.get("code"));
		assertEquals("表单字段溢出", overflow.get("info"));
	}

	/**
	 * formList lists every form, startFormList only published ones and noFormList only drafts.
	 */
	@Test
	public void formListsShowAllPublishedAndDraftForms() throws Exception {
		login();
		draft("列表草稿", DESIGN);
		publishForm("列表发布", "textfield:姓名");
		String all = names(store("formController", "formList", "createtime"));
		assertTrue(all.contains("列表草稿") && all.contains("列表发布"));
		String published = names(store("formController", "startFormList", "createtime"));
		assertTrue(!published.contains("列表草稿") && published.contains("列表发布"));
		String drafts = names(store("formController", "noFormList", "name"));
		assertTrue(drafts.contains("列表草稿") && !drafts.contains("列表发布"));
		// A sort property ending in a semicolon makes formList answer with an exception instead of
		// a list.
		Map<String, Object> sort = new HashMap<String, Object>();
		sort.put("property", "name;");
		sort.put("direction", "ASC");
		Map<String, Object> badSort = new HashMap<String, Object>();
		badSort.put("sort", Arrays.asList(sort));
		assertEquals("exception", rpc("formController", "formList", badSort).get("type"));
	}

	@Test
	public void openFormAnswersTheSavedDesign() throws Exception {
		login();
		String id = draft("打开", DESIGN);
		Map<String, Object> opened = call("formController", "openForm", id);
		assertEquals(DESIGN, opened.get("jsonStr"));
		assertEquals("打开", opened.get("formName"));
		assertEquals(false, opened.get("issued"));
		// The admin who opens the form is reported as its manager.
		assertEquals(true, opened.get("isManager"));
		// a form kept without its design is rebuilt from its published version
		assertEquals(100, answer("startForm", id, "打开", null, token()));
		// With cellsjson cleared after publishing, openForm rebuilds the design from the published
		// version instead.
		db().update("update customform set cellsjson=null where id=?", Long.valueOf(id));
		Map<String, Object> rebuilt = JSON.readValue((String) this.<Map<String, Object>>call("formController", "openForm", id).get("jsonStr"), Map.class);
		List<Map<String, Object>> items = (List) rebuilt.get("items");
		// Rebuilt items carry their generated column names together with descr, default, readOnly
		// and the formula written with descrs again.
		assertEquals("{text01, 姓名, @creator}", "{" + items.get(1).get("name") + ", " + items.get(1).get("descr") + ", " + items.get(1).get("defaultval") + "}");
		assertEquals(true, items.get(3).get("readOnly"));
		assertEquals("{number02, 金额合计, 金额(元)*2}", "{" + items.get(5).get("name") + ", " + items.get(5).get("descr") + ", " + items.get(5).get("formula") + "}");
	}

	@Test
	public void startFormPublishesAWorkformVersionWithItsReferences() throws Exception {
		login();
		String id = draft("发布", DESIGN);
		// A null design publishes the stored draft as is.
		assertEquals(100, answer("startForm", id, "发布", null, token()));
		Map<String, Object> form = customform(id);
		// Publishing raises the version to 1, marks the form issued and clears modified.
		assertEquals("{1, true, false}", "{" + form.get("version") + ", " + form.get("issued") + ", " + form.get("modified") + "}");
		Map<String, Object> workform = db().queryForMap("select * from workform where title='发布'");
		assertEquals(1, workform.get("version"));
		assertEquals("Frm_t05n10l03d10", workform.get("template"));
		// allflds follows the design's item order, not the order of the column names.
		assertEquals("text01,number01,longtext01,date01,number02", workform.get("allflds"));
		// Ordered by field, each reference keeps its descr and default; the formula is stored with
		// column names. Only the textarea is readonly and mindflag, and the textfield and textarea
		// are infoflag.
		assertEquals("[{field=date01, descr=日期, defaultval=null, formula=null, mindflag=false, infoflag=false, readonly=false}, "
				+ "{field=longtext01, descr=意见, defaultval=null, formula=null, mindflag=true, infoflag=true, readonly=true}, "
				+ "{field=number01, descr=金额(元), defaultval=null, formula=null, mindflag=false, infoflag=false, readonly=false}, "
				+ "{field=number02, descr=金额合计, defaultval=null, formula=number01*2, mindflag=false, infoflag=false, readonly=false}, "
				+ "{field=text01, descr=姓名, defaultval=@creator, formula=null, mindflag=false, infoflag=true, readonly=false}]",
				db().queryForList("select field, descr, defaultval, formula, mindflag, infoflag, readonly from reference"
						+ " where workform=? order by field", workform.get("id")).toString());
		// Publishing a form that is already published is refused.
		assertEquals("B503", answer("startForm", id, "发布", null, token()));

		// unpublished, then published unchanged: the same version is usable again
		assertEquals(100, answer("stopForm", id, token()));
		// stopForm only clears usable on the workform row. Stopping twice is refused, and
		// republishing without changes sets the same row usable again instead of adding a version.
		assertEquals(false, db().queryForObject("select usable from workform where id=?", Boolean.class, workform.get("id")));
		assertEquals("B503", answer("stopForm", id, token()));
		assertEquals(100, answer("startForm", id, "发布", null, token()));
		assertEquals(true, db().queryForObject("select usable from workform where id=?", Boolean.class, workform.get("id")));

		// changed and published again: version 2, and the usable flows on version 1 move to it
		Form v1 = new Form();
		v1.id = String.valueOf(workform.get("id"));
		String flowId = usableFlow("发布流程", v1, ADMIN);
		assertEquals(100, answer("stopForm", id, token()));
		// The changed design (日期 renamed 日子) publishes as version 2.
		assertEquals(100, answer("startForm", id, "发布", DESIGN.replace("日期", "日子"), token()));
		Map<String, Object> v2 = db().queryForMap("select * from workform where title='发布' and version=2");
		Map<String, Object> old = db().queryForMap("select * from flow where id=?", Long.valueOf(flowId));
		assertEquals(false, old.get("usable"));
		// The old flow is made unusable, and its replaceid points to a usable copy on verform 2
		// whose formtype is the new workform's name.
		Map<String, Object> copy = db().queryForMap("select * from flow where id=?", old.get("replaceid"));
		assertEquals("{发布流程, 2, true}", "{" + copy.get("name") + ", " + copy.get("verform") + ", " + copy.get("usable") + "}");
		assertEquals(v2.get("name"), copy.get("formtype"));
		// The copy has its own steps and directions: 3 and 2 rows.
		assertEquals(3, db().queryForList("select id from step where flow=?", copy.get("id")).size());
		assertEquals(2, db().queryForList("select d.id from direction d join step s on d.srcStep=s.id where s.flow=?", copy.get("id")).size());
	}

	/**
	 * A published form cannot be deleted. Once stopped, its customform row is removed, while its
	 * workform row is only marked isjunk.
	 */
	@Test
	public void deleteFormRefusesAPublishedFormAndJunksItsVersions() throws Exception {
		login();
		String id = draft("删除", DESIGN);
		assertEquals(100, answer("startForm", id, "删除", null, token()));
		assertEquals("B503", answer("deleteForm", id, token()));
		assertEquals(100, answer("stopForm", id, token()));
		assertEquals(100, answer("deleteForm", id, token()));
		assertEquals(0, db().queryForList("select id from customform where id=?", Long.valueOf(id)).size());
		assertEquals(true, db().queryForObject("select isjunk from workform where title='删除'", Boolean.class));
		String first = draft("删除1", DESIGN);
		String second = draft("删除2", DESIGN);
		// Several form ids are passed as one string joined by colons.
		assertEquals(100, answer("deleteFormForSelected", first + ":" + second, token()));
		assertEquals(0, db().queryForList("select id from customform where id in (?, ?)", Long.valueOf(first), Long.valueOf(second)).size());
	}

	/**
	 * A plain user cannot save a form. A department manager cannot overwrite the admin's form but
	 * may save and delete forms under their own department.
	 */
	@Test
	public void onlyAdminsAndTheOwningDeptsManagersChangeForms() throws Exception {
		login();
		String user = newUser("formDeptManager");
		String admins = draft("管理员的", DESIGN);
		login("formDeptManager", "pw");
		assertEquals("B502", answer("saveForm", null, "经理的", DESIGN, token()));
		db().update("insert into deptmanager (deptid, userid) values (?, ?)", 1000001000001000000L, Long.valueOf(user));
		assertEquals("B502", answer("saveForm", admins, "管理员的", DESIGN, token()));
		String own = draft("经理的", DESIGN);
		// The manager's draft records the managed department as its deptid, which is what lets the
		// manager delete it.
		assertEquals("1000001000001000000", customform(own).get("deptid"));
		assertEquals(100, answer("deleteForm", own, token()));
	}
}
