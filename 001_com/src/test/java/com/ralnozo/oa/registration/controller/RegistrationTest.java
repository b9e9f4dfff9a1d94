/*
 * Exercises registrationController's incoming and outgoing registers. The rights helper saves the
 * four id lists of receive and send managers and readers; the tests then sign in as created users
 * in new sessions and check what each may save, list or delete. Lists are read through store with
 * a findParam filter, and the downloads reuse the filter of the session's last list call, so each
 * download must follow the matching inList or outList. Titles carry prefixes unique to each test,
 * so entries other tests leave behind do not match the filters.
 */
package com.ralnozo.oa.registration.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.ralnozo.oa.DirectTest;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The incoming (type 2) and outgoing (type 3) document register: who may manage and read it,
 * entries, lists, Excel exports and deletes.
 */
public class RegistrationTest extends DirectTest {

	/**
	 * User id named as a manager in the rights lists and expected back in the authority lists.
	 */
	private static final String ADMIN = "1000001000001000001";

	@Test
	public void managersAndReadersAreSavedAndMakeTheUserARegistrationAuthority() throws Exception {
		login();
		String reader = newUser("regReader");
		// ADMIN manages both registers and reader reads the incoming one, while no one reads the
		// outgoing one yet.
		Map<String, Object> saved = rights(ADMIN, reader, ADMIN, "");
		assertEquals(100, saved.get("code"));
		Map<String, Object> authority = (Map<String, Object>) saved.get("authority");
		assertEquals(Arrays.asList(ADMIN), authority.get("receiveManager"));
		assertEquals(Arrays.asList(reader), authority.get("receiveReader"));
		assertEquals(Arrays.asList(), authority.get("sendReader"));
		assertEquals(true, authority.get("isReceiveManager"));
		// The saving user manages the incoming register but is not listed as its reader, so
		// isReceiveReader is false.
		assertEquals(false, authority.get("isReceiveReader"));
		// a save that names one list keeps the others
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("sendReaderIds", reader);
		authority = (Map<String, Object>) ((Map<String, Object>) call("registrationController",
				"saveManagerAndReader", values, token())).get("authority");
		assertEquals(Arrays.asList(reader), authority.get("sendReader"));
		assertEquals(Arrays.asList(ADMIN), authority.get("sendManager"));

		newUser("regNobody");
		// After the second save regReader reads both registers, so both reader flags are true and
		// the base info marks the user a registration authority; regNobody, with no rights, is
		// not.
		signIn("regReader");
		authority = (Map<String, Object>) ((Map<String, Object>) call("registrationController",
				"getManagerAndReader")).get("authority");
		assertEquals(true, authority.get("isReceiveReader"));
		assertEquals(true, authority.get("isSendReader"));
		assertEquals(false, authority.get("isReceiveManager"));
		assertEquals(true, userInfo().get("isRegistrationAuthority"));
		signIn("regNobody");
		assertEquals(false, userInfo().get("isRegistrationAuthority"));
	}

	@Test
	public void managerAddsAndEditsEntriesAndOthersAreRefused() throws Exception {
		login();
		String reader = newUser("regClerk");
		rights(ADMIN, reader, ADMIN, reader);
		// Seeds a serial row with code SW and corpid 1000001 for the messagetype check below.
		db().update("insert into watersn (corpid, typicalcode, year, filetype) values ('1000001', 'SW', '2026', 'inType')");
		assertEquals(100, saveIn(null, "SW2026-1", "2026-03-02", "2026-03-01", "edit-me", "City"));
		Map<String, Object> entry = inList(findParam("messagetitle", "edit-me")).get(0);
		String id = (String) entry.get("id");
		// Entry ids begin with the same 1000001 prefix as the corpid seeded above.
		assertTrue(id.startsWith("1000001"));
		assertEquals("SW2026-1", entry.get("receivenum"));
		// the entry's type comes from the serial whose code and year begin its number
		assertEquals("inType", db().queryForObject("select messagetype from registration where id=" + id, String.class));
		// the next entry takes the next number of the register
		assertEquals(100, saveIn(null, "X-2", "2026-03-03", "2026-03-03", "second-entry", "City"));
		assertEquals(Long.valueOf(id) + 1,
				Long.parseLong((String) inList(findParam("messagetitle", "second-entry")).get(0).get("id")));

		// Saving with an existing id edits that entry, so the old title no longer matches and the
		// new company is stored.
		assertEquals(100, saveIn(id, "SW2026-1", "2026-03-02", "2026-03-01", "edited", "Town"));
		assertEquals(0, inList(findParam("messagetitle", "edit-me")).size());
		assertEquals("Town", inList(findParam("messagetitle", "edited")).get(0).get("messagecompany"));

		Map<String, Object> out = outValues("SW2026-9", "2026-04-01", "out-entry", "County");
		assertEquals(100, ((Map<String, Object>) call("registrationController", "saveOutOfficial", null, out, token())).get("code"));
		entry = outList(findParam("messagetitle", "out-entry")).get(0);
		assertEquals("SW2026-9", entry.get("messagenum"));
		// fraction comes back as outValues sent it.
		assertEquals("1/1", entry.get("fraction"));

		signIn("regClerk");
		// regClerk reads both registers but manages neither, so both saves give 0 and nothing is
		// stored.
		assertEquals(0, saveIn(null, "X-3", "2026-03-03", "2026-03-03", "by-reader", "City"));
		assertEquals(0, ((Map<String, Object>) call("registrationController", "saveOutOfficial", null, out, token())).get("code"));
		assertEquals(0, inList(findParam("messagetitle", "by-reader")).size());
		// a wrong token is refused before any change
		Map<String, Object> refused = rpc("registrationController", "saveOutOfficial", null, out, "wrong");
		// rpc gives the raw answer, whose message starts with B010 for the bad token.
		assertTrue(String.valueOf(refused.get("message")).startsWith("B010"));
	}

	@Test
	public void listsFilterForReadersAndShowNothingToOthers() throws Exception {
		login();
		String reader = newUser("regLister");
		newUser("regOutsider");
		rights(ADMIN, reader, ADMIN, reader);
		saveIn(null, "L-1", "2026-05-10", "2026-05-01", "list-a", "North");
		saveIn(null, "L-2", "2026-05-20", "2026-05-15", "list-b", "South");
		call("registrationController", "saveOutOfficial", null, outValues("LO-1", "2026-05-02", "list-out", "East"), token());

		signIn("regLister");
		// The title filter matches a part of the title, so both list- entries show; messagecompany
		// orth likewise matches inside North.
		assertEquals(2, inList(findParam("messagetitle", "list-")).size());
		assertEquals("list-a", inList(findParam("messagetitle", "list-", "messagecompany", "orth")).get(0).get("messagetitle"));
		assertEquals(1, inList(findParam("messagetitle", "list-", "messagenum", "L-2")).size());
		// date ranges include their last day: 1/2 on the register date, 3/4 on the receive date
		assertEquals("list-a", inList(findParam("messagetitle", "list-", "date1", "2026-04-30", "date2", "2026-05-01")).get(0).get("messagetitle"));
		assertEquals("list-b", inList(findParam("messagetitle", "list-", "date3", "2026-05-11", "date4", "2026-05-20")).get(0).get("messagetitle"));
		assertEquals(0, inList(findParam("messagetitle", "list-", "date3", "2026-05-21")).size());
		// An unknown messagetype matches nothing.
		assertEquals(0, inList(findParam("messagetitle", "list-", "messagetype", "other")).size());
		assertEquals("East", outList(findParam("messagetitle", "list-", "date1", "2026-05-02", "date2", "2026-05-02")).get(0).get("messagecompany"));
		// A date1 after the only outgoing entry's register date leaves the out-list empty.
		assertEquals(0, outList(findParam("messagetitle", "list-", "date1", "2026-05-03")).size());

		signIn("regOutsider");
		// A user with no rights gets empty lists, with nothing refused.
		assertEquals(0, inList(findParam("messagetitle", "list-")).size());
		assertEquals(0, outList(findParam("messagetitle", "list-")).size());
	}

	@Test
	public void exportsWriteTheFilteredRowsToXlsx() throws Exception {
		login();
		// Only ADMIN holds rights, and both reader lists are empty.
		rights(ADMIN, "", ADMIN, "");
		saveIn(null, "E-1", "2026-06-02", "2026-06-01", "export-in", "Harbour");
		// an entry may be saved without dates; it is exported with empty date cells
		saveIn(null, "E-2", "", "", "export-in-nodate", "Harbour");
		saveIn(null, "E-3", "2026-06-03", "2026-06-03", "not-exported", "Harbour");
		call("registrationController", "saveOutOfficial", null, outValues("EO-1", "2026-06-05", "export-out", "Port"), token());

		// This list call sets the filter the download reads; export-in also matches
		// export-in-nodate, but not not-exported.
		inList(findParam("messagetitle", "export-in"));
		Sheet sheet = download("/taioa/downloadInOfficialList", "收文登记.xlsx");
		assertEquals(Arrays.asList("收文日期", "收文编号", "来文单位", "原文日期", "文号", "文件标题"), cells(sheet.getRow(0)));
		// getLastRowNum is zero-based, so 2 means a header plus two rows, and the entry without
		// dates comes first in the export.
		assertEquals(2, sheet.getLastRowNum());
		assertEquals(Arrays.asList("", "E-2", "Harbour", "", "n-E-2", "export-in-nodate"), cells(sheet.getRow(1)));
		// The document number n-E-1 comes from the n- prefix saveIn adds to receivenum.
		assertEquals(Arrays.asList("2026-06-02", "E-1", "Harbour", "2026-06-01", "n-E-1", "export-in"), cells(sheet.getRow(2)));

		outList(findParam("messagetitle", "export-out"));
		sheet = download("/taioa/downloadOutOfficialList", "发文登记.xlsx");
		assertEquals(Arrays.asList("发文日期", "文号", "文件标题", "发往单位"), cells(sheet.getRow(0)));
		assertEquals(1, sheet.getLastRowNum());
		assertEquals(Arrays.asList("2026-06-05", "EO-1", "export-out", "Port"), cells(sheet.getRow(1)));
	}

	@Test
	public void managerDeletesEntriesOfItsOwnRegisterOnly() throws Exception {
		login();
		String clerk = newUser("regSender");
		// regSender manages only the outgoing register.
		rights(ADMIN, ADMIN, clerk, ADMIN);
		saveIn(null, "D-1", "2026-07-01", "2026-07-01", "delete-a", "West");
		saveIn(null, "D-2", "2026-07-01", "2026-07-01", "delete-b", "West");
		List<Map<String, Object>> rows = inList(findParam("messagetitle", "delete-"));
		// deleteOfficial takes several ids joined by a colon.
		String ids = rows.get(0).get("id") + ":" + rows.get(1).get("id");

		signIn("regSender");
		// a send manager is not a receive manager; an unknown register type is refused too
		assertEquals(0, delete(ids, 2));
		assertEquals(0, delete(ids, 4));
		newSession();
		login();
		// Back as the default login, both entries are still there after the refused deletes.
		assertEquals(2, inList(findParam("messagetitle", "delete-")).size());
		assertEquals(100, delete(ids, 2));
		assertEquals(0, inList(findParam("messagetitle", "delete-")).size());
	}

	/**
	 * Sends all four lists as id strings, an empty string meaning nobody.
	 */
	private Map<String, Object> rights(String receiveManager, String receiveReader, String sendManager,
			String sendReader) throws Exception {
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("receiveManagerIds", receiveManager);
		values.put("receiveReaderIds", receiveReader);
		values.put("sendManagerIds", sendManager);
		values.put("sendReaderIds", sendReader);
		return call("registrationController", "saveManagerAndReader", values, token());
	}

	/**
	 * Switches to a user made by newUser; the assertion expects that user to sign in with pw.
	 */
	private void signIn(String shortname) throws Exception {
		newSession();
		assertTrue(login(shortname, "pw"));
	}

	private Map<String, Object> userInfo() throws Exception {
		return (Map<String, Object>) ((Map<String, Object>) call("baseController", "getBaseInfo")).get("userInfo");
	}

	/**
	 * A null id makes a new entry; messagenum is always n- plus receivenum, which the export check
	 * relies on, and only the response code is returned.
	 */
	private int saveIn(String id, String receivenum, String receivetime, String registerdate, String title,
			String company) throws Exception {
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("receivenum", receivenum);
		values.put("receivetime", receivetime);
		values.put("registerdate", registerdate);
		values.put("messagenum", "n-" + receivenum);
		values.put("security", "normal");
		values.put("messagetitle", title);
		values.put("messagecompany", company);
		return (Integer) ((Map<String, Object>) call("registrationController", "saveInOfficial", id, values, token())).get("code");
	}

	/**
	 * fraction is fixed at 1/1, which the out-list check reads back.
	 */
	private Map<String, Object> outValues(String messagenum, String registerdate, String title, String company) {
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("fraction", "1/1");
		values.put("registerdate", registerdate);
		values.put("messagenum", messagenum);
		values.put("security", "normal");
		values.put("messagetitle", title);
		values.put("messagecompany", company);
		return values;
	}

	private int delete(String ids, int type) throws Exception {
		return (Integer) ((Map<String, Object>) call("registrationController", "deleteOfficial", ids, type, token())).get("code");
	}

	/**
	 * Copies fields(pairs) into a new HashMap, which is passed as findParam.
	 */
	private static Map<String, Object> findParam(String... pairs) {
		return new HashMap<String, Object>(fields(pairs));
	}

	/**
	 * Incoming list with receivetime passed to store; outList passes registerdate instead.
	 */
	private List<Map<String, Object>> inList(Map<String, Object> findParam) throws Exception {
		return records(store("registrationController", "inOfficialList", "receivetime", "findParam", findParam));
	}

	private List<Map<String, Object>> outList(Map<String, Object> findParam) throws Exception {
		return records(store("registrationController", "outOfficialList", "registerdate", "findParam", findParam));
	}

	/** Downloads an export (with the filter of the session's last list) and opens its first sheet. */
	private Sheet download(String url, String fileName) throws Exception {
		MockHttpServletResponse response = mvc.perform(get(url).session(session)).andReturn().getResponse();
		assertEquals(200, response.getStatus());
		// The Content-Disposition header is read as ISO-8859-1 bytes and decoded as UTF-8, so the
		// non-Latin file name can be compared.
		assertTrue(new String(response.getHeader("Content-Disposition").getBytes("ISO-8859-1"), "UTF-8").endsWith(fileName));
		return new XSSFWorkbook(new ByteArrayInputStream(response.getContentAsByteArray())).getSheetAt(0);
	}

	private static List<String> cells(Row row) {
		List<String> cells = new ArrayList<String>();
		// getLastCellNum is one past the last cell, and every cell is read as text, so each
		// exported cell, empty dates included, must be a string cell.
		for (int i = 0; i < row.getLastCellNum(); i++) {
			cells.add(row.getCell(i).getStringCellValue());
		}
		return cells;
	}
}
