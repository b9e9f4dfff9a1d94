/*
 * Exercises the mail controller through Ext Direct calls, multipart uploads and attachment
 * downloads on the in-process client. Tests switch between the admin's and new users' sessions to
 * check each side's folders. A GreenMail rule gives every test fresh SMTP, POP3 and IMAP servers;
 * saveServer copies their ports into mail accounts, and deliver places prepared MIME messages
 * straight into a mailbox. waitFor polls until asynchronous sending or fetching shows up in the
 * lists. Attachments pass between upload, sendMail or saveDraft, and download as
 * "fileName;randomName" strings.
 */
package com.ralnozo.oa.mail.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetup;
import com.ralnozo.oa.DirectTest;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.junit.Rule;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.util.FileCopyUtils;

/**
 * Internal mail, drafts, folders, address book and mail accounts; outer mail against a GreenMail
 * server (SMTP, POP3 and IMAP on free local ports) started for each test.
 */
public class MailTest extends DirectTest {

	/**
	 * dynamicPort makes each server take a free port rather than the number given. saveServer
	 * reads the ports actually in use.
	 */
	@Rule
	public final GreenMailRule greenMail = new GreenMailRule(new ServerSetup[] {
			new ServerSetup(3025, "localhost", "smtp").dynamicPort(),
			new ServerSetup(3110, "localhost", "pop3").dynamicPort(),
			new ServerSetup(3143, "localhost", "imap").dynamicPort() });

	@Test
	public void draftKeepsItsAttachmentsAndInlineImage() throws Exception {
		login();
		// Uploaded without a draft id, the file waits for a draft not yet saved and is handed to
		// saveDraft as its attachment string.
		String first = attachs(upload("a.txt", "first", null));
		// The editor's image upload answers JSON whose url is placed in the draft's HTML.
		String image = (String) JSON.readValue(mvc.perform(multipart("/taioa/ueditorMain")
				.file(new MockMultipartFile("upfile", "p.png", "image/png", new byte[] { 1, 2 }))
				.param("action", "uploadimage").session(session)).andReturn().getResponse().getContentAsString(),
				Map.class).get("url");
		Map<String, String> values = fields("subject", "Plan", "to", "", "toid", "",
				"text", "<p>see<img src=\"" + image + "\"/></p>");
		assertEquals(100, mail("saveDraft", null, values, first, token()).get("code"));
		Map<String, Object> draft = box("draftList").get(0);
		String id = (String) draft.get("id");
		assertEquals(true, draft.get("hasattach"));
		String text = (String) ((Map) mail("openDraft", id).get("draft")).get("mtext");
		// The saved text points the image at ../upload/image/1000001/ plus the uploaded file's
		// name, taken after the url's last slash.
		assertTrue(text, text.contains("../upload/image/1000001/" + image.substring(image.lastIndexOf('/') + 1)));
		// an attachment added to the saved draft, which is then opened and saved again
		Map<String, Object> added = upload("b.txt", "second", id);
		assertEquals(true, added.get("isAll"));
		assertEquals(2, ((List) added.get("attachList")).size());
		// The opened text is saved back with no attachment string, and the draft still keeps both
		// files.
		values.put("text", text);
		mail("saveDraft", id, values, null, token());
		assertEquals(2, ((List) mail("openDraft", id).get("attachList")).size());
		// deleteAttach answers with what remains, and the removed file's download comes back
		// empty.
		Map<String, Object> left = mail("deleteAttach", first, id, token());
		List<Map<String, String>> list = (List<Map<String, String>>) left.get("attachList");
		assertEquals("b.txt", list.get(0).get("fileName"));
		assertEquals(1, list.size());
		assertEquals("second", new String(download(list.get(0).get("fileName") + ";" + list.get(0).get("randomName"))));
		assertEquals(0, download(first).length);
	}

	@Test
	public void internalMailReachesEachSelectedUserUnread() throws Exception {
		login();
		String u1 = newUser("mailIn1"), u2 = newUser("mailIn2"), u3 = newUser("mailIn3");
		// Creates a role, an organiz item of kind 2, holding u3 by its deptuser id, so the cc
		// below reaches u3 through the role.
		Map<String, Object> values = new HashMap<String, Object>(fields("name", "mailReaders", "userids", duid(u3)));
		values.put("sequence", 1);
		Map<String, Object> role = call("organizController", "newOrganizItem", 2, values, token());
		String roleId = (String) ((Map) ((List) role.get("newItems")).get(0)).get("id");
		// Each field has a text and an id. toid is u1's own id, ccid the role's, and bccid u2's
		// deptuser id. important set to on brings the instant message checked below.
		assertEquals(100, send(fields("subject", "Hello", "to", "mailIn1", "toid", u1, "cc", "mailReaders", "ccid", roleId,
				"bcc", "mailIn2", "bccid", duid(u2), "text", "hi", "important", "on"), null).get("code"));
		assertEquals("Hello", box("outboxList").get(0).get("subject"));
		// Each user, signed in in turn, finds the mail unread (status 0) at the top of the inbox.
		for (String user : new String[] { "mailIn1", "mailIn2", "mailIn3" }) {
			signIn(user);
			Map<String, Object> mail = box("inboxList").get(0);
			assertEquals("Hello", mail.get("subject"));
			assertEquals(0, mail.get("status"));
			// urgent mail is announced by an instant message that opens it
			assertEquals("【新邮件 急件】Hello@@@mail:" + mail.get("id"),
					records(store("imController", "messageList", "createtime")).get(0).get("message"));
		}
		// Read in the last session, mailIn3's, which has one unread mail.
		assertEquals(1, ((Map) call("baseController", "getBaseInfo")).get("unreadMailCount"));
	}

	@Test
	public void readingMarksMailReadAndSearchFindsIt() throws Exception {
		login();
		MockHttpSession admin = session;
		String u = newUser("mailRd");
		// isreplysign on makes the first opening report sign 1.
		send(fields("subject", "Budget 2026", "to", "mailRd", "toid", u, "text", "the numbers", "isreplysign", "on"),
				null);
		String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
		assertEquals(1, box("findOutboxList", "name", "mailRd", "date1", today, "date2", today).size());
		String outId = (String) box("outboxList").get(0).get("id");
		assertEquals("Budget 2026", ((Map) mail("openOutbox", outId).get("outbox")).get("subject"));
		signIn("mailRd");
		String id = (String) box("inboxList").get(0).get("id");
		Map<String, Object> first = mail("openInbox", id);
		assertEquals("the numbers", ((Map) first.get("inbox")).get("mtext"));
		assertEquals(1, first.get("sign"));
		// The second opening has no sign key, and the inbox then shows status 1.
		assertFalse(mail("openInbox", id).containsKey("sign"));
		assertEquals(1, box("inboxList").get(0).get("status"));
		assertEquals(1, box("findInboxList", "subject", "Budget", "name", "admin", "date1", today, "date2", today,
				"text", "numbers").size());
		// An end date before today excludes the mail even though the subject matches.
		assertEquals(0, box("findInboxList", "subject", "Budget", "date2", "2020-01-01").size());
		// another user's mail is not opened, and a sort that is no property name is refused
		session = admin;
		assertTrue(String.valueOf(rpc("mailController", "openInbox", id).get("message")).startsWith("B402"));
		Map<String, Object> read = new HashMap<String, Object>();
		// The sort property carries an SQL fragment instead of a property name.
		read.put("sort", Arrays.asList(fields("property", "mtime,(select 1)", "direction", "ASC")));
		assertTrue(String.valueOf(rpc("mailController", "inboxList", read).get("message")).startsWith("B402"));
	}

	@Test
	public void foldersMoveMailAndRemoveFilesWithTheirLastMail() throws Exception {
		login();
		MockHttpSession admin = session;
		String u = newUser("mailOrg");
		String file = attachs(upload("c.txt", "kept", null));
		// mailOrg is both to and bcc, yet its inbox holds one mail, as the sizes below show.
		send(fields("subject", "Star", "to", "mailOrg", "toid", u, "bcc", "mailOrg", "bccid", u, "text", "x"), file);
		signIn("mailOrg");
		String id = (String) box("inboxList").get(0).get("id");
		mail("starInbox", id, token());
		assertEquals(id, box("starInboxList").get(0).get("id"));
		// A starred mail stays in the inbox when deleted. Only after unstarInbox does deleteInbox
		// move it to the trash.
		mail("deleteInbox", id, token());
		assertEquals(1, box("inboxList").size());
		mail("unstarInbox", id, token());
		assertEquals(0, box("starInboxList").size());
		mail("deleteInbox", id, token());
		assertEquals(0, box("inboxList").size());
		String trashId = (String) box("trashList").get(0).get("id");
		// The recipient's trash copy shows an empty bcc.
		assertEquals("", ((Map) mail("openTrash", trashId).get("trash")).get("bcc"));
		mail("recoverTrash", trashId, token());
		id = (String) box("inboxList").get(0).get("id");
		assertEquals(1, ((List) mail("openInbox", id).get("attachList")).size());
		mail("deleteInbox", id, token());
		mail("emptyTrash", token());
		assertEquals(0, box("trashList").size());
		// After the recipient's trash is emptied the file still downloads, since the admin's
		// outbox copy holds it.
		assertEquals("kept", new String(download(file)));
		mail("saveDraft", null, fields("subject", "Gone", "text", ""), null, token());
		mail("deleteDraft", box("draftList").get(0).get("id"), token());
		assertEquals(0, box("draftList").size());
		// the sender's copy: the bcc outlives opening it in the trash
		session = admin;
		String outId = (String) box("outboxList").get(0).get("id");
		mail("deleteOutbox", outId, token());
		trashId = (String) box("trashList").get(0).get("id");
		// The sender opens the trashed copy before recovering it, and bcctext still names mailOrg
		// afterwards.
		mail("openTrash", trashId);
		mail("recoverTrash", trashId, token());
		outId = (String) box("outboxList").get(0).get("id");
		assertEquals("mailOrg", ((Map) mail("openOutbox", outId).get("outbox")).get("bcctext"));
		mail("deleteOutbox", outId, token());
		// Deleting the last mail that held the file removes it, so its download is empty.
		mail("deleteTrash", box("trashList").get(0).get("id"), token());
		assertEquals(0, download(file).length);
	}

	@Test
	public void addressBookKeepsContacts() throws Exception {
		login();
		Map<String, String> values = fields("name", "Ann", "email", "ann@localhost", "mobile", "1");
		// A null id adds a contact. The same values with another name add a second.
		mail("saveContact", null, values, token());
		values.put("name", "Bea");
		mail("saveContact", null, values, token());
		List<Map<String, Object>> list = records(store("mailController", "contactList", "name"));
		// Bea is first and Ann second in the list sorted on name.
		assertEquals("Bea", list.get(0).get("name"));
		String id = (String) list.get(1).get("id");
		values.put("email", "ann@example.test");
		values.put("name", "Ann");
		// Passing Ann's id updates that contact in place.
		mail("saveContact", id, values, token());
		assertEquals("ann@example.test", ((Map) mail("openContact", id).get("contact")).get("email"));
		assertEquals(2, ((List) mail("getContact").get("data")).size());
		// Several ids are joined with ':' in one delete call.
		mail("deleteContact", id + ":" + list.get(0).get("id"), token());
		assertEquals(0, records(store("mailController", "contactList", "name")).size());
	}

	@Test
	public void mailAccountsHaveOneDefault() throws Exception {
		login();
		// Both accounts are saved as default. After the second save b is default and a has lost
		// the flag.
		saveServer(null, "a@localhost", "imap", "on");
		saveServer(null, "b@localhost", "pop3", "on");
		List<Map<String, Object>> list = records(store("mailController", "serverList", "srcfrom"));
		assertEquals("b@localhost", list.get(0).get("srcfrom"));
		assertEquals(true, list.get(0).get("isdefault"));
		assertEquals(false, list.get(1).get("isdefault"));
		String id = (String) list.get(1).get("id");
		// Editing the non-default account changes its address, and the password reads back as
		// saved.
		saveServer(id, "c@localhost", "imap", null);
		Map<String, Object> server = (Map<String, Object>) mail("openServer", id).get("server");
		assertEquals("c@localhost", server.get("srcfrom"));
		assertEquals("pw", server.get("password"));
		assertEquals(2, records(store("mailController", "getServer", "username")).size());
		mail("deleteServer", id + ":" + list.get(0).get("id"), token());
		assertEquals(0, records(store("mailController", "serverList", "srcfrom")).size());
	}

	@Test
	public void outerMailArrivesAtTheMailServerWithItsAttachment() throws Exception {
		signInAllowed("mailOut");
		greenMail.setUser("out1@localhost", "out1@localhost", "pw");
		// This is the only account, and "from" is left empty, so sendMail sends through it.
		saveServer(null, "out1@localhost", "pop3", null);
		String file = attachs(upload("r.pdf", "report", null));
		// The recipient is a display name with its address in angle brackets. The server receives
		// just bob@localhost.
		assertEquals(100, send(fields("subject", "Report", "to", "Bob<bob@localhost>", "text", "<p>hello</p>",
				"isouter", "on", "from", ""), file).get("code"));
		assertTrue(greenMail.waitForIncomingEmail(10000, 1));
		MimeMessage received = greenMail.getReceivedMessages()[0];
		assertEquals("Report", received.getSubject());
		assertEquals("out1@localhost", ((InternetAddress) received.getFrom()[0]).getAddress());
		assertEquals("bob@localhost", ((InternetAddress) received.getAllRecipients()[0]).getAddress());
		// The sent message is multipart with the attachment as part 1.
		MimeBodyPart attachment = (MimeBodyPart) ((Multipart) received.getContent()).getBodyPart(1);
		assertEquals("r.pdf", attachment.getFileName());
		assertEquals("report", new String(FileCopyUtils.copyToByteArray(attachment.getInputStream())));
		// Status 1 appears only after the asynchronous send, so it is polled.
		waitFor(() -> box("outboxList").get(0).get("status").equals(1));
	}

	@Test
	public void outerMailIsFetchedOnceOverPop3AndImap() throws Exception {
		signInAllowed("mailGet");
		greenMail.setUser("p@localhost", "p@localhost", "pw");
		greenMail.setUser("i@localhost", "i@localhost", "pw");
		saveServer(null, "p@localhost", "pop3", null);
		saveServer(null, "i@localhost", "imap", null);
		// Only the POP3 mailbox gets the nested inline image. Both messages carry a file.
		deliver("p@localhost", "Report", true);
		deliver("i@localhost", "Report", false);
		mail("getOuterMail", token());
		// Two inbox rows show that both accounts were read.
		waitFor(() -> box("inboxList").size() == 2);
		for (Map<String, Object> mail : box("inboxList")) {
			// fromtext takes the sender's display name. hasattach is true for a.pdf and a.txt
			// alike.
			assertEquals(Arrays.asList(true, true, "Carol"), Arrays.asList(mail.get("isouter"), mail.get("hasattach"),
					mail.get("fromtext")));
		}
		// Only the POP3 message has an img after the bold text, so this search finds it. Its cid
		// reference became a path under ../upload/image/1000001/, and totext is the account's
		// address.
		Map<String, Object> opened = mail("openInbox", box("findInboxList", "text", "<b>hi</b><img").get(0).get("id"));
		Map<String, Object> inbox = (Map<String, Object>) opened.get("inbox");
		assertEquals("a.pdf", ((Map) ((List) opened.get("attachList")).get(0)).get("fileName"));
		String text = (String) inbox.get("mtext");
		assertTrue(text, text.contains("<b>hi</b><img src=\"../upload/image/1000001/"));
		assertEquals("p@localhost", inbox.get("totext"));
		// a later fetch brings only what came since
		deliver("p@localhost", "Later", false);
		deliver("i@localhost", "Later", false);
		mail("getOuterMail", token());
		waitFor(() -> box("findInboxList", "subject", "Later").size() == 2);
		assertEquals(4, box("inboxList").size());
	}

	@Test
	public void outerMailNeedsThePermissionAndOneChosenAccount() throws Exception {
		login();
		Map<String, String> values = fields("subject", "s", "to", "x@localhost", "text", "", "isouter", "on", "from", "");
		// In the admin's session both sending and fetching outer mail answer B401.
		assertTrue(String.valueOf(rpc("mailController", "sendMail", null, values, null, token()).get("message"))
				.startsWith("B401"));
		assertTrue(String.valueOf(rpc("mailController", "getOuterMail", token()).get("message")).startsWith("B401"));
		signInAllowed("mailAcc");
		// With no account and no from, sendMail answers 80. With two accounts and still no choice
		// it answers 90, and the outbox stays empty.
		assertEquals(80, send(values, null).get("code"));
		saveServer(null, "a@localhost", "pop3", null);
		saveServer(null, "b@localhost", "pop3", null);
		assertEquals(90, send(values, null).get("code"));
		assertEquals(0, box("outboxList").size());
		// A token that is not current refuses saveDraft with B010.
		assertTrue(String.valueOf(rpc("mailController", "saveDraft", null, values, null, "stale").get("message"))
				.startsWith("B010"));
	}

	// ---- helpers of this class

	private Map<String, Object> mail(String method, Object... data) throws Exception {
		return call("mailController", method, data);
	}

	private Map<String, Object> upload(String name, String content, String mid) throws Exception {
		// The token goes as a form field. mid, when given, ties the upload to a saved draft.
		Map<String, String> fields = fields("token", token());
		if (mid != null) {
			fields.put("mid", mid);
		}
		return form("mailController", "uploadAttach", fields,
				new MockMultipartFile("upload", name, "application/octet-stream", content.getBytes()));
	}

	/** The "fileName;randomName" list of an upload's answer, as the client sends it back. */
	private String attachs(Map<String, Object> uploaded) {
		Map<String, Object> att = ((List<Map<String, Object>>) uploaded.get("attachList")).get(0);
		return att.get("fileName") + ";" + att.get("randomName");
	}

	private byte[] download(String attachs) throws Exception {
		// Splits on ';' into the name and the stored random name. A removed file answers an empty
		// body, which tests check by length 0.
		String[] att = attachs.split(";");
		return mvc.perform(get("/taioa/downloadMailAttach").param("fileName", att[0]).param("randomName", att[1])
				.session(session)).andReturn().getResponse().getContentAsByteArray();
	}

	private Map<String, Object> send(Map<String, String> values, String attachs) throws Exception {
		// sendMail takes a null id, the form values, the attachment string or null, and a fresh
		// token.
		return mail("sendMail", null, values, attachs, token());
	}

	private List<Map<String, Object>> box(String method, Object... params) throws Exception {
		// Every folder list is read sorted on mtime, with any params as filters.
		return records(store("mailController", method, "mtime", params));
	}

	private void saveServer(String id, String address, String protocol, String isdefault) throws Exception {
		// The incoming port is POP3's unless the account is imap, and popport takes it either way.
		// For "i@localhost" with imap: username "i", pop localhost, popport the IMAP port.
		ServerSetup in = greenMail.getPop3().getServerSetup();
		if (protocol.equals("imap")) {
			in = greenMail.getImap().getServerSetup();
		}
		Map<String, String> values = fields("username", address.substring(0, address.indexOf('@')), "srcfrom",
				address, "password", "pw", "pop", "localhost", "popport", String.valueOf(in.getPort()), "smtp",
				"localhost", "smtpport", String.valueOf(greenMail.getSmtp().getPort()), "server", protocol);
		// Left out of the form when null.
		if (isdefault != null) {
			values.put("isdefault", isdefault);
		}
		mail("saveServer", id, values, token());
	}

	private String duid(String userid) {
		// Maps a user id to its deptuser id, which internalMailReachesEachSelectedUserUnread uses
		// for the role member and bcc.
		return db().queryForObject("select id from deptuser where `user`=?", String.class, Long.valueOf(userid));
	}

	/** A new client signed in as a user (password "pw"). */
	private void signIn(String shortname) throws Exception {
		newSession();
		assertTrue(login(shortname, "pw"));
	}

	/** A new user allowed outer mail, signed in in a new client. */
	private void signInAllowed(String shortname) throws Exception {
		login();
		newUser(shortname);
		signIn(shortname);
	}

	/**
	 * A message with a file (a PDF, or a text file when without image), and with an inline image as
	 * common mail programs send it: text and HTML alternatives, the HTML related to its image.
	 * (GreenMail's IMAP answers a nested part's MIME headers with its parent's, so no inline image
	 * is sent to an IMAP account.)
	 */
	private void deliver(String to, String subject, boolean image) throws Exception {
		// A Session from empty properties is enough to build the message, which goes through no
		// transport here.
		MimeMessage message = new MimeMessage(Session.getInstance(new java.util.Properties()));
		message.setFrom(new InternetAddress("carol@localhost", "Carol"));
		message.setRecipient(Message.RecipientType.TO, new InternetAddress(to));
		message.setSubject(subject);
		message.setSentDate(new java.util.Date());
		MimeBodyPart text = new MimeBodyPart();
		// Without image the body is just this HTML part.
		text.setContent("<b>hi</b>", "text/html;charset=UTF-8");
		if (image) {
			text.setContent("<b>hi</b><img src=\"cid:img1\">", "text/html;charset=UTF-8");
			MimeBodyPart png = part(new byte[] { 1, 2 }, "image/png", "p.png");
			png.setContentID("<img1>");
			MimeBodyPart related = new MimeBodyPart();
			// The related part joins the HTML and the PNG it references as cid:img1.
			related.setContent(new MimeMultipart("related", text, png));
			MimeBodyPart plain = new MimeBodyPart();
			plain.setText("hi");
			text = new MimeBodyPart();
			// The body becomes an alternative of plain "hi" and the related part.
			text.setContent(new MimeMultipart("alternative", plain, related));
		}
		// The top multipart is mixed: body, then a.pdf with image or a.txt without.
		message.setContent(new MimeMultipart(text, image ? part("pdf".getBytes(), "application/pdf", "a.pdf")
				: part("txt".getBytes(), "text/plain", "a.txt")));
		message.saveChanges();
		// Stored straight into the user's GreenMail mailbox, bypassing SMTP.
		greenMail.getManagers().getUserManager().getUserByEmail(to).deliver(message);
	}

	private MimeBodyPart part(byte[] content, String type, String name) throws Exception {
		MimeBodyPart part = new MimeBodyPart();
		// The data source sets the part's content type, and the file name marks it as an
		// attachment.
		part.setDataHandler(new DataHandler(new ByteArrayDataSource(content, type)));
		part.setFileName(name);
		return part;
	}

	/** Waits for what an @Async job of OuterMailService brings about. */
	private void waitFor(Callable<Boolean> done) throws Exception {
		// Up to 100 checks 100 ms apart, about ten seconds. The last call asserts once more, so a
		// condition still false fails the test.
		for (int i = 0; i < 100 && !done.call(); i++) {
			Thread.sleep(100);
		}
		assertTrue(done.call());
	}
}
