/*
 * Drives sign-in, sign-out, the login poll, the start page and getBaseInfo through DirectTest's
 * shared session and its login, call and rpc helpers. The poll helper reads the login state from
 * the "data" member of the poll answer. A refused login clears the session's user, and the licence
 * check in getBaseInfo ends the login, so later polls answer "notLogin".
 */
package com.ralnozo.oa.base.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.ralnozo.oa.DirectTest;
import com.ralnozo.oa.organiz.model.User;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Sign in and out, the login poll, the start page and the main page's data.
 */
public class LoginTest extends DirectTest {

	@Test
	public void adminSignsInAndTheSystemIsSetUpOnce() throws Exception {
		login();
		// login leaves the signed-in User in the mock session.
		User user = (User) session.getAttribute("user");
		assertEquals(Long.valueOf(1000001000001000001L), user.getId());
		assertEquals("1000001", session.getAttribute("accountId"));
		// Signing in again as admin keeps the same user id, while a wrong password answers false
		// and removes the session's user.
		assertTrue(login("admin", "123456"));
		assertEquals(user.getId(), ((User) session.getAttribute("user")).getId());
		assertFalse(login("admin", "wrong"));
		assertEquals(null, session.getAttribute("user"));
	}

	@Test
	public void signOutEndsTheLoginThatThePollReported() throws Exception {
		login();
		// The poll reports "hasLogin" while the session holds a login, and "notLogin" once
		// userLogout has ended it.
		assertEquals("hasLogin", poll());
		call("login", "userLogout");
		assertEquals("notLogin", poll());
	}

	@Test
	public void startPageRenders() throws Exception {
		MockHttpServletResponse response = mvc.perform(get("/index").session(session)).andReturn().getResponse();
		assertEquals(200, response.getStatus());
		assertEquals("/WEB-INF/views/index.jsp", response.getForwardedUrl());
		// The forwarded JSP must exist under the webapp's real path, not only be named.
		assertTrue(new File(wac.getServletContext().getRealPath(response.getForwardedUrl())).exists());
	}

	@Test
	public void mainPageDataEndsWithTheLicenceCheckInForce() throws Exception {
		login();
		Map<String, Object> info = call("baseController", "getBaseInfo");
		assertEquals("admin", info.get("userName"));
		assertTrue(((String) info.get("userRoleids")).contains("1000001000002000000"));
		Map<String, Object> userInfo = (Map<String, Object>) info.get("userInfo");
		assertEquals(true, userInfo.get("isAdmin"));
		assertEquals("单位\\系统管理", userInfo.get("dept"));
		assertTrue(((List) info.get("org")).size() >= 4);
		assertNotNull(info.get("curMessages"));
		assertNotNull(info.get("curBulletins"));
		assertEquals(0, info.get("unreadMailCount"));
		assertEquals(false, info.get("hasSystemLogo"));
		assertNotNull(info.get("token"));
		// the trial licence ended on 2023-5-1: the check answers 402 and ends the login
		assertEquals(402, info.get("code"));
		assertEquals("notLogin", poll());
	}

	@Test
	public void getTokenAnswersANewToken() throws Exception {
		login();
		Map<String, Object> first = call("baseController", "getToken");
		assertEquals(100, first.get("code"));
		// getToken answers a token different from the one token() held before the call.
		assertFalse(first.get("token").equals(token()));
	}

	@Test
	public void controllerCallsWithoutSignInAreRefused() throws Exception {
		// No login was made, so the call goes through rpc without a user and comes back as an
		// exception whose message starts with B001.
		Map<String, Object> response = rpc("baseController", "getToken");
		assertEquals("exception", response.get("type"));
		assertTrue(String.valueOf(response.get("message")).startsWith("B001"));
	}

	private String poll() throws Exception {
		// The poll answer is JSON, and its "data" member holds the login state.
		String answer = mvc.perform(get("/poll/poll/isLogin/isLogin").session(session)).andReturn().getResponse()
				.getContentAsString();
		return (String) JSON.readValue(answer, Map.class).get("data");
	}
}
