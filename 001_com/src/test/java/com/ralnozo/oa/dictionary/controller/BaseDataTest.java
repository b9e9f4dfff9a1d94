/*
 * Exercises the base-data controller's item books, serial numbers, Word print templates and system
 * logo as the admin, who is signed in before each test. Item book numbers and serial categories
 * come from the static counter numbers, so each test works on values no earlier test in the run
 * has used. go routes calls to the controller, and newBook and newSerial build fixed records
 * around the number they are given. The last test signs in as a plain user to check the admin-only
 * actions and the item book editor right.
 */
package com.ralnozo.oa.dictionary.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.ralnozo.oa.DirectTest;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockMultipartFile;

/**
 * Base data: item books, serial numbers, Word print templates and the system logo.
 */
public class BaseDataTest extends DirectTest {

	/**
	 * Pre-incremented, so the first number handed out is 11. Being static, it keeps counting
	 * across tests, which each run on a new instance.
	 */
	private static int numbers = 10;

	@Before
	public void signIn() throws Exception {
		login();
	}

	@Test
	public void newItembookIsAdminsAndRefusesATakenNumber() throws Exception {
		// The first book with a number answers 100; a second book with the same number answers 50.
		int number = ++numbers;
		assertEquals(100, newBook(number).get("code"));
		assertEquals(50, newBook(number).get("code"));
	}

	@Test
	public void itembookListShowsTheBooksSorted() throws Exception {
		int first = ++numbers;
		newBook(first);
		newBook(++numbers);
		List<Map<String, Object>> rows = records(store("baseDataController", "itembookList", "number"));
		// With first = 11 and the second book 12, say, the list sorted by number shows 12 followed
		// directly by 11. numbers now holds the second number, which the loop searches for.
		int at = 0;
		while (!rows.get(at).get("number").equals(numbers)) {
			at++;
		}
		assertEquals(first, rows.get(at + 1).get("number"));
		assertEquals("book" + first, rows.get(at + 1).get("name"));
	}

	@Test
	public void openUpdateAndAddWordChangeTheBook() throws Exception {
		int number = ++numbers;
		String id = (String) newBook(number).get("id");
		// A new book answers its items as given: a,b.
		assertEquals("a,b", open("openItembook", id).get("items"));
		assertEquals(100, go("updateItembook", id, values("name", "renamed", "items", "x"), token()).get("code"));
		// itembookAddWord finds the book by its number, passed as a string, and appends to the
		// words just replaced by x.
		assertEquals(100, go("itembookAddWord", String.valueOf(number), "y", token()).get("code"));
		Map<String, Object> data = open("openItembook", id);
		assertEquals("renamed", data.get("name"));
		assertEquals("x,y", data.get("items"));
		// Number 99 answers code 0 from itembookAddWord.
		assertEquals(0, go("itembookAddWord", "99", "y", token()).get("code"));
	}

	@Test
	public void getItembookAnswersTheTitleAndWords() throws Exception {
		int number = ++numbers;
		newBook(number);
		Map<String, Object> book = go("getItembook", String.valueOf(number));
		assertEquals("book" + number, book.get("title"));
		assertEquals("a,b", book.get("data"));
		// The work controller's getItembook answers the same map.
		assertEquals(book, call("workController", "getItembook", String.valueOf(number)));
	}

	@Test
	public void delItembookDeletesTheBook() throws Exception {
		int number = ++numbers;
		String id = (String) newBook(number).get("id");
		assertEquals(100, go("delItembook", id, token()).get("code"));
		// After deletion, getItembook answers an empty title for the number instead of failing.
		assertEquals("", go("getItembook", String.valueOf(number)).get("title"));
	}

	@Test
	public void serialNumbersAreSetUpListedChangedAndDeleted() throws Exception {
		int catesn = ++numbers;
		String id = newSerial(catesn).get("id").toString();
		// A second serial for the same category is refused with code 50.
		assertEquals(50, newSerial(catesn).get("code"));
		boolean listed = false;
		for (Map<String, Object> row : records(store("baseDataController", "watersnList", "catesn"))) {
			// newSerial uses the code ZB, the year 2024 and the serial 7, and the list shows the
			// current value ZB20247.
			listed |= row.get("id").equals(id) && row.get("currentval").equals("ZB20247");
		}
		assertTrue(listed);
		// serialno and year are changed through a values map that holds only those two.
		assertEquals(100, go("updateWatersn", id, values("serialno", 10, "year", "2025"), token()).get("code"));
		Map<String, Object> data = open("openWatersn", id);
		assertEquals(10, data.get("serialno"));
		assertEquals("2025", data.get("year"));
		assertEquals(100, go("delWatersn", id, token()).get("code"));
		for (Map<String, Object> row : records(store("baseDataController", "watersnList", "catesn"))) {
			assertFalse(row.get("id").equals(id));
		}
	}

	@Test
	public void getWatersnPreviewsTheNextNumberAndGetWatersnConfirmIssuesIt() throws Exception {
		String catesn = String.valueOf(++numbers);
		// newSerial takes the int, and catesn is the same number as a string for the work
		// controller.
		newSerial(numbers);
		// getWatersn only previews: asked twice, it answers ZB20248, the number after the stored
		// 7, both times.
		for (int i = 0; i < 2; i++) {
			Map<String, Object> preview = call("workController", "getWatersn", catesn, "02", "");
			assertEquals("ZB20248", ((List<Map<String, Object>>) preview.get("list")).get(0).get("currentval"));
		}
		// getWatersnConfirm issues that number and advances the counter, so the next confirm
		// answers ZB20249.
		Map<String, Object> issued = call("workController", "getWatersnConfirm", catesn, "02", token());
		assertEquals("ZB20248", issued.get("currentval"));
		issued = call("workController", "getWatersnConfirm", catesn, "02", token());
		assertEquals("ZB20249", issued.get("currentval"));
	}

	@Test
	public void aPrintTemplateIsUploadedListedDownloadedAndDeleted() throws Exception {
		byte[] docx = { 'P', 'K', 3, 4, 1, 2, 3 };
		assertEquals(true, upload("uploadPrintTemplate", "plan.docx", docx).get("success"));
		// The .txt upload also answers success true, but only the .docx appears in the list.
		assertEquals(true, upload("uploadPrintTemplate", "plan.txt", docx).get("success"));
		Map<String, Object> row = records(store("baseDataController", "printList", "time")).get(0);
		assertEquals("plan.docx", row.get("name"));
		// time is a millisecond timestamp set at upload, so it falls within the last minute.
		assertTrue(((Long) row.get("time")) > System.currentTimeMillis() - 60000);
		assertFalse(records(store("baseDataController", "printList", "name")).toString().contains("plan.txt"));
		byte[] got = mvc.perform(get("/taioa/downloadPrintTemplate").param("name", "plan.docx").session(session))
				.andReturn().getResponse().getContentAsByteArray();
		assertArrayEquals(docx, got);
		assertEquals(100, go("delPrintTemplate", "plan.docx", token()).get("code"));
		// The list must be empty after the delete, so no other template may remain in the
		// account's folder.
		assertEquals(0, records(store("baseDataController", "printList", "name")).size());
	}

	@Test
	public void anUploadedLogoIsTheSystemLogo() throws Exception {
		// The logo is stored under a fixed name in the account's image folder. The finally deletes
		// it so later tests start without one.
		File logo = new File(wac.getServletContext().getRealPath("/WEB-INF/upload/image/1000001/systemLogo.jpg"));
		try {
			// A .png upload is refused. A .jpg is stored in place of the logo, here 2 bytes long.
			assertEquals(false, upload("uploadLogo", "logo.png", new byte[] { 1 }).get("success"));
			assertEquals(true, upload("uploadLogo", "logo.jpg", new byte[] { 1, 2 }).get("success"));
			assertEquals(2, logo.length());
			// getBaseInfo reports hasSystemLogo once the file exists.
			assertEquals(true, ((Map<String, Object>) call("baseController", "getBaseInfo")).get("hasSystemLogo"));
		} finally {
			logo.delete();
		}
	}

	@Test
	public void onlyTheAdminOrABooksEditorMayChangeBaseData() throws Exception {
		String id = (String) newBook(++numbers).get("id");
		String book = String.valueOf(numbers);
		String serial = newSerial(++numbers).get("id").toString();
		String name = "bd" + numbers;
		newUser(name);
		// Editors are given as deptuser ids rather than user ids, so the new user's deptuser row
		// is looked up by shortname.
		String duid = db().queryForObject("select d.id from deptuser d join user u on d.user=u.id where u.shortname=?",
				String.class, name);
		newSession();
		login(name, "pw");
		// For a plain user each admin-only action answers code 0, or success false for the
		// uploads.
		assertEquals(0, newBook(++numbers).get("code"));
		assertEquals(0, newSerial(numbers).get("code"));
		assertEquals(0, go("updateItembook", id, values("items", "z"), token()).get("code"));
		assertEquals(0, go("itembookAddWord", book, "z", token()).get("code"));
		assertEquals(0, go("updateWatersn", serial, values("year", "1"), token()).get("code"));
		assertEquals(0, go("delItembook", id, token()).get("code"));
		assertEquals(0, go("delWatersn", serial, token()).get("code"));
		assertEquals(0, go("delPrintTemplate", "x.docx", token()).get("code"));
		assertEquals(false, upload("uploadPrintTemplate", "x.docx", new byte[] { 1 }).get("success"));
		assertEquals(false, upload("uploadLogo", "x.jpg", new byte[] { 1 }).get("success"));
		// isEditor in openItembook tells whether the signed-in user may change this book.
		assertEquals(false, open("openItembook", id).get("isEditor"));
		// made an editor by the admin, he may change the words but not the editors
		login();
		// The admin makes the user the book's editor.
		go("updateItembook", id, values("editorids", duid), token());
		newSession();
		login(name, "pw");
		assertEquals(true, open("openItembook", id).get("isEditor"));
		assertEquals(100, go("itembookAddWord", book, "z", token()).get("code"));
		// The editor's update that clears editorids answers 100, yet the book keeps its editor and
		// its words a,b,z.
		assertEquals(100, go("updateItembook", id, values("editorids", ""), token()).get("code"));
		assertEquals("a,b,z", open("openItembook", id).get("items"));
		assertEquals(true, open("openItembook", id).get("isEditor"));
	}

	private Map<String, Object> go(String method, Object... data) throws Exception {
		return call("baseDataController", method, data);
	}

	private Map<String, Object> open(String method, String id) throws Exception {
		// Answers only the data part of the controller's answer.
		return (Map<String, Object>) go(method, id).get("data");
	}

	/**
	 * Each new book has the words a,b, no editors, and the name book followed by its number.
	 */
	private Map<String, Object> newBook(int number) throws Exception {
		return go("newItembook", values("number", number, "name", "book" + number, "items", "a,b", "editorids", ""),
				token());
	}

	private Map<String, Object> newSerial(int catesn) throws Exception {
		return go("newWatersn", values("catesn", catesn, "cate", "in", "typesn", 2, "type", "letter", "typicalcode",
				"ZB", "year", "2024", "serialno", 7, "editorids", ""), token());
	}

	private Map<String, Object> upload(String method, String name, byte[] bytes) throws Exception {
		return form("baseDataController", method, fields("token", token()),
				new MockMultipartFile("upload", name, "application/octet-stream", bytes));
	}

	private static Map<String, Object> values(Object... pairs) {
		Map<String, Object> values = new HashMap<String, Object>();
		// Reads arguments as key, value pairs, so it needs an even count.
		for (int i = 0; i < pairs.length; i += 2) {
			values.put((String) pairs[i], pairs[i + 1]);
		}
		return values;
	}
}
