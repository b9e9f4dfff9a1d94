/*
 * Signs in as admin and lazily builds one form with a Word editor control and one usable flow,
 * which all tests in the class share through the static fields. Each test then starts or saves a
 * draft and asks getCToken for a token for the Word field. It drives the control's download and
 * upload paths through MockMvc with only userId and cToken, and checks the files left in the
 * account's word folders. Every test calls login before prepareFlow, because publishForm and
 * usableFlow call the designer jobs with the admin token.
 */
package com.ralnozo.oa.activex.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;

import com.ralnozo.oa.FlowTest;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.util.FileCopyUtils;

/**
 * The Word control's server side: a one-time cToken from WordEditorController, then the control's
 * own download and upload calls, which carry userId and cToken but no session cookie.
 */
public class ActivexTest extends FlowTest {

	/**
	 * Shared by every test of the class: null until the first prepareFlow sets it, and reused
	 * after that so the form and flow are published once per run.
	 */
	private static String flowId;

	/**
	 * The reference field that the published form gave its "正文" control; cToken passes it so each
	 * token is for that Word field.
	 */
	private static String field;

	@Test
	public void aWordTokenComesBackForANewWorkAndForASavedOne() throws Exception {
		String workid = savedWork("ax token");
		// A second createWork gives the session a fresh unsaved work, which the workid -1 "new"
		// token below refers to.
		call("workController", "createWork", flowId);
		// A workid of -1 with type "new" asks for the session's unsaved work; the answer carries
		// the admin's userId, a 32-character cToken and isDrafts true.
		Map<String, Object> token = cToken(-1, "new", "正文.doc");
		assertEquals(100, token.get("code"));
		assertEquals(ADMIN, token.get("userId"));
		assertEquals(32, ((String) token.get("cToken")).length());
		assertEquals(true, token.get("isDrafts"));
		assertEquals(100, cToken(Long.parseLong(workid), "read", "正文.doc").get("code"));
		// editing a saved body needs the work's edit lock
		assertEquals(50, cToken(Long.parseLong(workid), "edit", "正文.doc").get("code"));
		// workEdit takes the edit lock, so the same edit request then answers 100 instead of 50.
		call("workController", "workEdit", workid);
		assertEquals(100, cToken(Long.parseLong(workid), "edit", "正文.doc").get("code"));
	}

	@Test
	public void theControlFetchesTheStoredBodyWithoutASession() throws Exception {
		String workid = savedWork("ax fetch");
		byte[] body = { 'D', 'O', 'C', 1 };
		// The stored body is written straight into the word folder as "<workid>$body.doc", so the
		// download has something to serve.
		FileCopyUtils.copy(body, new File(dir("/word/word"), workid + "$body.doc"));
		Map<String, Object> token = cToken(Long.parseLong(workid), "read", "body.doc");
		assertEquals(403, download("activexDownloadFile", token.get("userId"), "wrong").getStatus());
		assertArrayEquals(body, download("activexDownloadFile", token.get("userId"), token.get("cToken"))
				.getContentAsByteArray());
		// a read token serves once
		assertEquals(403, download("activexDownloadFile", token.get("userId"), token.get("cToken")).getStatus());
		// The first read token is spent, so the second download path needs a fresh one.
		token = cToken(Long.parseLong(workid), "read", "body.doc");
		assertArrayEquals(body, download("activexDownloadFile000", token.get("userId"), token.get("cToken"))
				.getContentAsByteArray());
	}

	@Test
	public void theControlSavesTheBodyInTempForANewWorkAndInTheWordDirForASavedOne() throws Exception {
		// Done here rather than through savedWork, because this test needs the work still unsaved
		// when its token is taken.
		login();
		prepareFlow();
		call("workController", "createWork", flowId);
		Map<String, Object> token = cToken(-1, "new", "正文.doc");
		// nothing stored yet: the control starts a blank document
		assertEquals(0, download("activexDownloadFile", token.get("userId"), token.get("cToken")).getContentLength());
		assertEquals("ok", upload("activexUploadFile", token, new byte[] { 'V', '1' }));
		// An unsaved work's upload lands in the temp folder, named "-", then the user id, then "$"
		// and the encoded file name.
		File temp = new File(dir("/word/temp"), "-" + ADMIN + "$%u6B63%u6587.doc");
		assertTrue(temp.exists());

		// Saving moves the temp file into the word folder under the new workid.
		String workid = save("ax save");
		assertFalse(temp.exists());
		File stored = new File(dir("/word/word"), workid + "$%u6B63%u6587.doc");
		assertArrayEquals(new byte[] { 'V', '1' }, FileCopyUtils.copyToByteArray(stored));
		String opened = call("workController", "openWork", workid, 0);
		// openWork lists the Word field with the file name as its value.
		assertTrue(opened.contains("\"name\":\"" + field + "\",") && opened.contains("\"value\":\"正文.doc\""));

		call("workController", "workEdit", workid);
		token = cToken(Long.parseLong(workid), "edit", "正文.doc");
		assertArrayEquals(new byte[] { 'V', '1' },
				download("activexDownloadFile", token.get("userId"), token.get("cToken")).getContentAsByteArray());
		// The other upload path overwrites the same stored file.
		assertEquals("ok", upload("activexUploadFile000", token, new byte[] { 'V', '2' }));
		assertArrayEquals(new byte[] { 'V', '2' }, FileCopyUtils.copyToByteArray(stored));
		// the exchange is over: the token is spent
		assertEquals(403, mvc.perform(multipart("/taioa/activexUploadFile").file("file", new byte[] { 'X' })
				.param("userId", ADMIN).param("cToken", (String) token.get("cToken"))).andReturn().getResponse()
				.getStatus());
		// The refused upload left the stored file unchanged.
		assertArrayEquals(new byte[] { 'V', '2' }, FileCopyUtils.copyToByteArray(stored));
	}

	@Test
	public void aPrintTokenServesThePrintTemplate() throws Exception {
		String workid = savedWork("ax print");
		byte[] docx = { 'P', 'K', 3, 4, 9 };
		Map<String, String> fields = fields("token", token());
		assertEquals(true, form("baseDataController", "uploadPrintTemplate", fields,
				new MockMultipartFile("upload", "axprint.docx", "application/octet-stream", docx)).get("success"));
		// workPrint111 answers userId and cToken itself, so no getCToken call is needed.
		Map<String, Object> print = call("workController", "workPrint111", workid, "axprint.docx");
		assertEquals(100, print.get("code"));
		assertArrayEquals(docx, download("activexDownloadFile", print.get("userId"), print.get("cToken"))
				.getContentAsByteArray());
		// the template folder is shared by the whole run
		call("baseDataController", "delPrintTemplate", "axprint.docx", token());
	}

	/** Signs in as admin and saves a new draft of the class's flow; answers its id. */
	private String savedWork(String subject) throws Exception {
		login();
		prepareFlow();
		call("workController", "createWork", flowId);
		return save(subject);
	}

	/** newWorkSave of the session's new work, then its id from the drafts list, as the client does. */
	private String save(String subject) throws Exception {
		// The -1 names the session's new work, and the field values are left empty.
		Map<String, Object> saved = call("workController", "newWorkSave", -1, new HashMap<String, Object>(), subject,
				"普通", "普通", token());
		assertEquals(100, saved.get("code"));
		// The id is looked up by subject in the drafts list, so each test uses its own subject to
		// make the match unique.
		for (Map<String, Object> row : records(store("workListController", "listDrafts", "createtime"))) {
			if (subject.equals(row.get("subject"))) {
				return (String) row.get("workid");
			}
		}
		// No draft with that subject fails the test.
		throw new AssertionError(subject);
	}

	private void prepareFlow() throws Exception {
		// Only the first call publishes; admin must already be signed in.
		if (flowId == null) {
			Form form = publishForm("ax正文单", "textfield:标题", "wordeditor:正文");
			field = form.fields.get("正文");
			flowId = usableFlow("ax正文", form, ADMIN);
		}
	}

	private Map<String, Object> cToken(long workid, String type, String fileNameFull) throws Exception {
		return call("wordEditorController", "getCToken", workid, type, fileNameFull, field);
	}

	/** The control's download: no session cookie, only userId and cToken. */
	private MockHttpServletResponse download(String path, Object userId, Object cToken) throws Exception {
		// No session is attached: the control proves itself only by userId and cToken.
		return mvc.perform(get("/taioa/" + path).param("userId", (String) userId).param("cToken", (String) cToken))
				.andReturn().getResponse();
	}

	/** The control's upload: multipart, no session cookie. */
	private String upload(String path, Map<String, Object> token, byte[] content) throws Exception {
		return mvc.perform(multipart("/taioa/" + path).file("file", content).param("userId", (String) token.get("userId"))
				.param("cToken", (String) token.get("cToken"))).andReturn().getResponse().getContentAsString();
	}

	private File dir(String path) {
		// The per-account folder under the webapp's real path, named for the account id that login
		// puts in the session.
		return new File(wac.getServletContext().getRealPath(path), "1000001");
	}
}
