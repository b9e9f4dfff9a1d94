package com.ralnozo.oa;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.sql.DataSource;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMultipartHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.WebApplicationContext;

/**
 * Drives the program as the ExtJS client does: Ext Direct requests (rpc, store reads and form
 * posts) go to the real DispatcherServlet of the program's own context (the XML that web.xml
 * names), with one HTTP session per test, signed in through Login.userLogin.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("001_com/src/main/webapp")
@ContextConfiguration("classpath:applicationContext.xml")
public abstract class DirectTest {

	protected static final ObjectMapper JSON = new ObjectMapper();

	@Autowired
	protected WebApplicationContext wac;

	protected MockMvc mvc;

	protected MockHttpSession session;

	private int tid;

	private static JdbcTemplate lastDb;

	@Before
	public void startClient() {
		ServletContext servletContext = wac.getServletContext();
		// what web.xml's ContextLoaderListener does: DirConfig finds the context through ContextLoader
		if (ContextLoader.getCurrentWebApplicationContext() != wac) {
			servletContext.removeAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE);
			new ContextLoader(wac).initWebApplicationContext(servletContext);
		}
		mvc = MockMvcBuilders.webAppContextSetup(wac).build();
		session = new MockHttpSession(servletContext);
		lastDb = db();
	}

	/**
	 * The licence allows 50 active users in all; the suite shares one database, so each test class
	 * marks the users it made as deleted when it ends.
	 */
	@AfterClass
	public static void retireUsers() {
		lastDb.update("update `user` set usable='0' where id<>1000001000001000001 and usable<>'0'");
	}

	/** Starts another client: a new HTTP session, not signed in. */
	protected MockHttpSession newSession() {
		session = new MockHttpSession(wac.getServletContext());
		return session;
	}

	/** SQL on the program's database, for test setup behind the licence check only. */
	protected JdbcTemplate db() {
		return new JdbcTemplate(wac.getBean(DataSource.class));
	}

	/**
	 * As a signed-in admin, adds a user (password "pw") to the system administrators' post through
	 * OrganizController.newOrganizItem; answers the new user's id.
	 */
	protected String newUser(String shortname) throws Exception {
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("sequence", 2);
		values.put("name", shortname);
		values.put("shortname", shortname);
		values.put("password", "pw");
		values.put("isallowmail", true);
		values.put("positionids", "1000001000002000000");
		values.put("roleids", "");
		Map<String, Object> result = call("organizController", "newOrganizItem", -1, values, token());
		assertEquals(100, result.get("code"));
		return (String) ((List<Map<String, Object>>) result.get("newItems")).get(0).get("userid");
	}

	/** Signs in as admin (on an empty database this sets the system up). */
	protected void login() throws Exception {
		assertEquals(true, login("admin", "123456"));
	}

	/** Login.userLogin; answers its success flag. */
	protected boolean login(String username, String password) throws Exception {
		Map<String, String> fields = new HashMap<String, String>();
		fields.put("username", username);
		fields.put("password", password);
		return (Boolean) form("login", "userLogin", fields).get("success");
	}

	/** An Ext Direct rpc call; answers the whole response (type, result or message). */
	protected Map<String, Object> rpc(String action, String method, Object... data) throws Exception {
		Map<String, Object> request = new HashMap<String, Object>();
		request.put("action", action);
		request.put("method", method);
		request.put("data", data.length == 0 ? null : Arrays.asList(data));
		request.put("type", "rpc");
		request.put("tid", ++tid);
		String answer = mvc.perform(post("/router").session(session).contentType(MediaType.APPLICATION_JSON)
				.content(JSON.writeValueAsString(request))).andReturn().getResponse().getContentAsString();
		// some answers come as a batch of one
		return answer.startsWith("[") ? (Map<String, Object>) JSON.readValue(answer, List.class).get(0)
				: JSON.readValue(answer, Map.class);
	}

	/** An Ext Direct rpc call that must succeed; answers its result. */
	protected <T> T call(String action, String method, Object... data) throws Exception {
		Map<String, Object> response = rpc(action, method, data);
		assertEquals(String.valueOf(response.get("message")), "rpc", response.get("type"));
		return (T) response.get("result");
	}

	/** A store read as the client's stores send it: paged and sorted, with extra parameters. */
	protected Map<String, Object> store(String action, String method, String sortProperty, Object... params)
			throws Exception {
		Map<String, Object> request = new HashMap<String, Object>();
		request.put("page", 1);
		request.put("start", 0);
		request.put("limit", 50);
		Map<String, Object> sort = new HashMap<String, Object>();
		sort.put("property", sortProperty);
		sort.put("direction", "DESC");
		request.put("sort", Arrays.asList(sort));
		for (int i = 0; i < params.length; i += 2) {
			request.put((String) params[i], params[i + 1]);
		}
		return call(action, method, request);
	}

	/** The records of a store read. */
	protected List<Map<String, Object>> records(Map<String, Object> storeResult) {
		return (List<Map<String, Object>>) storeResult.get("records");
	}

	/** An Ext Direct form post (with uploads when files are given); answers its result. */
	protected Map<String, Object> form(String action, String method, Map<String, String> fields,
			MockMultipartFile... files) throws Exception {
		MockHttpServletRequestBuilder request;
		if (files.length == 0) {
			request = post("/router");
		} else {
			MockMultipartHttpServletRequestBuilder upload = multipart("/router");
			for (MockMultipartFile file : files) {
				upload.file(file);
			}
			request = upload;
		}
		request.session(session).param("extAction", action).param("extMethod", method).param("extType", "rpc")
				.param("extTID", String.valueOf(++tid)).param("extUpload", String.valueOf(files.length > 0));
		for (Map.Entry<String, String> field : fields.entrySet()) {
			request.param(field.getKey(), field.getValue());
		}
		String answer = mvc.perform(request).andReturn().getResponse().getContentAsString();
		if (answer.contains("<textarea>")) {
			answer = answer.substring(answer.indexOf("<textarea>") + 10, answer.indexOf("</textarea>"))
					.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
		}
		Map<String, Object> response = JSON.readValue(answer, Map.class);
		assertEquals(String.valueOf(response.get("message")), "rpc", response.get("type"));
		return (Map<String, Object>) response.get("result");
	}

	/** A fresh token, as the client gets with each answer. */
	protected String token() throws Exception {
		Map<String, Object> result = call("baseController", "getToken");
		return (String) result.get("token");
	}

	/** Fields of a form post, as name/value pairs. */
	protected static Map<String, String> fields(String... pairs) {
		Map<String, String> fields = new HashMap<String, String>();
		for (int i = 0; i < pairs.length; i += 2) {
			fields.put(pairs[i], pairs[i + 1]);
		}
		return fields;
	}
}
