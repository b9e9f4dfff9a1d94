/*
 * Drives myController through call, with the session token on each change, and checks response
 * codes and stored values. openNotion returns every saved phrase as one string joined by ",,,", in
 * the order saved. The password test makes a user mypw whose password is pw, changes it, then
 * signs in again in a new session to see which password is still accepted.
 */
package com.ralnozo.oa.my.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnozo.oa.DirectTest;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * Personal settings: my common phrases and my password.
 */
public class MyTest extends DirectTest {

	@Test
	public void saveMyNotionAddsAPhraseThatOpenNotionListsLast() throws Exception {
		login();
		// Read the current list first because earlier tests may have saved phrases already; an
		// empty list gets no leading separator.
		String before = (String) go("openNotion").get("items");
		assertEquals(100, go("saveMyNotion", "agreed", token()).get("code"));
		assertEquals(100, go("saveMyNotion", "noted", token()).get("code"));
		assertEquals(before + (before.isEmpty() ? "" : ",,,") + "agreed,,,noted", go("openNotion").get("items"));
	}

	@Test
	public void updateNotionReplacesTheList() throws Exception {
		login();
		go("saveMyNotion", "old", token());
		assertEquals(100, go("updateNotion", "b,,,a", token()).get("code"));
		assertEquals("b,,,a", go("openNotion").get("items"));
	}

	@Test
	public void updatePasswordRefusesAWrongOldOneAndUnequalNewOnes() throws Exception {
		login();
		newUser("mypw");
		newSession();
		login("mypw", "pw");
		// A wrong old password gives 50, two new values that differ give 0, and only the third
		// call, with a right old value and equal new ones, gives 100.
		assertEquals(50, go("updatePassword", passwords("bad", "n1", "n1"), token()).get("code"));
		assertEquals(0, go("updatePassword", passwords("pw", "n1", "n2"), token()).get("code"));
		assertEquals(100, go("updatePassword", passwords("pw", "n1", "n1"), token()).get("code"));
		newSession();
		assertFalse(login("mypw", "pw"));
		assertTrue(login("mypw", "n1"));
	}

	private Map<String, Object> go(String method, Object... data) throws Exception {
		return call("myController", method, data);
	}

	/**
	 * Builds the three fields sent to updatePassword: the old password and the new one twice.
	 */
	private static Map<String, String> passwords(String old, String new1, String new2) {
		Map<String, String> values = new HashMap<String, String>();
		values.put("oldPassword", old);
		values.put("newPassword1", new1);
		values.put("newPassword2", new2);
		return values;
	}
}
