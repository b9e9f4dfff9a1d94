/*
 * Drives the SOAP service's createWork and queryWork over real HTTP, with JSON strings in and out.
 * Each test starts the listening program and builds a CXF proxy on its endpoint. A single flow is
 * built the first time, whose 拟稿 step can go to 审批 or to 备案. The helpers build name/value maps,
 * send them through the proxy and parse the reply. Results are checked against the basework,
 * minutia, message and workin tables. The loop-back test writes a properties file for the program
 * to read, then calls its test controller over RPC with a signed-in cookie. The properties file is
 * removed after each test.
 */
package com.ralnozo.oa.webService.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralnozo.oa.FlowTest;
import com.ralnozo.oa.RunningProgram;
import com.ralnozo.oa.base.config.DirConfig;
import com.ralnozo.oa.webService.port.TaiWebService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The SOAP service TaiWebService as an outside system calls it: a JAX-WS client on the endpoint
 * that the program really listening (RunningProgram) publishes at /taioa8/webservice/taiWebService,
 * and the loop-back test of the UI, through which the running program calls that endpoint itself.
 */
public class WebServiceTest extends FlowTest {

	/**
	 * The flow name every request uses, with the fixture flow made under it.
	 */
	private static final String FLOW = "soap接口流程";

	/** The approver of the flow's second step. */
	private static String boss;

	/**
	 * A fresh proxy per test, since JUnit makes a new instance for each test.
	 */
	private TaiWebService port;

	/** A file of the web application folder that the loop-back reads (run-time data). */
	private final File settings = new File("001_com/src/main/webapp/properties/WebServiceTest.properties");

	/**
	 * Runs before each test: it signs in, makes sure the program listens and builds the proxy, in
	 * that order.
	 */
	@Before
	public void startProgram() throws Exception {
		login();
		RunningProgram.start();
		// boss is static, so the users, form and flow are made only once per class load.
		if (boss == null) {
			// start -> 拟稿 (the caller) -> 审批 (boss) or 备案 (whom the caller names) -> end
			newUser("soapCaller");
			boss = newUser("soapBoss");
			Form form = publishForm("soap接口表单", "textfield:标题", "numberfield:天数", "datefield:日期",
					"attacheditor:附件", "textarea:意见", "htmleditor:正文");
			// Step c gets opistemp set to 1 in its info before the flow is saved.
			Map<String, Object> named = workStep("c", "备案", ADMIN);
			((Map<String, Object>) named.get("info")).put("opistemp", 1);
			usableFlow(flowInfo(FLOW, form, ROOT_DEPT, ADMIN), startStep(), workStep("a", "拟稿", ROOT_DEPT),
					workStep("b", "审批", boss), named, endStep(), direction("start", "a"), direction("a", "b"),
					direction("a", "c"), direction("b", "end"), direction("c", "end"));
		}
		JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
		factory.setServiceClass(TaiWebService.class);
		// The service class and address must be set before create() builds the proxy.
		factory.setAddress(RunningProgram.url("http", "/webservice/taiWebService"));
		port = (TaiWebService) factory.create();
	}

	@After
	public void dropSettings() {
		// Runs even when the file was never written; File.delete then just returns false.
		settings.delete();
	}

	@Test
	public void createWorkMakesASubmittedWorkOfTheFlowWithTheValuesAndFiles() throws Exception {
		// One submitted work with every kind of field and two files.
		Map<String, Object> result = create("出差申请");
		assertEquals(result.toString(), true, result.get("success"));
		assertEquals("成功", result.get("message"));
		Map<String, Object> work = work((String) result.get("workToken"));
		assertEquals("出差申请", work.get("subject"));
		assertEquals("东京", work.get("text01"));
		// The number is compared as a double with no tolerance, whatever numeric type the column
		// gives.
		assertEquals(3.0, ((Number) work.get("number01")).doubleValue(), 0);
		// Only the first ten characters are compared, so the time part of the stored date is
		// ignored.
		assertEquals("2024-05-06", String.valueOf(work.get("date01")).substring(0, 10));
		// handed on to the approver of the next step
		assertEquals("审批", db().queryForObject("select name from step where id=?", String.class, work.get("curStep")));
		assertEquals("soapBoss", work.get("nextoperators"));
		// Submitting hands the work on: exactly one minutia row for the approver.
		assertEquals(1, (int) db().queryForObject("select count(*) from minutia where docid=? and `user`=?",
				Integer.class, work.get("id"), Long.valueOf(boss)));
		// the field's file and the free file are in the work's attachments
		String attach = (String) work.get("longtext01");
		// The attachment field holds "name:real". The file is stored in the common attach dir as
		// the name followed by the real part.
		assertTrue(attach, attach.startsWith("行程.txt:"));
		File dir = DirConfig.getCommonAttachDir("1000001");
		// For example, a value "行程.txt:r1" gives the file "行程.txt" + "r1".
		assertEquals("plan", read(new File(dir, "行程.txt" + attach.split(":")[1])));
		// The free file is listed in the work's xmlfile.
		assertTrue((String) work.get("xmlfile"), ((String) work.get("xmlfile")).contains("发票.txt"));
	}

	@Test
	public void createWorkDraftsForTheOperatorOrHandsToTheNamedStepOrRefusesWithItsMessage() throws Exception {
		// not submitted: a draft for the named operator ("\dept\name" is cut to the name)
		Map<String, Object> draft = soap("createWork", "userName", "soapCaller", "password", "pw", "flowName", FLOW,
				"subject", "拟办件", "operator", "\\部门\\soapBoss", "data", Collections.emptyList());
		assertEquals(draft.toString(), true, draft.get("success"));
		Map<String, Object> work = work((String) draft.get("workToken"));
		assertEquals(Long.valueOf(boss), work.get("creator"));
		assertEquals("拟稿", db().queryForObject("select name from step where id=?", String.class, work.get("curStep")));
		// The operator is told through a message, whose text starts with the caller and the
		// subject.
		assertEquals(1, (int) db().queryForObject("select count(*) from message where touser=? and message like ?",
				Integer.class, Long.valueOf(boss), "【接口】soapCaller发送拟办：拟办件%"));
		// submitted to the step named, whose operators are the names given
		work = work((String) soap("createWork", "userName", "soapCaller", "password", "pw", "flowName", FLOW,
				"isSubmit", true, "stepName", "备案", "subject", "备案件", "operator", "soapCaller", "data",
				Collections.emptyList()).get("workToken"));
		assertEquals("备案", db().queryForObject("select name from step where id=?", String.class, work.get("curStep")));
		assertEquals("soapCaller", work.get("nextoperators"));

		// Each row changes one key of an otherwise valid request and gives the message expected.
		// The last row submits with no stepName.
		Object[][] refused = { { "password", "wrong", "用户名或密码错误" }, { "flowName", "没有的流程", "找不到流程" },
				{ "operator", "nobody", "找不到办理人" }, { "subject", "", "参数错误" }, { "isSubmit", true, "找不到办理环节" } };
		for (Object[] change : refused) {
			Map<String, Object> request = request("userName", "soapCaller", "password", "pw", "flowName", FLOW,
					"subject", "被拒", "operator", "soapBoss", "data", Collections.emptyList());
			// Only this one key differs from the valid request, so each message is traced to that
			// change.
			request.put((String) change[0], change[1]);
			// The proxy is called directly because the request is built and then altered.
			Map<String, Object> result = JSON.readValue(port.createWork(JSON.writeValueAsString(request)), Map.class);
			assertEquals((String) change[2], false, result.get("success"));
			assertEquals(change[2], result.get("message"));
		}
		// a refused request leaves no work behind
		assertEquals(0, (int) db().queryForObject("select count(*) from basework where subject='被拒'", Integer.class));
		// With no pairs, soap sends "{not json", which the service rejects with its parse message.
		assertEquals("json参数解析错误", soap("createWork").get("message"));
	}

	@Test
	public void queryWorkAnswersTheStateTheFieldsAndTheFiles() throws Exception {
		String token = (String) create("查询件").get("workToken");
		// The first separator is a full-width comma and the others are ASCII commas. All five
		// fields come back, so both separators split the list.
		Map<String, Object> result = query(token, 1, "标题，天数,日期,附件,正文", true);
		assertEquals(result.toString(), true, result.get("success"));
		assertEquals(false, result.get("isEnd"));
		assertEquals("审批", result.get("currentStep"));
		assertEquals("soapBoss", result.get("currentOperator"));
		Map<String, Object> data = new HashMap<String, Object>();
		for (Map<String, Object> item : (List<Map<String, Object>>) result.get("data")) {
			// File fields answer a "files" list, and the other fields answer a "value".
			data.put((String) item.get("name"), item.containsKey("files") ? item.get("files") : item.get("value"));
		}
		assertEquals("东京", data.get("标题"));
		// The number was sent as the int 3 and comes back as 3.0.
		assertEquals(3.0, data.get("天数"));
		assertEquals("2024-05-06T00:00:00", data.get("日期"));
		// The field's file comes back with an empty contentType, while the free file keeps
		// text/plain.
		assertEquals(Arrays.asList(file("行程.txt", "cGxhbg==", "")), data.get("附件"));
		// the image sent inline was kept as a file and comes back inline
		assertEquals("<p><img src=\"data:image/png;base64," + PNG + "\"></p>", data.get("正文"));
		assertEquals(Arrays.asList(file("发票.txt", "cmVjZWlwdA==", "text/plain")), result.get("files"));

		// mode 0: the state alone until the work is archived, then the data too, and WorkIn ends
		result = query(token, 0, "标题", true);
		// In mode 0 an open work answers its state only.
		assertFalse(result.containsKey("data") || result.containsKey("files"));
		// Archives the work directly in the table, through the token's workin row.
		db().update("update basework set arched=1 where id=(select workid from workin where id=?)", token);
		result = query(token, 0, "标题", false);
		assertEquals(true, result.get("isEnd"));
		// Once archived, mode 0 adds the requested fields as name/value pairs. With isReturnFiles
		// false no files come back, and no current step either.
		assertEquals("[{name=标题, value=东京}]", result.get("data").toString());
		assertFalse(result.containsKey("currentStep") || result.containsKey("files"));
		// The query marks the workin row as ended.
		assertEquals(true, db().queryForObject("select isEnd from workin where id=?", Boolean.class, token));

		assertEquals("用户名或密码错误", soap("queryWork", "userName", "soapCaller", "password", "wrong",
				"workToken", token).get("message"));
		assertEquals("找不到要查询的工作", soap("queryWork", "userName", "soapCaller", "password", "pw",
				"workToken", "none").get("message"));
	}

	@Test
	public void loopBackTestCreatesTheWorkThroughTheProgramsOwnEndpointAndStoresTheQueryReply() throws Exception {
		// A work made through SOAP serves as the local source of the loop-back.
		Map<String, Object> local = work((String) create("回环源件").get("workToken"));
		Properties p = new Properties();
		// The url in the properties leaves out the /taioa8 part that RunningProgram.url carries.
		p.setProperty("url", RunningProgram.url("http", "").replace("/taioa8", ""));
		p.setProperty("userName", "soapCaller");
		p.setProperty("password", "pw");
		p.setProperty("stepName", "审批");
		p.setProperty("returnMode", "1");
		// Creates the properties folder if it is missing, then writes the settings that the
		// loop-back reads at run time.
		settings.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(settings)) {
			p.store(out, null);
		}
		// The cookie of an HTTP sign-in authenticates the RPC calls that follow.
		String admin = RunningProgram.signIn("admin", "123456");
		String workid = String.valueOf(local.get("id"));

		// Every call to the test controller passes the program's own token, fetched with the same
		// cookie.
		Map<String, Object> created = (Map<String, Object>) RunningProgram.rpc(admin, "webServiceTestController",
				"testCreateWork", workid, programToken(admin)).get("result");
		assertEquals(created.toString(), true, created.get("success"));
		String workToken = (String) created.get("workToken");
		assertNotNull(created.get("token"));
		// The remote workToken is kept in the local work's department column, which the later
		// query relies on.
		assertEquals(workToken, db().queryForObject("select department from basework where id=?", String.class,
				local.get("id")));
		Map<String, Object> remote = work(workToken);
		// The remote subject is the local one with a "WebServiceTest:" prefix.
		assertEquals("WebServiceTest:回环源件", remote.get("subject"));
		assertEquals("东京", remote.get("text01"));
		assertEquals("soapBoss", remote.get("nextoperators"));
		assertTrue((String) remote.get("xmlfile"), ((String) remote.get("xmlfile")).contains("发票.txt"));

		// the other side writes its opinion; the query brings it into the local work
		db().update("update basework set longtext02='同意' where id=?", remote.get("id"));
		Map<String, Object> queried = (Map<String, Object>) RunningProgram.rpc(admin, "webServiceTestController",
				"testQueryWork", workid, programToken(admin)).get("result");
		assertEquals(queried.toString(), true, queried.get("success"));
		assertEquals("审批", queried.get("currentStep"));
		// The reply comes back without data, yet the local work has the opinion, so the query
		// wrote the value into it.
		assertFalse(queried.containsKey("data"));
		assertEquals("同意", db().queryForObject("select longtext02 from basework where id=?", String.class,
				local.get("id")));
	}

	/** A small PNG, as an editor embeds it. */
	private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";

	/** createWork of the test flow by soapCaller, submitted to 审批, with each kind of field and two files. */
	private Map<String, Object> create(String subject) throws Exception {
		// The item "没有的项" names no form field. The request still succeeds, so unknown names are
		// skipped.
		return soap("createWork", "userName", "soapCaller", "password", "pw", "flowName", FLOW, "isSubmit", true,
				"stepName", "审批", "subject", subject, "importance", "重要", "urgency", "急", "data", Arrays.asList(
						request("name", "标题", "value", "东京"), request("name", "天数", "value", 3),
						request("name", "日期", "value", "2024-05-06T00:00:00"),
						request("name", "附件", "files", Arrays.asList(file("行程.txt", "cGxhbg==", "text/plain"))),
						request("name", "正文", "value", "<p><img src=\"data:image/png;base64," + PNG + "\"></p>"),
						request("name", "没有的项", "value", "x")),
				"files", Arrays.asList(file("发票.txt", "cmVjZWlwdA==", "text/plain")));
	}

	private Map<String, Object> query(String token, int mode, String returnData, boolean files) throws Exception {
		// Always authenticates as soapCaller. mode and files feed returnMode and isReturnFiles.
		return soap("queryWork", "userName", "soapCaller", "password", "pw", "workToken", token, "returnMode", mode,
				"returnData", returnData, "isReturnFiles", files);
	}

	/** A SOAP operation with a JSON request of name/value pairs; answers the JSON reply. */
	private Map<String, Object> soap(String operation, Object... pairs) throws Exception {
		// An empty pairs array sends malformed JSON on purpose, to reach the parse error.
		String json = pairs.length == 0 ? "{not json" : JSON.writeValueAsString(request(pairs));
		// Any operation name other than createWork goes to queryWork.
		String reply = operation.equals("createWork") ? port.createWork(json) : port.queryWork(json);
		return JSON.readValue(reply, Map.class);
	}

	private static Map<String, Object> request(Object... pairs) {
		Map<String, Object> map = new HashMap<String, Object>();
		// Pairs alternate key and value. An odd count ends in ArrayIndexOutOfBoundsException.
		for (int i = 0; i < pairs.length; i += 2) {
			map.put((String) pairs[i], pairs[i + 1]);
		}
		return map;
	}

	private static Map<String, Object> file(String name, String base64, String contentType) {
		// The file shape the service reads: a name, base64 content and a content type.
		return request("fileName", name, "content", base64, "contentType", contentType);
	}

	/** The work row a workToken names. */
	private Map<String, Object> work(String workToken) {
		// Goes from the token through workin to the work row. Spring's queryForMap throws when no
		// row matches.
		return db().queryForMap("select * from basework where id=(select workid from workin where id=?)", workToken);
	}

	private static String read(File file) throws Exception {
		// The stored attachment is read back as UTF-8 text.
		return new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
	}

	private static String programToken(String cookie) throws Exception {
		// The token comes from baseController.getToken under the same cookie and is passed to each
		// test-controller call.
		return (String) ((Map<String, Object>) RunningProgram.rpc(cookie, "baseController", "getToken").get("result"))
				.get("token");
	}
}
