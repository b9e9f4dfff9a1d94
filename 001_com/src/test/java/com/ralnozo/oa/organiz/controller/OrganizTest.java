/*
 * Exercises organizController through call, passing an integer type with each node id: -1 for a
 * user placed under a post, 0 for a post, 1 for a dept and 2 for a role. Each test signs in
 * through signIn and builds what it needs with the dept, post and user builders, in that order,
 * because a post needs its dept opened for its parent text and a user needs a post. The tests then
 * check response codes and the newItems, modifyItems, deleteIds and id fields the answers carry.
 * Names come from a static counter, so the duplicate-shortname checks only fire where a test
 * reuses a name on purpose.
 */
package com.ralnozo.oa.organiz.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnozo.oa.DirectTest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * The organisation jobs: view, create, edit, stop/start and delete depts, posts, roles and users,
 * the dept managers' list and the organisation tree of the main page.
 */
public class OrganizTest extends DirectTest {

	/**
	 * Id of the top node; dept() hangs every new dept under it, and later tests open it and try to
	 * add under it.
	 */
	private static final String ROOT = "1000001000000000000";

	/**
	 * Counter behind name(); it is static because JUnit 4 builds a new instance for each test
	 * method and names must stay distinct across them.
	 */
	private static int names;

	/**
	 * Text the root carries: a dept under the root reports it as parenttext, and a user's
	 * positiontext starts with it, joined to the dept and post names by backslashes.
	 */
	private final String unit = "\u5355\u4f4d";

	/**
	 * Every test starts under the default login(); tests that switch user call login again later.
	 */
	@Before
	public void signIn() throws Exception {
		login();
	}

	@Test
	public void newItemsTakeTheirIdsFromIdServiceAndTheNewUserSignsIn() throws Exception {
		// Expected id of a new dept: the current max rounded down to a multiple of 1000000, plus
		// 1000000; for example a max of 5001234 gives 5000000 + 1000000 = 6000000.
		Long max = db().queryForObject("select max(id) from dept", Long.class);
		String dept = dept();
		assertEquals(String.valueOf(max / 1000000 * 1000000 + 1000000), dept);
		String post = post(dept);
		// Posts and roles take ids from the same step of 1000000, so each new one sits 1000000
		// above the one made just before it.
		assertEquals(Long.parseLong(dept) + 1000000, Long.parseLong(post));
		// User ids step by one, unlike the organisation ids above.
		Long maxUser = db().queryForObject("select max(id) from user", Long.class);
		String name = name();
		// Making a user answers with the id of its node under the post and, in newItems, a
		// separate userid.
		Map<String, Object> made = make(-1, user(name, post));
		Map<String, Object> node = ((List<Map<String, Object>>) made.get("newItems")).get(0);
		assertEquals(String.valueOf(maxUser + 1), node.get("userid"));
		assertEquals(made.get("id"), node.get("id"));
		assertEquals(post, node.get("parentid"));
		String role = id(make(2, values("sequence", 1, "name", name(), "desc", "", "userids", made.get("id"))));
		assertEquals(Long.parseLong(post) + 1000000, Long.parseLong(role));
		assertEquals(name, open(role, 2).get("usertext"));
		// the same shortname again is a duplicate; a dept can't go under a dept that holds posts
		assertEquals(50, make(-1, user(name, post)).get("code"));
		assertEquals(0, make(1, dept(dept)).get("code"));
		// A new session then signs in as the created user with the password pw that user() set.
		newSession();
		assertTrue(login(name, "pw"));
		assertFalse(login(name, "wrong"));
	}

	@Test
	public void openOrganizNodeShowsEachKindOfNode() throws Exception {
		String dept = dept();
		String post = post(dept);
		String duid = id(make(-1, user(name(), post)));
		Map<String, Object> data = open(dept, 1);
		assertEquals(ROOT, data.get("parentid"));
		assertEquals(unit, data.get("parenttext"));
		// deptManager stays empty until updateOrganizItem sets deptManagerid.
		assertEquals("", data.get("deptManager"));
		assertEquals(dept, open(post, 0).get("parentid"));
		data = open(duid, -1);
		// positionids holds the post's id, and positiontext joins the root text, the dept name and
		// the post name with backslashes.
		assertEquals(post, data.get("positionids"));
		assertEquals(unit + "\\" + open(dept, 1).get("name") + "\\" + open(post, 0).get("name"),
				data.get("positiontext"));
		// Opened by the default login, the node reports isAdmin true and isSelf false, and no
		// roles.
		assertEquals(true, data.get("isAdmin"));
		assertEquals(false, data.get("isSelf"));
		assertEquals("", data.get("roleids"));
		// The root itself also opens as a dept, with code 100.
		assertEquals(100, go("openOrganizNode", ROOT, 1).get("code"));
	}

	@Test
	public void updateOrganizItemChangesADeptAUsersPostsAndARolesMembers() throws Exception {
		String dept = dept();
		String post1 = post(dept);
		String post2 = post(dept);
		String user = name();
		String duid = id(make(-1, user(user, post1)));
		// sequence goes in as an int, and deptManagerid takes the user's node id; opening the dept
		// then shows that user's shortname as deptManager.
		Map<String, Object> result = update(dept, 1, values("phone", "123", "deptManagerid", duid, "sequence", 7));
		assertEquals(dept, ((List<Map<String, Object>>) result.get("modifyItems")).get(0).get("id"));
		Map<String, Object> data = open(dept, 1);
		assertEquals("123", data.get("phone"));
		assertEquals(user, data.get("deptManager"));

		// Moving a user to another post deletes the old node and makes a new one under post2, so
		// the user's node id changes and later steps use moved's id.
		result = update(duid, -1, values("positionids", post2));
		assertEquals(duid, result.get("deleteIds"));
		Map<String, Object> moved = ((List<Map<String, Object>>) result.get("newItems")).get(0);
		assertEquals(post2, moved.get("parentid"));
		assertEquals(moved.get("id"), result.get("id"));
		assertTrue(((String) open((String) moved.get("id"), -1).get("positiontext")).endsWith(
				(String) open(post1, 0).get("name")));

		String role = id(make(2, values("sequence", 1, "name", name(), "desc", "", "userids", "")));
		// Role members are given as node ids; the answer's newItems entry is the membership, whose
		// id open then returns as userids.
		result = update(role, 2, values("userids", moved.get("id")));
		String member = (String) ((List<Map<String, Object>>) result.get("newItems")).get(0).get("id");
		assertEquals(user, open(role, 2).get("usertext"));
		// the members as opened are saved back unchanged
		assertEquals(100, update(role, 2, values("userids", open(role, 2).get("userids"))).get("code"));
		assertEquals(member, open(role, 2).get("userids"));
		// Clearing userids answers with the membership id in deleteIds, and the role's usertext
		// becomes empty.
		assertEquals(member, update(role, 2, values("userids", "")).get("deleteIds"));
		assertEquals("", open(role, 2).get("usertext"));
	}

	@Test
	public void aStoppedUserCannotSignInUntilStartedAgain() throws Exception {
		String name = name();
		String duid = id(make(-1, user(name, post(dept()))));
		Map<String, Object> result = go("stopUser", duid, token());
		// stopUser answers with the changed node, whose usable is "2"; stopping the same user
		// again gives 0.
		assertEquals("2", ((List<Map<String, Object>>) result.get("modifyItems")).get(0).get("usable"));
		assertEquals(0, go("stopUser", duid, token()).get("code"));
		newSession();
		assertFalse(login(name, "pw"));
		// The session now belongs to nobody signed in, so the default login is needed before
		// startUser.
		login();
		result = go("startUser", duid, token());
		assertEquals("1", ((List<Map<String, Object>>) result.get("modifyItems")).get(0).get("usable"));
		newSession();
		assertTrue(login(name, "pw"));
	}

	@Test
	public void deleteOrganizItemRefusesWhatStillHoldsMembersAndDeletesAStoppedUser() throws Exception {
		String dept = dept();
		String post = post(dept);
		Map<String, Object> made = make(-1, user(name(), post));
		String duid = id(made);
		String userid = (String) ((List<Map<String, Object>>) made.get("newItems")).get(0).get("userid");
		// While the user stands in the post, the dept, the post and the active user all refuse
		// deletion with 0.
		assertEquals(0, delete(dept, 1).get("code"));
		assertEquals(0, delete(post, 0).get("code"));
		assertEquals(0, delete(duid, -1).get("code"));
		// Once the user is stopped its node deletes, the user row stays with usable "0", and the
		// emptied post and then the dept delete too.
		go("stopUser", duid, token());
		assertEquals(duid, delete(duid, -1).get("deleteIds"));
		assertEquals("0", db().queryForObject("select usable from user where id=?", String.class, userid));
		assertEquals(100, delete(post, 0).get("code"));
		assertEquals(dept, delete(dept, 1).get("deleteIds"));
		String role = id(make(2, values("sequence", 1, "name", name(), "desc", "", "userids", "")));
		// The deleted post's id given with the role type gives 0, while the role itself deletes.
		assertEquals(0, delete(post, 2).get("code"));
		assertEquals(role, delete(role, 2).get("deleteIds"));
	}

	@Test
	public void listDeptManagerListsTheManagerOfADept() throws Exception {
		String dept = dept();
		String user = name();
		update(dept, 1, values("deptManagerid", id(make(-1, user(user, post(dept))))));
		List<Map<String, Object>> managers = (List<Map<String, Object>>) go("listDeptManager").get("managers");
		boolean listed = false;
		for (Map<String, Object> manager : managers) {
			// The list holds every dept's manager, so the loop only needs one entry that matches
			// both this dept's name and the manager's shortname.
			listed |= manager.get("dept").equals(open(dept, 1).get("name")) && manager.get("manager").equals(user);
		}
		assertTrue(listed);
	}

	@Test
	public void theMainPagesOrganisationListShowsTheNewNodes() throws Exception {
		String dept = dept();
		String post = post(dept);
		Map<String, Object> made = make(-1, user(name(), post));
		String role = id(make(2, values("sequence", 1, "name", name(), "desc", "", "userids", "")));
		Map<String, Object> org = new HashMap<String, Object>();
		// Index the main page's org list by node id as parentid:type, so each expected place is a
		// single string compare.
		for (Map<String, Object> node : (List<Map<String, Object>>) info().get("org")) {
			org.put((String) node.get("id"), node.get("parentid") + ":" + node.get("type"));
		}
		assertEquals(ROOT + ":1", org.get(dept));
		assertEquals(dept + ":0", org.get(post));
		// Roles appear here with a null parentid and type 0, unlike the type 2 used to make them;
		// a user's node carries -1 under its post.
		assertEquals("null:0", org.get(role));
		assertEquals(post + ":-1", org.get(made.get("id")));
	}

	@Test
	public void otherUsersMayChangeOnlyThemselvesAndManagersOnlyBelowTheirDept() throws Exception {
		String dept = dept();
		String post = post(dept);
		// Node id of the deptuser row for this fixed user id, used as another user's node for the
		// refused changes.
		String admin = db().queryForObject("select id from deptuser where user=1000001000001000001", String.class);
		String name = name();
		String duid = id(make(-1, user(name, post)));
		newSession();
		login(name, "pw");
		// Signed in as an ordinary user: adding under the root, changing, deleting or stopping the
		// other node all give 0, and opening it masks shortname as "******".
		assertEquals(0, make(1, dept(ROOT)).get("code"));
		assertEquals(0, update(admin, -1, values("phone", "1")).get("code"));
		assertEquals(0, delete(admin, -1).get("code"));
		assertEquals(0, go("stopUser", admin, token()).get("code"));
		assertEquals("******", open(admin, -1).get("shortname"));
		// His own node may change, but a shortname that clashes gives 50 and nothing from that
		// call is stored, so phone stays "5".
		assertEquals(100, update(duid, -1, values("phone", "5", "positionids", post)).get("code"));
		assertEquals(50, update(duid, -1, values("phone", "6", "shortname", "admin")).get("code"));
		assertEquals(name, open(duid, -1).get("shortname"));
		assertEquals("5", open(duid, -1).get("phone"));
		// made manager of his dept, he may add below it but not elsewhere, and still opens the root
		login();
		update(dept, 1, values("deptManagerid", duid));
		newSession();
		login(name, "pw");
		assertEquals(100, make(0, values("sequence", 2, "name", name(), "desc", "", "parenttext", "x",
				"parentid", dept)).get("code"));
		assertEquals(0, make(1, dept(ROOT)).get("code"));
		assertEquals(100, update(post, 0, values("desc", "d")).get("code"));
		assertEquals(100, go("openOrganizNode", ROOT, 1).get("code"));
	}

	@Test
	public void theUserLimitOfTheLicenceCheckStaysInForce() throws Exception {
		String post = post(dept());
		List<Object[]> users = new ArrayList<Object[]>();
		// Fifty usable user rows with ids starting 9000001 are inserted so that making one more
		// user is expected to answer 401.
		for (int i = 1; i <= 50; i++) {
			users.add(new Object[] { 9000001000001000000L + i });
		}
		db().batchUpdate("insert into user (id, usable) values (?, '1')", users);
		try {
			assertEquals(401, make(-1, user(name(), post)).get("code"));
		} finally {
			// The finally removes those rows by their id prefix, so later tests can still add
			// users.
			db().update("delete from user where id like '9000001%'");
		}
	}

	/**
	 * Every call here goes to organizController; changes carry the session token as the last
	 * argument.
	 */
	private Map<String, Object> go(String method, Object... data) throws Exception {
		return call("organizController", method, data);
	}

	/**
	 * The main page's data from baseController, whose org list holds the organisation tree.
	 */
	private Map<String, Object> info() throws Exception {
		return call("baseController", "getBaseInfo");
	}

	private Map<String, Object> make(int type, Map<String, Object> values) throws Exception {
		return go("newOrganizItem", type, values, token());
	}

	private Map<String, Object> update(String id, int type, Map<String, Object> values) throws Exception {
		return go("updateOrganizItem", id, type, values, token());
	}

	private Map<String, Object> delete(String id, int type) throws Exception {
		return go("deleteOrganizItem", id, type, token());
	}

	private Map<String, Object> open(String id, int type) throws Exception {
		// openOrganizNode wraps the node's fields under data; the response code is not returned by
		// this helper.
		Map<String, Object> result = go("openOrganizNode", id, type);
		return (Map<String, Object>) result.get("data");
	}

	/**
	 * Asserts 100 before taking the id, so a refused create fails at the line that made it.
	 */
	private static String id(Map<String, Object> result) {
		assertEquals(100, result.get("code"));
		return (String) result.get("id");
	}

	private String dept() throws Exception {
		return id(make(1, dept(ROOT)));
	}

	/**
	 * Dept fields with empty contacts; parenttext is always the root text, whatever parent is
	 * passed.
	 */
	private Map<String, Object> dept(String parent) {
		return values("sequence", 3, "name", name(), "phone", "", "fax", "", "email", "", "desc", "",
				"parenttext", unit, "parentid", parent);
	}

	/**
	 * Opens the dept first to build the post's parenttext from the root text and the dept name.
	 */
	private String post(String dept) throws Exception {
		return id(make(0, values("sequence", 1, "name", name(), "desc", "", "parenttext",
				unit + "\\" + open(dept, 1).get("name"), "parentid", dept)));
	}

	/**
	 * Every user gets password pw, which the sign-in checks use; positionids holds the post id.
	 */
	private Map<String, Object> user(String name, String posts) {
		return values("sequence", 5, "name", name, "shortname", name, "password", "pw", "phone", "", "mobile", "",
				"desc", "", "isallowmail", false, "positionids", posts, "roleids", "");
	}

	private static String name() {
		return "org" + ++names;
	}

	/**
	 * Turns alternating key and value arguments into a map; an odd count throws
	 * ArrayIndexOutOfBoundsException at the last key.
	 */
	private static Map<String, Object> values(Object... pairs) {
		Map<String, Object> values = new HashMap<String, Object>();
		for (int i = 0; i < pairs.length; i += 2) {
			values.put((String) pairs[i], pairs[i + 1]);
		}
		return values;
	}
}
