/*
 * Integration tests for the office-goods controller: warehouses, sorts, goods, stock-in, applies,
 * issue, the ledger and statistics, all driven through the request helpers inherited from
 * FlowTest. Each test logs in as admin and builds its own warehouse under a distinct number, so
 * numbers such as 130103 (house 13, sort 01, goods 03) never clash. The `session` field is swapped
 * between saved sessions so that admin, clerks and a boss act in turn. Answers are checked by
 * their code (100 on success, 50 when refused, 0 when the acting user has no right) and by row
 * fields joined with "|".
 */
package com.ralnozo.oa.goods.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.ralnozo.oa.FlowTest;
import com.ralnozo.oa.base.service.MySchedule;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/**
 * Office goods: warehouses, sorts, goods, stock-in, applications, issue, ledger and statistics.
 * Each test has its own house (number and name; the data stays for the whole run), managed by admin.
 */
public class GoodsTest extends FlowTest {

	/**
	 * Bean name passed to call, rpc and store as the controller to invoke.
	 */
	private static final String G = "goodsController";
	/**
	 * Department path the tests expect for admin and for users made by newUser; in Java source the
	 * backslash is escaped, so the value holds a single backslash.
	 */
	private static final String DEPT = "单位\\系统管理";
	/**
	 * Fixed when the class loads; used as both ends of date filters and inside expected titles,
	 * messages and file names.
	 */
	private static final String TODAY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

	@Test
	public void administratorKeepsWarehouses() throws Exception {
		login();
		String clerk = newUser("goodsClerk1");
		// Number 11 and name 一号库, descr "d", admin's deptuser id as manager, no monitors.
		Map<String, Object> r = call(G, "newGoodsHouse", house(11, "一号库", "d", duid(ADMIN), ""), token());
		assertEquals(100, r.get("code"));
		String id = (String) r.get("id");
		// The same number under another name is refused.
		assertEquals(50, code(call(G, "newGoodsHouse", house(11, "其它", "", "", ""), token())));
		// The same name under another number is refused.
		assertEquals(50, code(call(G, "newGoodsHouse", house(91, "一号库", "", "", ""), token())));
		// Managers are sent as deptuser ids but read back as user ids, hence ADMIN rather than
		// duid(ADMIN).
		assertEquals("11|一号库|" + ADMIN + "||d", houseRow(id));
		// Monitors go in as colon-joined deptuser ids and come back as comma-joined user ids in
		// the same order.
		assertEquals(100, code(call(G, "updateGoodsHouse", id,
				map("descr", "新", "monitorids", duid(clerk) + ":" + duid(ADMIN)), token())));
		assertEquals("11|一号库|" + ADMIN + "|" + clerk + "," + ADMIN + "|新", houseRow(id));
		// refused while it has sorts
		call(G, "addSort", id, 1, "纸品", token());
		assertEquals(50, code(call(G, "deleteGoodsHouse", id, token())));
		call(G, "delSort", id, "01", token());
		assertEquals(100, code(call(G, "deleteGoodsHouse", id, token())));
		assertEquals(null, houseRow(id));
		signIn("goodsClerk1");
		// The clerk holds no admin right, so creation answers 0.
		assertEquals(0, code(call(G, "newGoodsHouse", house(92, "九二", "", "", ""), token())));
	}

	@Test
	public void houseManagerKeepsSorts() throws Exception {
		login();
		newUser("goodsClerk2");
		// The two-argument house already adds sort 01 纸品, so this sort becomes the second.
		String h = house(12, "二号库");
		Map<String, Object> r = call(G, "addSort", h, 2, "笔类", token());
		// The sort number 2 comes back padded to two digits, "02".
		assertEquals(Arrays.asList("01|纸品", "02|笔类"), fields((List) r.get("sort"), "number", "name"));
		// Number 2 is taken.
		assertEquals(50, code(call(G, "addSort", h, 2, "本册", token())));
		// Name 笔类 is taken.
		assertEquals(50, code(call(G, "addSort", h, 3, "笔类", token())));
		// getGoodsSort returns the same list that addSort returned.
		assertEquals(r.get("sort"), ((Map) call(G, "getGoodsSort", h)).get("sort"));
		// Puts a goods item into sort 01, which blocks deleting that sort below.
		goods("二号库", 1, "A4纸", 20, "0", 3);
		// refused while goods use it
		assertEquals(50, code(call(G, "delSort", h, "01", token())));
		r = call(G, "delSort", h, "02", token());
		assertEquals(Arrays.asList("01|纸品"), fields((List) r.get("sort"), "number", "name"));
		signIn("goodsClerk2");
		// goodsClerk2 does not manage this house, so both sort calls answer 0.
		assertEquals(0, code(call(G, "addSort", h, 3, "本册", token())));
		assertEquals(0, code(call(G, "delSort", h, "01", token())));
	}

	@Test
	public void managerCreatesEditsAndDeletesGoods() throws Exception {
		login();
		newUser("goodsClerk3");
		house(13, "三号库");
		goods("三号库", 3, "订书钉", 2.5, "0", 20);
		// Full number = house 13 + sort 01 + goods 03 = "130103".
		Map<String, Object> row = goodsRow("三号库", "130103");
		// storage starts at initnum 20, and limit000 5 comes from goodsValues.
		assertEquals("订书钉|纸品|包|2.5|20|5|20|03|0", line(row, "name", "sort", "unit", "price", "storage", "limit000",
				"initnum", "number", "mode"));
		// Same name under a new number is refused.
		assertEquals(50, code(call(G, "newGoods", goodsValues("三号库", 4, "订书钉", 1, "0", 1), token())));
		// Same number 3 under a new name is refused.
		assertEquals(50, code(call(G, "newGoods", goodsValues("三号库", 3, "回形针", 1, "0", 1), token())));
		Object id = row.get("id");
		assertEquals(100, code(call(G, "updateGoods", id,
				map("spec", "24/6", "price", "3", "mode", "1", "limit000", 8, "descr", "常用"), token())));
		// The price sent as "3" reads back as 3.0; editing leaves storage at 20.
		assertEquals("24/6|3.0|1|8|常用|20", line(goodsRow("三号库", "130103"), "spec",
				"price", "mode", "limit000", "descr", "storage"));
		signIn("goodsClerk3");
		// A user who does not manage the house gets 0 on create and on delete.
		assertEquals(0, code(call(G, "newGoods", goodsValues("三号库", 5, "回形针", 1, "0", 1), token())));
		assertEquals(0, code(call(G, "deleteGoods", id, token())));
		login();
		assertEquals(100, code(call(G, "deleteGoods", id, token())));
		assertEquals(null, goodsRow("三号库", "130103"));
	}

	@Test
	public void referenceDataListsHousesSortsAndGoods() throws Exception {
		login();
		String clerk = newUser("goodsClerk4");
		// Admin manages and the clerk monitors; the id in the new house's answer feeds addSort.
		call(G, "addSort", ((Map) call(G, "newGoodsHouse", house(14, "四号库", "", duid(ADMIN), duid(clerk)), token())).get("id"),
				1, "纸品", token());
		goods("四号库", 1, "A4纸", 20, "0", 3);
		Map<String, Object> info = call(G, "getGoodsInfo");
		List<String> houses = (List<String>) info.get("house");
		// sorts is a list parallel to house, so the index of 四号库 in house selects its sort names.
		assertEquals(Arrays.asList("纸品"), ((List) info.get("sorts")).get(houses.indexOf("四号库")));
		assertTrue(((List) info.get("managerHouse")).contains("四号库"));
		signIn("goodsClerk4");
		info = call(G, "getGoodsInfo");
		// A monitor only: no managed houses, while both the monitored list and the
		// managed-or-monitored list hold 四号库.
		assertEquals("[]|[四号库]|[四号库]|100", line(info, "managerHouse",
				"monitorHouse", "mmHouse", "code"));
		// For the clerk, getGoodsInfo111 lists just this house's one item.
		assertEquals(Arrays.asList("四号库|纸品|A4纸"), fields((List) ((Map) call(G, "getGoodsInfo111")).get("goods"),
				"house", "sort", "goods"));
	}

	@Test
	public void catalogueFiltersAndExports() throws Exception {
		login();
		// Adds sort 02 笔类 with 签字笔 as goods 01, full number 150201.
		pens(house(15, "五号库"), "五号库");
		goods("五号库", 1, "A4纸", 20, "0", 3);
		// Filtered by house and sort name, only the pen is left.
		assertEquals(Arrays.asList("150201|签字笔|笔类|包|1.5|50"), fields(records(store(G, "selectGoodsList", "fullNumber",
				"findParam", map("house", "五号库", "sort", "笔类"))), "fullNumber", "name", "sort", "unit", "price", "storage"));
		// The keyword 纸 matches A4纸 only.
		assertEquals(Arrays.asList("150101"), fields(goodsList(map("house", "五号库", "keyword", "纸")), "fullNumber"));
		// limit keeps A4纸 (stock 3 under its limit 5) and drops the pen (stock 50).
		assertEquals(Arrays.asList("150101"), fields(goodsList(map("house", "五号库", "limit", true)), "fullNumber"));
		// With no filter the answer lists 150201 before 150101.
		assertEquals(Arrays.asList("150201", "150101"), fields(goodsList(map("house", "五号库")), "fullNumber"));
		// the export takes the last goodsList filter
		Sheet sheet = download("/taioa/downloadGoodsList", TODAY + "物品目录.xlsx");
		assertEquals(Arrays.asList("编号", "物品名称", "分类", "单位", "单价(元)", "库存数量", "预警数量"), cells(sheet.getRow(0)));
		// Numeric cells come back as doubles, so price 20 and stock 3 read as 20.0 and 3.0.
		assertEquals(Arrays.asList("150101", "A4纸", "纸品", "包", 20.0, 3.0, 5.0), cells(sheet.getRow(1)));
		assertEquals(Arrays.asList("150201", "签字笔", "笔类", "包", 1.5, 50.0, 5.0), cells(sheet.getRow(2)));
		// getLastRowNum is zero-based: the header plus two goods rows.
		assertEquals(2, sheet.getLastRowNum());
	}

	@Test
	public void stockInRaisesStorageAndWritesABill() throws Exception {
		login();
		house(16, "六号库");
		goods("六号库", 1, "A4纸", 20, "0", 3);
		assertEquals(100, code(call(G, "newGoodsEntry", "六号库", "小李", "年底采购",
				Arrays.asList(map("fullNumber", "160101", "price", "21", "in000", 10)), token())));
		// 3 initial + 10 entered = 13.
		assertEquals(13, goodsRow("六号库", "160101").get("storage"));
		// house 1 takes no goods of house 16, though their numbers begin with 1 too
		house(1, "壹号库");
		// House 1 is refused this goods; the rpc answer carries an error message starting B701.
		assertTrue(String.valueOf(rpc(G, "newGoodsEntry", "壹号库", "小李", "", Arrays.asList(map("fullNumber", "160101",
				"price", "21", "in000", 1)), token()).get("message")).startsWith("B701"));
		// The refused entry left the stock untouched.
		assertEquals(13, goodsRow("六号库", "160101").get("storage"));
		// the end date's own entries are found
		List<Map<String, Object>> rows = records(store(G, "goodsEntryList", "date", "findParam",
				map("house", "六号库", "date1", TODAY, "date2", TODAY)));
		assertEquals(Arrays.asList("admin|小李|六号库|年底采购"), fields(rows, "manager", "buyer", "house", "descr"));
		Map<String, Object> entry = call(G, "openGoodsEntry", rows.get(0).get("id"));
		// The opened entry shows the buyer given and the manager who entered it.
		assertEquals("小李|admin|100", line(entry, "buyer", "manager", "code"));
		assertEquals(Arrays.asList("160101|A4纸|包|21.0|10"), fields((List) entry.get("items"), "fullNumber", "name",
				"unit", "price", "in000"));
		// Bill type 0 is stock-in; it keeps the entry price 21.0 and the stock after entry, 13.
		assertEquals(Arrays.asList("0|10|21.0|13|年底采购|admin"), fields(bills(map("house", "六号库")), "type", "in000",
				"price", "storage", "descr", "manager"));
		// a house the user neither manages nor monitors
		assertTrue(String.valueOf(rpc(G, "goodsEntryList", map("findParam", map("house", "无此库"))).get("message"))
				.startsWith("B701"));
	}

	@Test
	public void stockInRepricesModeOneGoodsToTheWeightedAverage() throws Exception {
		login();
		house(17, "七号库");
		// A4纸 in mode "1" is repriced on entry; 信封 below, in mode "0", keeps its price.
		goods("七号库", 1, "A4纸", 2, "1", 10);
		goods("七号库", 2, "信封", 2, "0", 10);
		entry("七号库", map("fullNumber", "170101", "price", 3, "in000", 10), map("fullNumber", "170102", "price", 3, "in000", 10));
		// Mode 0 stays at 2.0; mode 1 becomes (2*10 + 3*10) / 20 = 2.5; both stocks reach 20.
		assertEquals(Arrays.asList("170102|2.0|20", "170101|2.5|20"), fields(goodsList(map("house", "七号库")),
				"fullNumber", "price", "storage"));
		// (2.5*20 + 3.33*1) / 21 = 2.5395 -> 2.54; the bill keeps the entry price
		entry("七号库", map("fullNumber", "170101", "price", "3.33", "in000", 1));
		assertEquals(2.54, goodsRow("七号库", "170101").get("price"));
		// The first bill row is the newest entry.
		assertEquals("3.33|21", fields(bills(map("house", "七号库")), "price", "storage").get(0));
		// goods of another house: 50; unknown goods: B701, the earlier item rolled back
		assertEquals(50, code(call(G, "newGoodsEntry", "七号库", "", "", Arrays.asList(map("fullNumber", "990101",
				"price", 1, "in000", 1)), token())));
		assertTrue(String.valueOf(rpc(G, "newGoodsEntry", "七号库", "", "", Arrays.asList(map("fullNumber", "170102",
				"price", 1, "in000", 5), map("fullNumber", "179999", "price", 1, "in000", 1)), token()).get("message"))
				.startsWith("B701"));
		// Still 20: the 5 from the first item of the failed entry were not kept.
		assertEquals(20, goodsRow("七号库", "170102").get("storage"));
	}

	@Test
	public void applicantAppliesToTheWarehouseAndDeletesAReturnedApply() throws Exception {
		login();
		newUser("goodsClerk5");
		house(18, "八号库");
		goods("八号库", 1, "A4纸", 20, "0", 10);
		// Keeps admin's session, since signIn replaces the session field.
		MockHttpSession admin = session;
		MockHttpSession clerk = signIn("goodsClerk5");
		// An apply sent straight to the warehouse starts at status 2.
		String id = apply("八号库", "180101", 2);
		assertEquals(Arrays.asList(id + "|八号库|2|goodsClerk5|领用"), fields(records(store(G, "goodsMyList", "applyDate")),
				"id", "house", "status", "user", "descr"));
		Map<String, Object> ap = call(G, "openGoodsApply", id);
		// The apply records the applicant's department.
		assertEquals(DEPT + "|2|100", line(ap, "dept", "status", "code"));
		assertEquals(Arrays.asList("180101|A4纸|包|20.0|2"), fields((List) ap.get("items"), "fullNumber", "name", "unit",
				"price", "out000"));
		// only the applicant's own apply at status 1 or 4 may be deleted
		assertEquals(0, code(call(G, "delGoodsApply", id, token())));
		session = admin;
		// Admin returns the apply, which moves it to a deletable status.
		call(G, "returnGoodsApply", id, "", token());
		// Admin is not the applicant, so deletion is still refused.
		assertEquals(0, code(call(G, "delGoodsApply", id, token())));
		session = clerk;
		assertEquals(100, code(call(G, "delGoodsApply", id, token())));
		// The applicant's list is empty after the deletion.
		assertEquals(0, records(store(G, "goodsMyList", "applyDate")).size());
		// Applying to an unknown house answers 0.
		assertEquals(0, code(call(G, "toManagerGoodsApply", "无此库", "", Arrays.asList(), token())));
	}

	@Test
	public void applyThroughTheFlowWaitsAtStatusOneUntilTheWorkEnds() throws Exception {
		login();
		String boss = newUser("goodsBoss");
		newUser("goodsClerk8");
		house(24, "十四号库");
		goods("十四号库", 1, "A4纸", 12.5, "0", 10);
		MockHttpSession admin = session;
		MockHttpSession clerk = signIn("goodsClerk8");
		// One line asking for 3 of goods 240101.
		List<Object> items = Arrays.asList((Object) map("fullNumber", "240101", "out000", 3));
		// no usable flow yet: refused and nothing kept
		assertEquals("false|false", line(call(G, "checkFlowGoodsApply"), "success", "flowOk"));
		assertTrue(String.valueOf(rpc(G, "toFlowGoodsApply", "十四号库", "", items, "", token()).get("message")).startsWith("B701"));
		assertEquals(0, records(store(G, "goodsMyList", "ap.id")).size());
		session = admin;
		// Publishes a form whose fields carry the names the controller fills; form.fields maps
		// each name to its form key.
		Form form = publishForm("物品申领单", "textfield:user", "textfield:dept", "textfield:applyDate", "textfield:descr",
				"textfield:house", "textfield:number0", "textfield:goods0", "textfield:unit0", "textfield:price0",
				"textfield:out0", "textfield:sum0", "numberfield:total", "textfield:totalZH", "textarea:notion");
		// Flow: start, step a (申领, root dept), step b (审批, the boss), end.
		usableFlow(flowInfo("物品申领", form, ROOT_DEPT, ADMIN), startStep(), workStep("a", "申领", ROOT_DEPT),
				workStep("b", "审批", boss), endStep(), direction("start", "a"), direction("a", "b"), direction("b", "end"));
		session = clerk;
		Map<String, Object> check = call(G, "checkFlowGoodsApply");
		assertEquals("true|true|true|true", line(check, "success", "flowOk", "nextStepOk", "operatorsOk"));
		// descrList lists exactly the names of the published form's fields.
		assertEquals(form.fields.keySet(), new HashSet<Object>((List) check.get("descrList")));
		for (int i = 0; i < 2; i++) {
			assertEquals(100, code(call(G, "toFlowGoodsApply", "十四号库", "领用", items, "", token())));
		}
		// Flow applies wait at status "1" while their works are open.
		assertEquals(Arrays.asList("1", "1"), fields(records(store(G, "goodsMyList", "ap.id")), "status"));
		// the boss handles the works; their forms hold the applies as the code names the fields
		signIn("goodsBoss");
		List<Map<String, Object>> works = records(store("workListController", "listToDo", "updatetime"));
		// The work subject is the applicant's name, 物品申领 and today's date.
		assertEquals("goodsClerk8的物品申领（" + TODAY + "）", works.get(0).get("subject"));
		String opened = call("workController", "openWork", works.get(0).get("workid"), 1);
		// 12.50 is the price and 37.50 is 3 * 12.50, followed by that sum in Chinese capital
		// figures; the department appears in the page with its backslash doubled.
		for (String value : new String[] { "goodsClerk8", DEPT.replace("\\", "\\\\"), "十四号库", "240101", "12.50",
				"37.50", "叁拾柒元伍角" }) {
			assertTrue(value, opened.contains(value));
		}
		session = admin;
		// Open works do not show up in the manager's apply list.
		assertEquals(0, applies(map("house", "十四号库")).size());
		for (int i = 0; i < 2; i++) {
			signIn("goodsBoss");
			Object workid = works.get(i).get("workid");
			// Submits step b with the notion field set to 同意0 or 同意1.
			assertEquals(100, code(call("workController", "workSubmit", String.valueOf(workid), 0, "",
					map(form.fields.get("notion"), "同意" + i), "", token())));
			// the manager's list pulls the ended work, then the scheduled task
			session = admin;
			if (i == 0) {
				String id = fields(applies(map("house", "十四号库")), "id").get(0);
				// Opening the list pulled the ended work: the apply is at status 2 and carries the
				// boss's notion.
				assertEquals("2|同意0", line(call(G, "openGoodsApply", id), "status", "notion"));
			} else {
				// The second apply is brought to status 2 by the scheduled task instead of the
				// list.
				wac.getBean(MySchedule.class).queryFlow();
			}
		}
		session = clerk;
		List<String> ended = new ArrayList<String>();
		// Orders by ap.notion so the two results come in a fixed order, 同意1 first.
		for (String id : fields(records(store(G, "goodsMyList", "ap.notion")), "id")) {
			ended.add(line(call(G, "openGoodsApply", id), "status", "notion"));
		}
		assertEquals(Arrays.asList("2|同意1", "2|同意0"), ended);
	}

	@Test
	public void managerConfirmsReturnsAndIssuesApplies() throws Exception {
		login();
		newUser("goodsClerk6");
		house(19, "九号库");
		goods("九号库", 1, "A4纸", 20, "0", 10);
		MockHttpSession admin = session;
		MockHttpSession clerk = signIn("goodsClerk6");
		// Two applies by the clerk, 3 and 4 sheets.
		String a = apply("九号库", "190101", 3);
		String b = apply("九号库", "190101", 4);
		session = admin;
		// Newest first, so b comes before a.
		assertEquals(Arrays.asList(b, a), fields(applies(map("house", "九号库")), "id"));
		assertEquals(100, code(call(G, "affirmGoodsApply", a, true, token())));
		// Issuing a takes 3 from the stock: 10 - 3 = 7.
		assertEquals(100, code(call(G, "outGoodsApply", a, token())));
		// Returns b with the reason 缺货, which reaches the applicant's message.
		assertEquals(100, code(call(G, "returnGoodsApply", b, "缺货", token())));
		assertEquals(7, goodsRow("九号库", "190101").get("storage"));
		Map<String, Object> ap = call(G, "openGoodsApply", a);
		// An issued apply is at status 5 and records the issuing manager.
		assertEquals("5|admin", line(ap, "status", "manager"));
		assertEquals(Arrays.asList("190101|A4纸|20.0|3"), fields((List) ap.get("items"), "fullNumber", "name", "price", "out000"));
		// Bill type 1 is an issue; it records the applicant, the department and the stock after
		// issue, 7.
		assertEquals(Arrays.asList("1|3|20.0|7|goodsClerk6|" + DEPT + "|admin"), fields(bills(map("house", "九号库",
				"type", 1)), "type", "out000", "price", "storage", "user", "dept", "manager"));
		// Status 5 plus a date range finds only a.
		assertEquals(Arrays.asList(a), fields(applies(map("house", "九号库", "status", 5, "date1", TODAY, "date2", TODAY)), "id"));
		// Status 4 (returned) for this user finds only b.
		assertEquals(Arrays.asList(b), fields(applies(map("house", "九号库", "status", 4, "user", "goodsClerk6")), "id"));
		session = clerk;
		// The applicant cannot issue, so the answer is 0.
		assertEquals(0, code(call(G, "outGoodsApply", b, token())));
		// Confirm and return each leave a message for the applicant.
		List<String> texts = fields(records(store("imController", "messageList", "createtime")), "message");
		assertTrue(texts.containsAll(Arrays.asList("您" + TODAY + "的物品申领已经确认。", "您" + TODAY + "的物品申领已退回。退回原因：缺货")));
	}

	@Test
	public void confirmAndIssueCheckTheStock() throws Exception {
		login();
		newUser("goodsClerk7");
		house(20, "十号库");
		// Stock 10 against applies of 6, 5 and 11.
		goods("十号库", 1, "A4纸", 1, "0", 10);
		MockHttpSession admin = session;
		signIn("goodsClerk7");
		String a = apply("十号库", "200101", 6);
		String b = apply("十号库", "200101", 5);
		String c = apply("十号库", "200101", 11);
		session = admin;
		// c asks 11 while only 10 are in stock; confirm and issue both give this answer.
		String tooFew = "50|“A4纸”的库存数量（10）不够领用数量（11）。";
		assertEquals(tooFew, line(call(G, "affirmGoodsApply", c, true, token()), "code", "doc"));
		// Confirming a reserves its 6.
		assertEquals(100, code(call(G, "affirmGoodsApply", a, true, token())));
		// apply a's 6 are reserved
		assertEquals("50|“A4纸”的库存数量（10）扣除已确认的领用数量（6）之后，不够领用数量（5）。",
				line(call(G, "affirmGoodsApply", b, true, token()), "code", "doc"));
		// The refused confirm left b at status 2.
		assertEquals(2, ((Map) call(G, "openGoodsApply", b)).get("status"));
		// Passing false confirms b without the reservation check, giving status 3.
		assertEquals(100, code(call(G, "affirmGoodsApply", b, false, token())));
		assertEquals(tooFew, line(call(G, "outGoodsApply", c, token()), "code", "doc"));
		// Issuing a leaves 10 - 6 = 4.
		assertEquals(100, code(call(G, "outGoodsApply", a, token())));
		// On issue b's 5 is checked against the 4 left.
		assertEquals("50|“A4纸”的库存数量（4）不够领用数量（5）。",
				line(call(G, "outGoodsApply", b, token()), "code", "doc"));
		// c is still new (2), b confirmed (3), a issued (5).
		assertEquals(Arrays.asList(c + "|2", b + "|3", a + "|5"), fields(applies(map("house", "十号库")), "id", "status"));
		assertEquals(4, goodsRow("十号库", "200101").get("storage"));
	}

	@Test
	public void ledgerListsInAndOutBills() throws Exception {
		login();
		// Adds sort 02 with the pen, stock 50.
		pens(house(21, "十一号库"), "十一号库");
		goods("十一号库", 1, "A4纸", 20, "0", 10);
		// A4纸 goes 10 → 15 and the pen 50 → 55.
		entry("十一号库", map("fullNumber", "210101", "price", 20, "in000", 5), map("fullNumber", "210201", "price", 1.5, "in000", 5));
		// Admin applies and issues at once, skipping confirmation; A4纸 goes 15 → 13.
		call(G, "outGoodsApply", apply("十一号库", "210101", 2), token());
		// Newest first; the initial stocks have no bill, so only the two entries and the issue
		// appear.
		assertEquals(Arrays.asList("210101|1||2|13", "210201|0|5||55", "210101|0|5||15"),
				fields(bills(map("house", "十一号库")), "fullNumber", "type", "in000", "out000", "storage"));
		assertEquals(Arrays.asList("210101|A4纸|2|十一号库"), fields(bills(map("house", "十一号库", "type", 1)), "fullNumber",
				"goodsName", "out000", "houseName"));
		// The sort filter matches the pen's bill only.
		assertEquals(Arrays.asList("210201"), fields(bills(map("house", "十一号库", "sort", "笔类")), "fullNumber"));
		// The goods-name filter finds A4纸's issue and its entry.
		assertEquals(Arrays.asList("1", "0"), fields(bills(map("house", "十一号库", "goods", "A4纸")), "type"));
	}

	@Test
	public void statisticsSumIssuesAndExportThem() throws Exception {
		login();
		house(22, "十二号库");
		goods("十二号库", 1, "A4纸", 20, "0", 10);
		call(G, "outGoodsApply", apply("十二号库", "220101", 2), token());
		// sumType 8 sums today's issues of one house by goods.
		Map<String, Object> r = call(G, "sumGoodsBill", map("house", "十二号库", "date1", TODAY, "date2", TODAY, "sumType", 8));
		assertEquals(TODAY + "至" + TODAY + "|领用统计|888|100", line(r, "title", "suffix", "code"));
		// The price prints as 20 here; sum = 2 * 20 = 40, and a total row closes the list.
		assertEquals(Arrays.asList("A4纸|包|20|2|40", "---合计---||||40"), fields((List) r.get("list"), "goodsName", "unit",
				"price", "out111", "sum"));
		// The export name is the title, a "|", the label and .xlsx.
		Sheet sheet = download("/taioa/downloadSumGoods", TODAY + "至" + TODAY + "|领用统计.xlsx");
		assertEquals(Arrays.asList("物品名称", "单位", "单价(元)", "领用数量", "金额(元)"), cells(sheet.getRow(0)));
		assertEquals(Arrays.asList("A4纸", "包", 20.0, 2.0, 40.0), cells(sheet.getRow(1)));
		// Empty cells of the total row come back as empty strings.
		assertEquals(Arrays.asList("---合计---", "", "", "", 40.0), cells(sheet.getRow(2)));
	}

	@Test
	public void statisticsGroupByPriceDeptAndUserWithSubtotals() throws Exception {
		login();
		newUser("goodsClerk9");
		house(23, "十三号库");
		// Initial stocks carry no bill, so only the entry below counts as stock-in.
		goods("十三号库", 1, "A4纸", 20, "0", 20);
		goods("十三号库", 2, "签字笔", 2, "0", 20);
		entry("十三号库", map("fullNumber", "230101", "price", 20, "in000", 10));
		MockHttpSession admin = session;
		signIn("goodsClerk9");
		String a = apply("十三号库", "230101", 2);
		String b = apply("十三号库", "230102", 5);
		session = admin;
		call(G, "outGoodsApply", a, token());
		call(G, "outGoodsApply", b, token());
		// issued again at another price: a line of its own
		call(G, "updateGoods", goodsRow("十三号库", "230101").get("id"), map("price", 22), token());
		call(G, "outGoodsApply", apply("十三号库", "230101", 1), token());
		// sumType 0: a line per dept, goods and price, then dept subtotal and grand total: 40 + 22
		// + 10 = 72.
		assertEquals(Arrays.asList(DEPT + "|A4纸|20|2|40", DEPT + "|A4纸|22|1|22", DEPT + "|签字笔|2|5|10",
				DEPT + "|---合计---|||72", "|---总计---|||72"),
				sums(0, null, null, "000", "各部门领用统计", "dept", "goodsName", "price", "out111", "sum"));
		// A given dept switches the suffix to 888 and drops the dept column.
		assertEquals(Arrays.asList("A4纸|20|2|40", "A4纸|22|1|22", "签字笔|2|5|10", "---合计---|||72"),
				sums(0, DEPT, null, "888", DEPT + "领用统计", "goodsName", "price", "out111", "sum"));
		// sumType 1 gives only amounts per dept.
		assertEquals(Arrays.asList(DEPT + "|72", "---合计---|72"), sums(1, null, null, "111", "各部门领用金额统计", "dept", "sum"));
		// admin's own issue is 22; the clerk's two issues make 40 + 10 = 50.
		List<String> byUser = Arrays.asList("admin|A4纸|22|1|22", "admin|---合计---|||22", "goodsClerk9|A4纸|20|2|40",
				"goodsClerk9|签字笔|2|5|10", "goodsClerk9|---合计---|||50", "|---总计---|||72");
		assertEquals(byUser, sums(2, null, null, "222", "按人员领用统计", "user", "goodsName", "price", "out111", "sum"));
		// A dept changes only the suffix (201) and the title, not the rows.
		assertEquals(byUser, sums(2, DEPT, null, "201", DEPT + "按人员领用统计", "user", "goodsName", "price", "out111", "sum"));
		// A user narrows the list to that user's issues, with suffix 888.
		assertEquals(Arrays.asList("A4纸|20|2|40", "签字笔|2|5|10", "---合计---|||50"),
				sums(2, DEPT, "goodsClerk9", "888", "goodsClerk9领用统计", "goodsName", "price", "out111", "sum"));
		List<String> amounts = Arrays.asList("admin|22", "goodsClerk9|50", "---合计---|72");
		assertEquals(amounts, sums(3, null, null, "333", "按人员领用金额统计", "user", "sum"));
		assertEquals(amounts, sums(3, DEPT, null, "301", DEPT + "领用金额统计", "user", "sum"));
		// stock-in only: the initial stock has no bill
		assertEquals(Arrays.asList("A4纸|10|200", "---合计---||200"), sums(9, null, null, "999", "入库统计", "goodsName",
				"in111", "ssum"));
		// refused: no end date, a house not the user's, a user with no house
		assertEquals(0, code(call(G, "sumGoodsBill", map("house", "十三号库", "date1", TODAY, "sumType", 8))));
		assertEquals(0, code(call(G, "sumGoodsBill", map("house", "无此库", "date1", TODAY, "date2", TODAY, "sumType", 8))));
		signIn("goodsClerk9");
		// A user with no house gets 0 even without a house filter.
		assertEquals(0, code(call(G, "sumGoodsBill", map("date1", TODAY, "date2", TODAY, "sumType", 8))));
	}

	// ---- helpers of this class ----

	private static Map<String, Object> map(Object... pairs) {
		// Takes key, value pairs in turn; keys must be Strings, and an odd count fails on the
		// missing last value.
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < pairs.length; i += 2) {
			map.put((String) pairs[i], pairs[i + 1]);
		}
		return map;
	}

	/**
	 * Reads the code field of a map-shaped answer.
	 */
	private static Object code(Object result) {
		return ((Map) result).get("code");
	}

	/** Each row's fields joined by "|" (null as ""). */
	private static List<String> fields(List<Map<String, Object>> rows, String... keys) {
		List<String> lines = new ArrayList<String>();
		for (Map<String, Object> row : rows) {
			StringBuilder line = new StringBuilder();
			for (int i = 0; i < keys.length; i++) {
				// Null values join as "", which keeps empty columns in the expected strings.
				line.append(i > 0 ? "|" : "").append(row.get(keys[i]) == null ? "" : row.get(keys[i]));
			}
			lines.add(line.toString());
		}
		return lines;
	}

	/** One answer's fields joined by "|". */
	private static String line(Object result, String... keys) {
		// Wraps a single answer map so it goes through fields.
		return fields(Arrays.asList((Map<String, Object>) result), keys).get(0);
	}

	/** The deptuser id of a user (what the organisation selection sends). */
	private String duid(String userid) {
		// The user id is parsed as a Long; queryForObject fails unless exactly one deptuser row
		// matches.
		return db().queryForObject("select id from deptuser where user=?", String.class, Long.valueOf(userid));
	}

	/** Signs in as a user made by newUser, in a new session. */
	private MockHttpSession signIn(String shortname) throws Exception {
		// A fresh session so the new login does not replace a saved one; relies on the password
		// "pw".
		newSession();
		assertTrue(login(shortname, "pw"));
		return session;
	}

	private static Map<String, Object> house(int number, String name, String descr, String managers, String monitors) {
		// managers and monitors are joined deptuser ids as the house form sends them.
		return map("number", number, "name", name, "descr", descr, "managerids", managers, "monitorids", monitors);
	}

	/** As admin: a house managed by admin, with sort 01 纸品; answers its id. */
	private String house(int number, String name) throws Exception {
		// Only the sort call is checked here; a refused house would show up there.
		Map<String, Object> r = call(G, "newGoodsHouse", house(number, name, "", duid(ADMIN), ""), token());
		assertEquals(100, code(call(G, "addSort", r.get("id"), 1, "纸品", token())));
		return (String) r.get("id");
	}

	private Map<String, Object> goodsValues(String house, int number, String name, Object price, String mode, int initnum) {
		// Every goods built here sits in sort 纸品, unit 包, warning limit 5.
		return map("house", house, "sort", "纸品", "number", number, "name", name, "spec", "", "unit", "包",
				"price", price, "mode", mode, "limit000", 5, "initnum", initnum, "descr", "");
	}

	private void goods(String house, int number, String name, Object price, String mode, int initnum) throws Exception {
		assertEquals(100, code(call(G, "newGoods", goodsValues(house, number, name, price, mode, initnum), token())));
	}

	/** Sort 02 笔类 with its goods 01 签字笔 (1.5 a piece, 50 in stock). */
	private void pens(String houseId, String house) throws Exception {
		call(G, "addSort", houseId, 2, "笔类", token());
		// Starts from goodsValues and overrides the sort; these calls are not asserted.
		Map<String, Object> pen = goodsValues(house, 1, "签字笔", 1.5, "0", 50);
		pen.put("sort", "笔类");
		call(G, "newGoods", pen, token());
	}

	private void entry(String house, Map... items) throws Exception {
		// Buyer and descr are empty; the whole entry must answer 100.
		assertEquals(100, code(call(G, "newGoodsEntry", house, "", "", Arrays.asList(items), token())));
	}

	/** Applies to the warehouse for n of a goods item; answers the apply id. */
	private String apply(String house, String fullNumber, int n) throws Exception {
		// Sends one line straight to the warehouse manager with the descr 领用.
		assertEquals(100, code(call(G, "toManagerGoodsApply", house, "领用",
				Arrays.asList(map("fullNumber", fullNumber, "out000", n)), token())));
		// Assumes the newest apply comes first in the list sorted by ap.id.
		return (String) records(store(G, "goodsMyList", "ap.id")).get(0).get("id");
	}

	private List<Map<String, Object>> applies(Map findParam) throws Exception {
		return records(store(G, "goodsApplyList", "ap.id", "findParam", findParam));
	}

	private List<Map<String, Object>> goodsList(Map findParam) throws Exception {
		return records(store(G, "goodsList", "fullNumber", "findParam", findParam));
	}

	private List<Map<String, Object>> bills(Map findParam) throws Exception {
		return records(store(G, "goodsBillList", "bi.id", "findParam", findParam));
	}

	private Map<String, Object> goodsRow(String house, String fullNumber) throws Exception {
		// Scans the house's goods list; answers null when the number is absent, which tests use to
		// check deletion.
		for (Map<String, Object> row : goodsList(map("house", house))) {
			if (row.get("fullNumber").equals(fullNumber)) {
				return row;
			}
		}
		return null;
	}

	private String houseRow(String id) throws Exception {
		// Scans every house; null once the house is deleted.
		for (Map<String, Object> row : records(store(G, "goodsHouseList", "number"))) {
			if (row.get("id").equals(id)) {
				return line(row, "number", "name", "managerids", "monitorids", "descr");
			}
		}
		return null;
	}

	/** sumGoodsBill over today in 十三号库: checks suffix and title; answers the rows' fields. */
	private List<String> sums(int sumType, String dept, String user, String suffix, String label, String... keys)
			throws Exception {
		// dept and user may be null, so the map then holds null values.
		Map<String, Object> r = call(G, "sumGoodsBill", map("house", "十三号库", "date1", TODAY, "date2", TODAY,
				"dept", dept, "user", user, "sumType", sumType));
		// Checks suffix and title together as "suffix|title".
		assertEquals(suffix + "|" + TODAY + "至" + TODAY + "|" + label, line(r, "suffix", "title"));
		return fields((List) r.get("list"), keys);
	}

	/** GETs an export, checks its file name, answers its sheet. */
	private Sheet download(String path, String fileName) throws Exception {
		// A plain GET in the current session; the export reads its filter from that session.
		MockHttpServletResponse response = mvc.perform(get(path).session(session)).andReturn().getResponse();
		// The header is read back as ISO-8859-1 characters, so its bytes are decoded again as
		// UTF-8 to compare the Chinese file name.
		assertEquals("attachment;filename=" + fileName, new String(response.getHeader("Content-Disposition")
				.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
		// Parses the response body as an xlsx workbook and takes its first sheet.
		return new XSSFWorkbook(new ByteArrayInputStream(response.getContentAsByteArray())).getSheetAt(0);
	}

	private static List<Object> cells(Row row) {
		List<Object> cells = new ArrayList<Object>();
		for (Cell cell : row) {
			// Numeric cells become Doubles, the others their string value.
			cells.add(cell.getCellType() == CellType.NUMERIC ? (Object) cell.getNumericCellValue() : cell.getStringCellValue());
		}
		return cells;
	}
}
