/*
 * Drives the bulletin controller as signed-in users, mostly through DirectTest's call, rpc, store
 * and form helpers, and through MockMvc requests for the file routes. Every test first signs in as
 * the admin, because only the admin may choose who publishes, and most then set the publishers to
 * POST before publishing. Other users come from newUser and sign in through signInAs in a fresh
 * session. A test that returns to the admin puts back the session object it kept instead of
 * signing in again. The checks cover the controller's answers and also the files and rows left in
 * the upload folders and the database.
 */
package com.ralnozo.oa.bulletin.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;

import com.ralnozo.oa.DirectTest;
import com.ralnozo.oa.base.service.IdService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Bulletins: who may publish, publishing with an attachment and an editor image, reading, the
 * lists, the home page's bulletins, and removing attachments and bulletins.
 */
public class BulletinTest extends DirectTest {

	/**
	 * The admin's user id. A bulletin addressed to it as publicdepid reaches the admin but not the
	 * users made by newUser.
	 */
	private static final String ADMIN = "1000001000001000001";

	/** The system administrators' post: the admin and the users of newUser hold it. */
	private static final String POST = "1000001000002000000";

	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. The long literal keeps multiples
	 * such as 7 * DAY in long arithmetic before they are subtracted from the clock.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	@Test
	public void twoBulletinIdsTakenBeforeEitherIsSavedDiffer() throws Exception {
		login();
		// IdService is used here outside any MockMvc request, so a request carrying the logged-in
		// session is bound to the thread for the two calls. The finally removes it, so later tests
		// on this thread see no leftover request attributes.
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setSession(session);
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
		try {
			IdService ids = wac.getBean(IdService.class);
			// Both ids are taken with no bulletin saved in between, so the service itself must
			// keep them apart.
			assertNotEquals(ids.getBulletinid(), ids.getBulletinid());
		} finally {
			RequestContextHolder.resetRequestAttributes();
		}
	}

	@Test
	public void onlyTheAdminChoosesWhoMayPublish() throws Exception {
		login();
		// Setting the publishers to POST answers code 100, and getPubmens reads the same value
		// back.
		Map<String, Object> saved = bc("savePubmens", POST, token());
		assertEquals(100, saved.get("code"));
		assertEquals(POST, bc("getPubmens").get("pubmens"));
		// A token other than the session's current one is refused with a message starting B010.
		assertTrue(String.valueOf(rpc("bulletinController", "savePubmens", ADMIN, "stale").get("message"))
				.startsWith("B010"));
		signInAs(newUser("bpub"));
		// A non-admin's attempt answers code 0, and the next line shows the publishers unchanged.
		assertEquals(0, bc("savePubmens", ADMIN, token()).get("code"));
		assertEquals(POST, bc("getPubmens").get("pubmens"));
	}

	@Test
	public void onlyUsersHoldingAPublisherRoleMayPublish() throws Exception {
		login();
		// Only the admin's own id may publish now; newUser's users hold POST but not this id.
		bc("savePubmens", ADMIN, token());
		// The admin's session object is kept so the test can switch back after the other user's
		// attempt without a new login.
		MockHttpSession admin = session;
		signInAs(newUser("bnopub"));
		// A user outside the publisher set gets code 0 from saveBulletin.
		assertEquals(0, publish("not mine", POST, 3, null, "").get("code"));
		session = admin;
		assertEquals(100, publish("mine", POST, 3, null, "").get("code"));
	}

	@Test
	public void publishingMovesTheAttachmentAndTheEditorImageIntoPlace() throws Exception {
		login();
		bc("savePubmens", POST, token());
		List<Map<String, Object>> attachList = upload("plan.txt", "the plan");
		Map<String, Object> attach = attachList.get(0);
		// The temporary file is named by the original name with the returned real value appended,
		// inside the account's temp folder.
		String fileName = "plan.txt" + attach.get("real");
		assertEquals("text/plain", attach.get("type"));
		// Before publishing, the temp attachment is served back through its own route with the
		// uploaded text.
		assertEquals("the plan", download("/taioa/downloadBulletinTempAttach", attach).getContentAsString());
		String image = uploadImage();
		// The image's file name is the url's last path segment, which is used to find it in both
		// image folders.
		String imageName = image.substring(image.lastIndexOf('/') + 1);
		assertTrue(new File(dir("/WEB-INF/upload/imageTemp"), imageName).exists());

		// The upload's attachList goes into the save as it is, and the body points at the
		// temporary image url.
		Map<String, Object> result = publish("with files", POST, 3, attachList, "<p>see<img src=\"" + image + "\"/></p>");
		assertEquals(100, result.get("code"));
		// After the save the temp file is gone, and the kept copy is looked up by the real value
		// that openBulletin reports.
		assertFalse(new File(dir("/attach/temp"), fileName).exists());
		Map<String, Object> opened = bc("openBulletin", result.get("id"));
		Map<String, String> kept = (Map<String, String>) ((List) opened.get("attachList")).get(0);
		assertEquals("plan.txt", kept.get("name"));
		assertTrue(new File(dir("/attach/commonAttach"), "plan.txt" + kept.get("real")).exists());
		// The editor image is moved from imageTemp to image. The stored body's src is rewritten to
		// the relative ../upload/image path under the account folder.
		assertFalse(new File(dir("/WEB-INF/upload/imageTemp"), imageName).exists());
		assertTrue(new File(dir("/WEB-INF/upload/image"), imageName).exists());
		Map<String, Object> data = (Map<String, Object>) opened.get("data");
		assertEquals("<p>see<img src=\"../upload/image/1000001/" + imageName + "\"/></p>", data.get("body"));
		// pubmen records the user who published, and publicdep records the chosen department id.
		assertEquals(ADMIN, data.get("pubmen"));
		assertEquals(POST, data.get("publicdep"));
	}

	@Test
	public void openingABulletinCountsAsReadAndServesItsAttachment() throws Exception {
		login();
		bc("savePubmens", POST, token());
		// The attachment list from upload goes straight into the save; id is the new bulletin's
		// id.
		String id = (String) publish("to read", POST, 3, upload("minutes.txt", "minutes"), "<p>x</p>").get("id");
		String reader = newUser("breader");
		signInAs(reader);
		Map<String, Object> opened = bc("openBulletin", id);
		assertEquals(100, opened.get("code"));
		// hasread holds the ids of the users who opened the bulletin. With a single reader it
		// equals that reader's id.
		assertEquals(reader, ((Map) opened.get("data")).get("hasread"));
		assertEquals("to read", ((Map) opened.get("data")).get("title"));
		Map<String, Object> attach = ((List<Map<String, Object>>) opened.get("attachList")).get(0);
		MockHttpServletResponse file = download("/taioa/downloadBulletinAttach", attach);
		assertEquals("minutes", file.getContentAsString());
		// The download names the file by its original name in Content-Disposition.
		assertTrue(file.getHeader("Content-Disposition").contains("minutes.txt"));
		// read once, counted once; names that leave the folder are not served
		assertEquals(reader, ((Map) open(id).get("data")).get("hasread"));
		attach.put("name", "../../../WEB-INF/web.xml");
		attach.put("real", "");
		assertEquals(0, download("/taioa/downloadBulletinAttach", attach).getContentAsByteArray().length);
	}

	@Test
	public void listsShowTheAdminTheAccountAndOthersWhatTheirRolesReach() throws Exception {
		login();
		bc("savePubmens", POST, token());
		String toPost = (String) publish("for the post", POST, 3, null, "").get("id");
		// This bulletin is addressed to the admin's own id, so among the users here only the admin
		// sees it.
		String toAdmin = (String) publish("for the admin", ADMIN, 3, null, "").get("id");
		// ids keeps the order the controller returned, so the next assertion compares order as
		// well as content.
		List<String> all = ids(store("bulletinController", "allBulletinList", "createtime"));
		assertTrue(all.contains(toPost) && all.contains(toAdmin));
		// a sort that is not a plain property name falls back to the newest first
		assertEquals(all, ids(store("bulletinController", "allBulletinList", "title desc, id")));
		// A newUser account holds POST, so it sees the post's bulletin but not the admin's.
		signInAs(newUser("blists"));
		all = ids(store("bulletinController", "allBulletinList", "createtime"));
		assertTrue(all.contains(toPost));
		assertFalse(all.contains(toAdmin));
	}

	@Test
	public void nearListKeepsBulletinsWithinTheirDayLimit() throws Exception {
		login();
		bc("savePubmens", POST, token());
		// Both bulletins are saved with a three-day limit, and their createtime is then backdated
		// directly in the table.
		String recent = (String) publish("two days old", POST, 3, null, "").get("id");
		String old = (String) publish("four days old", POST, 3, null, "").get("id");
		// Two days and one minute is 172,860,000 ms before now, which is inside three days. Four
		// days is 345,600,000 ms, which is outside.
		db().update("update bulletin set createtime=? where id=?", new Date(System.currentTimeMillis() - 2 * DAY - 60000), recent);
		db().update("update bulletin set createtime=? where id=?", new Date(System.currentTimeMillis() - 4 * DAY), old);
		List<String> near = ids(store("bulletinController", "nearBulletinList", "createtime"));
		assertTrue(near.contains(recent));
		assertFalse(near.contains(old));
		// The full list still has the expired bulletin; only the near list drops it.
		assertTrue(ids(store("bulletinController", "allBulletinList", "createtime")).contains(old));
		// The same limit holds for a non-admin who reaches the bulletins through POST.
		signInAs(newUser("bnear"));
		near = ids(store("bulletinController", "nearBulletinList", "createtime"));
		assertTrue(near.contains(recent));
		assertFalse(near.contains(old));
	}

	@Test
	public void findListFiltersByTitleDepartmentPeopleAndDates() throws Exception {
		login();
		bc("savePubmens", POST, token());
		String id = (String) publish("holiday rota", POST, 3, null, "").get("id");
		// The second bulletin is addressed to the admin, and the title and department filters must
		// leave it out.
		publish("parking", ADMIN, 3, null, "");
		// Dates are sent as yyyy-MM-dd strings. Setting date1 and date2 both to today bounds the
		// search to bulletins made today.
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		String tomorrow = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + DAY));
		List<String> found = ids(store("bulletinController", "findBulletinList", "createtime", "title", "holiday",
				"publicdepid", POST, "respersonid", ADMIN, "pubmenid", ADMIN, "date1", today, "date2", today));
		assertEquals(1, found.size());
		assertEquals(id, found.get(0));
		// date1 alone set to tomorrow finds nothing, so it acts as a lower bound on the bulletin's
		// date.
		assertTrue(ids(store("bulletinController", "findBulletinList", "createtime", "title", "holiday", "date1",
				tomorrow)).isEmpty());
	}

	@Test
	public void homePageShowsTodaysBulletinsAndOlderOnesUntilRead() throws Exception {
		login();
		bc("savePubmens", POST, token());
		String today = (String) publish("today", POST, 3, null, "").get("id");
		String older = (String) publish("last week", POST, 3, null, "").get("id");
		// The older bulletin is backdated a week so that it is no longer one of today's.
		db().update("update bulletin set createtime=? where id=?", new Date(System.currentTimeMillis() - 7 * DAY), older);
		signInAs(newUser("bhome"));
		// While unread, both bulletins are on this user's home page.
		List<String> shown = homeBulletins();
		assertTrue(shown.contains(today) && shown.contains(older));
		// getBaseInfo ended the login, so the user signs in again before opening the two
		// bulletins.
		assertTrue(login("bhome", "pw"));
		open(today);
		open(older);
		// Once read, the week-old bulletin leaves the home page, while today's stays even though
		// it is read.
		shown = homeBulletins();
		assertTrue(shown.contains(today));
		assertFalse(shown.contains(older));
	}

	@Test
	public void removingAnAttachmentDeletesItsFile() throws Exception {
		login();
		bc("savePubmens", POST, token());
		Map<String, Object> temp = upload("draft.txt", "draft").get(0);
		String tempName = "draft.txt" + temp.get("real");
		// deleteAttach with a null bulletin id removes a file from the temp folder.
		assertEquals(100, bc("deleteAttach", tempName, null, token()).get("code"));
		assertFalse(new File(dir("/attach/temp"), tempName).exists());

		String id = (String) publish("with attachment", POST, 3, upload("form.txt", "form"), "").get("id");
		Map<String, Object> kept = (Map<String, Object>) open(id).get("attachList").get(0);
		File keptFile = new File(dir("/attach/commonAttach"), "form.txt" + kept.get("real"));
		// names that leave the folder delete nothing
		bc("deleteAttach", "../../commonAttach/1000001/" + keptFile.getName(), null, token());
		assertTrue(keptFile.exists());
		// With the bulletin id given, the same plain file name deletes the kept file under
		// commonAttach.
		bc("deleteAttach", keptFile.getName(), id, token());
		assertFalse(keptFile.exists());
	}

	@Test
	public void onlyTheAdminDeletesBulletinsAndTheirFilesGoWithThem() throws Exception {
		login();
		bc("savePubmens", POST, token());
		String image = uploadImage();
		String imageName = image.substring(image.lastIndexOf('/') + 1);
		// The first bulletin carries an attachment and an editor image, so deleting it must remove
		// both files.
		String first = (String) publish("to go", POST, 3, upload("old.txt", "old"), "<img src=\"" + image + "\">").get("id");
		String second = (String) publish("to go too", ADMIN, 3, null, "").get("id");
		Map<String, Object> kept = (Map<String, Object>) open(first).get("attachList").get(0);
		File keptFile = new File(dir("/attach/commonAttach"), "old.txt" + kept.get("real"));
		// operateid is read before the delete because its bulletin row goes away. The last
		// assertion uses it to find leftover power rows.
		Long operateid = db().queryForObject("select operateid from bulletin where id=?", Long.class, first);
		MockHttpSession admin = session;
		signInAs(newUser("bdelete"));
		assertEquals(0, bc("deleteBulletin", first, token()).get("code"));
		session = admin;
		// Several bulletins are deleted in one call by joining their ids with ':'.
		assertEquals(100, bc("deleteBulletin", first + ":" + second, token()).get("code"));
		List<String> all = ids(store("bulletinController", "allBulletinList", "createtime"));
		assertFalse(all.contains(first) || all.contains(second));
		assertFalse(keptFile.exists());
		assertFalse(new File(dir("/WEB-INF/upload/image"), imageName).exists());
		assertEquals(Integer.valueOf(0), db().queryForObject("select count(*) from power where operateid=?", Integer.class, operateid));
	}

	/** Signs the user (made by newUser) in, in a new session. */
	private void signInAs(String userid) throws Exception {
		// newUser's accounts sign in with the password pw by shortname, so the shortname is looked
		// up from the id.
		String shortname = db().queryForObject("select shortname from user where id=?", String.class, userid);
		newSession();
		assertTrue(login(shortname, "pw"));
	}

	private Map<String, Object> publish(String title, String publicdepid, int datelimit, List attachList, String body)
			throws Exception {
		// The responsible person is always the admin. The caller gives the department id, the day
		// limit (3 keeps a bulletin about three days in the near list), the attachList from upload
		// or null, and the editor body.
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("title", title);
		values.put("publicdepid", publicdepid);
		values.put("respersonid", ADMIN);
		values.put("datelimit", datelimit);
		values.put("body", body);
		return bc("saveBulletin", values, attachList, token());
	}

	/**
	 * Typed Map<String, List> so callers can read attachList and index it without a cast.
	 */
	private Map<String, List> open(String id) throws Exception {
		return call("bulletinController", "openBulletin", id);
	}

	private Map<String, Object> bc(String method, Object... data) throws Exception {
		return call("bulletinController", method, data);
	}

	private List<Map<String, Object>> upload(String name, String text) throws Exception {
		// Posts the file in the multipart field upload with the session token as a form field. The
		// answered attachList is in the form saveBulletin takes.
		Map<String, Object> result = form("bulletinController", "uploadAttach", fields("token", token()),
				new MockMultipartFile("upload", name, "text/plain", text.getBytes("UTF-8")));
		assertEquals(true, result.get("success"));
		return (List<Map<String, Object>>) result.get("attachList");
	}

	/** The rich-text editor's image upload; answers the image's url. */
	private String uploadImage() throws Exception {
		// The editor route takes the image in the field upfile with action uploadimage. It answers
		// JSON whose url names the temporary image.
		String answer = mvc.perform(multipart("/taioa/ueditorMain").file(new MockMultipartFile("upfile", "chart.png",
				"image/png", new byte[] {1, 2, 3})).param("action", "uploadimage").session(session)).andReturn()
				.getResponse().getContentAsString();
		return (String) JSON.readValue(answer, Map.class).get("url");
	}

	private MockHttpServletResponse download(String path, Map<String, Object> attach) throws Exception {
		// Both download routes pick a file by the name and real parameters found in an attachList
		// entry.
		return mvc.perform(get(path).session(session).param("name", (String) attach.get("name")).param("real",
				(String) attach.get("real"))).andReturn().getResponse();
	}

	/** getBaseInfo's bulletins (it ends the login: the licence check). */
	private List<String> homeBulletins() throws Exception {
		// Collects the ids of curBulletins in the order getBaseInfo lists them.
		List<Map<String, Object>> bulletins = (List) ((Map) call("baseController", "getBaseInfo")).get("curBulletins");
		List<String> ids = new ArrayList<String>();
		for (Map<String, Object> bulletin : bulletins) {
			ids.add((String) bulletin.get("id"));
		}
		return ids;
	}

	private List<String> ids(Map<String, Object> storeResult) {
		List<String> ids = new ArrayList<String>();
		// records unpacks a store answer into its rows, and ids keeps their order.
		for (Map<String, Object> record : records(storeResult)) {
			ids.add((String) record.get("id"));
		}
		return ids;
	}

	/** The account's folder under one of the program's file folders. */
	private File dir(String path) {
		return new File(wac.getServletContext().getRealPath(path), "1000001");
	}
}
