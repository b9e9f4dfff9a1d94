/*
 * Runs the file-cabinet controller against one set of users and one published form, made at the
 * first @Before and kept in static fields for the whole class. The cabinet helper creates cabinets
 * as the admin with fcKeeper as administrator, and fcKeeper creates the folders, giving editor,
 * author and reader rights as user ids. Tests switch users with signIn, each time in a new
 * session, and check what the tree, the lists and refused calls show to each user. Documents are
 * filed in two steps: createWorkFile prepares an unsaved document numbered -1, and newWorkFileSave
 * stores it with its catalogue fields.
 */
package com.ralnozo.oa.filecab.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnozo.oa.FlowTest;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockMultipartFile;

/**
 * The file cabinet: cabinets and folders with their admin/editor/author/reader rights, documents
 * filed directly into a folder, their lists, searches, opening, editing and deleting, and works
 * archived into a folder when their flow ends.
 */
public class FilecabTest extends FlowTest {

	/**
	 * The two cabinet types. A folder takes its cabinet's type, and documents cannot be filed
	 * directly into a READ_ONLY cabinet.
	 */
	private static final String EDITABLE = "可编辑库", READ_ONLY = "只读库";

	/** The users of this class (fcKeeper administers the cabinets) and its form, made once. */
	private static String keeper, editor, author, reader, nobody;

	/**
	 * Its id names the form in createWorkFile. Its fields map each descr, such as 名称, to the
	 * column and item name where the value is stored.
	 */
	private static Form register;

	@Test
	public void cabinetsAndFoldersAreMadeOpenedChangedAndDeleted() throws Exception {
		// cabinet leaves the admin signed in. The folder is then made by fcKeeper, the cabinet's
		// administrator.
		String cab = cabinet("fc管理柜", EDITABLE);
		signIn("fcKeeper");
		Map<String, Object> folder = folder(cab, "fc卷", "", editor, author, reader);
		String id = (String) folder.get("id");
		// A new folder reports its parent, takes the cabinet's type and is last, while the cabinet
		// stops being last.
		assertEquals(cab, folder.get("parentid"));
		assertEquals(EDITABLE, folder.get("type"));
		assertEquals(true, folder.get("islast"));
		assertEquals(false, treeItem(cab).get("islast"));

		// openFolder answers the rights holders by name, and the reader ids joined with a trailing
		// comma.
		Map<String, Object> opened = (Map<String, Object>) map("filecabController", "openFolder", id).get("f");
		assertEquals("fc卷", opened.get("title"));
		assertEquals("fcEditor", opened.get("editor"));
		assertEquals("fcAuthor", opened.get("author"));
		assertEquals("fcReader", opened.get("reader"));
		assertEquals(reader + ",", opened.get("readerId"));

		// updateFolder replaces fcReader with fcNobody as reader, and the answered folder shows
		// readerids as nobody's id and a comma.
		Map<String, Object> result = call("filecabController", "updateFolder", id,
				rights("fc卷", "", editor, author, nobody), token());
		assertEquals(100, result.get("code"));
		assertEquals(nobody + ",", ((Map<String, Object>) result.get("folder")).get("readerids"));
		signIn("fcNobody");
		// The new reader now sees the folder in the tree, and the former reader no longer does.
		assertEquals(true, treeIds().contains(id));
		signIn("fcReader");
		assertFalse(treeIds().contains(id));

		signIn("fcKeeper");
		// deleteFolder takes the parent first. folderIsLast true means the parent has no folders
		// left, which the tree then shows.
		result = call("filecabController", "deleteFolder", cab, id, token());
		assertEquals(100, result.get("code"));
		assertEquals(true, result.get("folderIsLast"));
		assertEquals(true, treeItem(cab).get("islast"));
		signIn("admin");
		// The cabinet itself is deleted by the admin.
		assertEquals(100, map("filecabController", "deleteFilecab", cab, token()).get("code"));
		assertFalse(treeIds().contains(cab));
	}

	@Test
	public void treesAndListsShowWhatTheUserMaySee() throws Exception {
		String cab = cabinet("fc可见柜", EDITABLE);
		String archive = cabinet("fc档案柜", READ_ONLY);
		signIn("fcKeeper");
		String shared = id(folder(cab, "fc共享卷", "", editor, author, reader));
		// This folder has no editor, author or reader, so fcReader does not see it below.
		String closed = id(folder(cab, "fc封闭卷", "", "", "", ""));
		// This folder lets fcReader read it inside a READ_ONLY cabinet.
		String archived = id(folder(archive, "fc档案卷", "", "", "", reader));
		assertTrue(treeIds().containsAll(ids(cab, shared, closed, archive, archived)));
		assertTrue(cabinetIds().containsAll(ids(cab, archive)));
		// The cabinet's folderList answers both folders with shared first. ids compares order as
		// well.
		assertEquals(ids(shared, closed), ids(records(store("filecabController", "folderList", "filecabsn", "id", cab))));
		// The archive picker lists the READ_ONLY cabinet and its folder but not the editable
		// cabinet or its folder.
		List<String> selectable = ids((List<Map<String, Object>>) call("filecabController", "getFileTreeForSelectArchdb"));
		assertTrue(selectable.containsAll(ids(archive, archived)));
		assertFalse(selectable.contains(cab) || selectable.contains(shared));

		// a reader of a folder sees it and the cabinets above it in the tree, not in the cabinet list
		signIn("fcReader");
		List<String> tree = treeIds();
		assertTrue(tree.containsAll(ids(cab, shared, archive, archived)));
		assertFalse(tree.contains(closed));
		assertFalse(cabinetIds().contains(cab));
		// folderList is filtered the same way, down to the one folder fcReader reads.
		assertEquals(ids(shared), ids(records(store("filecabController", "folderList", "filecabsn", "id", cab))));
		signIn("fcNobody");
		tree = treeIds();
		assertFalse(tree.contains(cab) || tree.contains(shared) || tree.contains(archive));
		assertFalse(cabinetIds().contains(cab));
		assertEquals(0, records(store("filecabController", "folderList", "filecabsn", "id", cab)).size());

		// a reader of the cabinet sees it listed and every folder below it
		signIn("fcKeeper");
		// Cabinets are changed through updateFolder too; here fcReader becomes a reader of the
		// whole cabinet.
		assertEquals(100, map("filecabController", "updateFolder", cab, rights("fc可见柜", keeper, "", "", reader),
				token()).get("code"));
		signIn("fcReader");
		assertTrue(cabinetIds().contains(cab));
		assertTrue(treeIds().contains(closed));
		assertEquals(ids(shared, closed), ids(records(store("filecabController", "folderList", "filecabsn", "id", cab))));

		// the system admin sees every cabinet
		signIn("admin");
		assertTrue(treeIds().containsAll(ids(cab, archive)));
		assertTrue(cabinetIds().containsAll(ids(cab, archive)));
	}

	@Test
	public void aDocumentIsFiledDirectlyIntoAFolder() throws Exception {
		String folder = sharedFolder("fc立卷柜");
		signIn("fcAuthor");
		// getAllForm must list the class's form, by id and name, among the forms offered for
		// filing.
		List<Map<String, Object>> forms = records(store("filecabController", "getAllForm", "formName"));
		boolean listed = false;
		for (Map<String, Object> f : forms) {
			listed |= register.id.equals(f.get("id")) && "fc登记表".equals(f.get("formName"));
		}
		assertTrue(listed);
		// createWorkFile answers JSON text. workid -1 marks the unsaved document, rootin 1 a
		// document filed directly, and the save must send back its token.
		Map<String, Object> created = JSON.readValue((String) call("filecabController", "createWorkFile", folder,
				register.id), Map.class);
		Map<String, Object> workinfo = (Map<String, Object>) created.get("workinfo");
		assertEquals("-1", workinfo.get("workid"));
		assertEquals(1, workinfo.get("rootin"));
		assertEquals(2, ((List) created.get("reference")).size());
		// After -1 and the form values come subject, filedesc, docsn, fileseculevel, responser and
		// formationtime. The empty responser is filled with the signed-in user's name.
		Map<String, Object> result = call("filecabController", "newWorkFileSave", -1, values("名称", "合同", "份数", 3),
				"fc采购合同", "采购", "HT-1", "秘密", "", "2026-03-01T00:00:00", created.get("token"));
		assertEquals(100, result.get("code"));

		// The stored row is checked directly: it sits in the folder and is marked arched.
		Map<String, Object> work = db().queryForMap("select * from basework where subject='fc采购合同'");
		assertEquals(Long.valueOf(folder), work.get("folderid"));
		assertEquals(true, work.get("arched"));
		assertEquals(1, work.get("rootin"));
		assertEquals("采购", work.get("filedesc"));
		assertEquals("HT-1", work.get("docsn"));
		assertEquals("秘密", work.get("fileseculevel"));
		assertEquals("fcAuthor", work.get("responser"));
		// formationtime is compared on its first ten characters, the date part.
		assertEquals("2026-03-01", String.valueOf(work.get("formationtime")).substring(0, 10));
		// Form values land in basework columns named by register.fields.
		assertEquals("合同", work.get(register.fields.get("名称")));
		assertEquals(3, ((Number) work.get(register.fields.get("份数"))).intValue());
		// The folder stops being empty in the tree.
		assertEquals(false, treeItem(folder).get("isempt"));
	}

	@Test
	public void filedDocumentsAreListedAndSearched() throws Exception {
		String folder = sharedFolder("fc查找柜");
		signIn("fcAuthor");
		String first = file(folder, "fc查找甲", "HT-7", "张三", "2026-01-10T00:00:00");
		String second = file(folder, "fc查找乙", "HT-8", "李四", "2026-02-10T00:00:00");
		// The folder's parent, read from the tree, is the cabinet used as a wider search scope.
		String cab = (String) treeItem(folder).get("parentid");

		signIn("fcReader");
		List<Map<String, Object>> files = records(store("filecabController", "fileList", "formationtime", "id", folder));
		// fileList sorted by formationtime puts the document formed 2026-02-10 before the one
		// formed 2026-01-10.
		assertEquals(ids(second, first), ids(files));
		assertEquals("HT-8", files.get(0).get("docsn"));
		assertEquals("李四", files.get(0).get("responser"));

		// The findFileList scope may be a cabinet, which covers its folders, a single folder, or
		// root. subject matches part of the title.
		assertEquals(ids(first), find("folderid", cab, "subject", "查找甲"));
		assertEquals(ids(second), find("folderid", folder, "docsn", "HT-8"));
		assertEquals(ids(first), find("folderid", "root", "responser", "张三"));
		assertEquals(ids(second, first), find("folderid", cab, "creator", "fcAuthor"));
		// date1 and date2 bound the formation date: 2026-02-01 to 2026-02-10 takes in only the
		// second document, formed on the range's last day.
		assertEquals(ids(second), find("folderid", cab, "date1", "2026-02-01", "date2", "2026-02-10"));
		// date3 and date4 set a range in 2000 that holds neither document.
		assertEquals(ids(), find("folderid", cab, "date3", "2000-01-01", "date4", "2000-01-02"));

		// searchFileList type 0 matches a keyword; type 1 matches catalogue fields such as docsn
		// and responser together.
		assertEquals(ids(second), search("type", 0, "keyword", "查找乙"));
		assertEquals(ids(first), search("type", 1, "docsn", "HT-7", "responser", "张三"));
		// fcNobody has no right to the folder, so neither search finds anything, even from root.
		signIn("fcNobody");
		assertEquals(ids(), find("folderid", "root", "subject", "fc查找"));
		assertEquals(ids(), search("type", 0, "keyword", "fc查找"));
	}

	@Test
	public void aFiledDocumentOpensWithItsFormValuesToolbarAndCatalogue() throws Exception {
		String folder = sharedFolder("fc打开柜");
		signIn("fcAuthor");
		String id = file(folder, "fc打开", "HT-9", "王五", "2026-03-05T00:00:00");
		signIn("fcEditor");
		// readOnly false asks for the editing view, here by an editor.
		Map<String, Object> opened = open(id, false);
		assertEquals("合同", itemValue(opened, register.fields.get("名称")));
		Map<String, Object> workinfo = (Map<String, Object>) opened.get("workinfo");
		assertEquals(id, workinfo.get("workid"));
		assertEquals("fc打开", workinfo.get("subject"));
		assertEquals("HT-9", workinfo.get("docsn"));
		assertEquals("王五", workinfo.get("responser"));
		assertEquals(folder, workinfo.get("folderid"));
		assertEquals(1, workinfo.get("rootin"));
		// The editing view carries two reference entries and a file_edit button. The reader's view
		// in a later test has no reference.
		assertEquals(2, ((List) opened.get("reference")).size());
		assertEquals("fc登记表", opened.get("title"));
		assertTrue(buttons(opened).contains("file_edit"));
		assertTrue(opened.get("token") != null && opened.get("attachList") != null);
	}

	@Test
	public void aFiledDocumentIsEditedAndItsCatalogueChanged() throws Exception {
		String folder = sharedFolder("fc编辑柜");
		signIn("fcAuthor");
		String id = file(folder, "fc编辑", "HT-10", "赵六", "2026-03-06T00:00:00");
		signIn("fcEditor");
		// workFileEdit locks the document for the editor, which shows as unlocked turning false.
		Map<String, Object> edit = call("filecabController", "workFileEdit", id);
		assertEquals(100, edit.get("code"));
		assertEquals("HT-10", ((Map<String, Object>) edit.get("workinfo")).get("docsn"));
		assertEquals(false, db().queryForObject("select unlocked from basework where id=" + id, Boolean.class));
		// workFileSave, with the token from workFileEdit, stores the values and releases the lock.
		assertEquals(100, map("filecabController", "workFileSave", id, values("名称", "改后合同", "份数", 5),
				edit.get("token")).get("code"));
		assertEquals("改后合同", itemValue(open(id, true), register.fields.get("名称")));
		assertEquals(true, db().queryForObject("select unlocked from basework where id=" + id, Boolean.class));
		// a save without the lock is refused and changes nothing; the lock of a user who is not online passes on
		call("filecabController", "workFileEdit", id);
		signIn("fcKeeper");
		assertEquals("B002", refused("workFileSave", id, values("名称", "未锁"), token()));
		assertEquals("改后合同", itemValue(open(id, true), register.fields.get("名称")));
		assertEquals(100, map("filecabController", "workFileEdit", id).get("code"));
		// lockedUser is read as text so it compares with fcKeeper's string id.
		assertEquals(keeper, db().queryForObject("select cast(lockedUser as char) from basework where id=" + id,
				String.class));

		// updateSubject rewrites the catalogue. The empty responser is filled with fcKeeper, the
		// user making the change.
		assertEquals(100, map("filecabController", "updateSubject", id, "新主题词", "HT-11", "机密", "",
				"2026-04-01T00:00:00", token()).get("code"));
		Map<String, Object> workinfo = (Map<String, Object>) open(id, true).get("workinfo");
		assertEquals("新主题词", workinfo.get("filedesc"));
		assertEquals("HT-11", workinfo.get("docsn"));
		assertEquals("机密", workinfo.get("fileseculevel"));
		assertEquals("fcKeeper", workinfo.get("responser"));
	}

	@Test
	public void filedDocumentsAreDeletedWithTheirFiles() throws Exception {
		String folder = sharedFolder("fc删除柜");
		signIn("fcAuthor");
		// The answer is not needed here; the call prepares the unsaved document that the upload
		// and the save refer to as -1.
		call("filecabController", "createWorkFile", folder, register.id);
		// The attachment is uploaded through the work controller for workid -1, before the
		// document exists.
		Map<String, Object> upload = form("workController", "uploadAttach", fields("workid", "-1", "token", token()),
				new MockMultipartFile("upload", "fc附件.txt", "text/plain", "x".getBytes("UTF-8")));
		Map<String, Object> attach = ((List<Map<String, Object>>) upload.get("attachList")).get(0);
		assertEquals(100, map("filecabController", "newWorkFileSave", -1, values("名称", "带附件"), "fc带附件", "", "",
				"", "", null, token()).get("code"));
		String first = db().queryForObject("select cast(id as char) from basework where subject='fc带附件'", String.class);
		// After the save, the attachment sits in the account's commonAttach folder under its name
		// followed by real.
		File kept = new File(wac.getServletContext().getRealPath("/attach/commonAttach/1000001"),
				"fc附件.txt" + attach.get("real"));
		assertTrue(kept.exists());
		String second = file(folder, "fc无附件", "", "", null);

		signIn("fcKeeper");
		// deleteWorkFile takes the folder and then the document. folderIsEmpt stays false while
		// the second document remains.
		Map<String, Object> result = call("filecabController", "deleteWorkFile", folder, first, token());
		assertEquals(100, result.get("code"));
		assertEquals(false, result.get("folderIsEmpt"));
		// The document's attachment file is deleted with it.
		assertFalse(kept.exists());
		result = call("filecabController", "deleteWorkFile", folder, second, token());
		assertEquals(true, result.get("folderIsEmpt"));
		assertEquals(0, records(store("filecabController", "fileList", "formationtime", "id", folder))
				.size());
		assertEquals(true, treeItem(folder).get("isempt"));
	}

	@Test
	public void aWorkWhoseFlowEndsLandsInTheArchiveFolder() throws Exception {
		String archive = cabinet("fc归档柜", READ_ONLY);
		signIn("fcKeeper");
		String folder = id(folder(archive, "fc归档卷", "", "", "", reader));
		signIn("admin");
		// flowInfo, usableFlow and the step helpers come from FlowTest. archtype and archdb are
		// set so the finished work is archived into this folder.
		Map<String, Object> info = flowInfo("fc归档流程", register, ROOT_DEPT, ADMIN);
		info.put("archtype", 2);
		info.put("archdb", folder);
		// One step, 拟稿, handled by the admin, runs between start and end.
		String flow = usableFlow(info, startStep(), workStep("a", "拟稿", ADMIN), endStep(), direction("start", "a"),
				direction("a", "end"));

		// newWorkSave stores a draft, and its id is then found in the admin's drafts by subject.
		Map<String, Object> created = JSON.readValue((String) call("workController", "createWork", flow), Map.class);
		assertEquals(100, map("workController", "newWorkSave", -1, values("名称", "归档件"), "fc归档件", "一般", "一般",
				created.get("token")).get("code"));
		String id = null;
		for (Map<String, Object> draft : records(store("workListController", "listDrafts", "createtime"))) {
			if ("fc归档件".equals(draft.get("subject"))) {
				id = String.valueOf(draft.get("workid"));
			}
		}
		// Submitting the only step ends the flow, which files the work into the archive folder.
		assertEquals(100, map("workController", "workSubmit", id, 0, "", null, "", token()).get("code"));

		signIn("fcReader");
		assertEquals(ids(id), ids(records(store("filecabController", "fileList", "formationtime", "id", folder))));
		Map<String, Object> workinfo = (Map<String, Object>) open(id, true).get("workinfo");
		// A work that arrives from a flow has rootin 0, unlike a directly filed one, and it keeps
		// its flow history.
		assertEquals(0, workinfo.get("rootin"));
		assertTrue(((String) workinfo.get("flowhistory")).contains("拟稿"));
		assertEquals(false, treeItem(folder).get("isempt"));
	}

	@Test
	public void rightsOfAdminEditorAuthorAndReaderAreKept() throws Exception {
		String folder = sharedFolder("fc权限柜");
		String cab = cabinetOf(folder);
		signIn("fcKeeper");
		// Administering a cabinet does not let fcKeeper create one.
		assertEquals("B002", refused("createFilecab", rights("fc越权柜", keeper, "", "", ""), token()));
		signIn("fcAuthor");
		// An author may file documents but may not create folders, change the catalogue or delete,
		// as the next lines show.
		String id = file(folder, "fc权限件", "HT-12", "", null);
		assertEquals("B002", refused("createFolder", cab, rights("fc越权卷", "", "", "", ""), token()));
		// updateSubject by an author is refused with B304.
		assertEquals("B304", refused("updateSubject", id, "", "", "", "", null, token()));
		assertEquals("B002", refused("deleteWorkFile", folder, id, token()));
		signIn("fcEditor");
		assertTrue(buttons(open(id, false)).contains("file_edit"));
		// An editor may open a document for editing, yet still may not delete it.
		assertEquals("B002", refused("deleteWorkFile", folder, id, token()));
		signIn("fcReader");
		Map<String, Object> opened = open(id, false);
		assertFalse(buttons(opened).contains("file_edit"));
		// A reader's view has no reference and no file_edit button, and a reader may not file
		// documents.
		assertEquals(null, opened.get("reference"));
		assertEquals("B002", refused("createWorkFile", folder, register.id));
		signIn("fcNobody");
		// fcNobody may not open a document even read-only, nor file one, nor change the folder's
		// rights.
		assertEquals("B002", refused("openWorkFile", id, true));
		assertEquals("B002", refused("createWorkFile", folder, register.id));
		assertEquals("B002", refused("updateFolder", folder, rights("x", nobody, "", "", ""), token()));
	}

	@Test
	public void foldersHoldingDocumentsAndFoldersThatAreNotLastAreRefused() throws Exception {
		String folder = sharedFolder("fc规则柜");
		String cab = cabinetOf(folder);
		signIn("fcAuthor");
		file(folder, "fc规则件", "", "", null);
		signIn("fcKeeper");
		// A cabinet that has folders cannot take documents directly: B302.
		assertEquals("B302", refused("createWorkFile", cab, register.id));
		// A folder holding documents cannot get sub-folders (B301) and cannot be deleted (B303).
		assertEquals("B301", refused("createFolder", folder, rights("fc下级卷", "", "", "", ""), token()));
		assertEquals("B303", refused("deleteFolder", cab, folder, token()));
		String upper = id(folder(cab, "fc上级卷", "", "", "", ""));
		String lower = id(folder(upper, "fc下级卷", "", "", "", ""));
		// A folder that has a sub-folder is refused as well. Once the lower folder is gone, upper
		// is last again and can be deleted.
		assertEquals("B303", refused("deleteFolder", cab, upper, token()));
		assertEquals(true, map("filecabController", "deleteFolder", upper, lower, token()).get("folderIsLast"));
		assertEquals(100, map("filecabController", "deleteFolder", cab, upper, token()).get("code"));
		String archive = cabinet("fc只读规则柜", READ_ONLY);
		signIn("fcKeeper");
		// Filing directly into a READ_ONLY cabinet is refused with B304.
		assertEquals("B304", refused("createWorkFile", archive, register.id));
		signIn("admin");
		// A cabinet that still has folders cannot be deleted, even by the admin.
		assertEquals("B303", refused("deleteFilecab", cab, token()));
	}

	// ---------- helpers of this class ----------

	/** Signs in as admin, making this class's users and form the first time. */
	@Before
	public void users() throws Exception {
		login();
		// JUnit builds a new instance for each test, so static fields carry the users and the form
		// across tests, and a null keeper marks the first run.
		if (keeper == null) {
			keeper = newUser("fcKeeper");
			editor = newUser("fcEditor");
			author = newUser("fcAuthor");
			reader = newUser("fcReader");
			nobody = newUser("fcNobody");
			register = publishForm("fc登记表", "textfield:名称", "numberfield:份数");
		}
	}

	private void signIn(String shortname) throws Exception {
		newSession();
		// The admin has its own password; every user made by newUser has pw.
		assertTrue(login(shortname, shortname.equals("admin") ? "123456" : "pw"));
	}

	/** As admin, a new cabinet administered by fcKeeper; answers its id. */
	private String cabinet(String title, String type) throws Exception {
		// Leaves the admin signed in, so callers that go on as another user sign in again.
		signIn("admin");
		// fcKeeper is the cabinet's only administrator, with no editor, author or reader.
		Map<String, Object> values = rights(title, keeper, "", "", "");
		values.put("type", type);
		Map<String, Object> result = call("filecabController", "createFilecab", values, token());
		assertEquals(100, result.get("code"));
		// The cabinet's id comes from newFilecab in the answer.
		return id((Map<String, Object>) result.get("newFilecab"));
	}

	/** A cabinet and, made by fcKeeper, a folder with fcEditor, fcAuthor, fcReader; answers the folder. */
	private String sharedFolder(String cabinet) throws Exception {
		String cab = cabinet(cabinet, EDITABLE);
		signIn("fcKeeper");
		// Leaves fcKeeper signed in. The folder's title is the cabinet's with 卷 appended.
		return id(folder(cab, cabinet + "卷", "", editor, author, reader));
	}

	private String cabinetOf(String folder) throws Exception {
		// Signs in as fcKeeper, who sees the cabinets it administers, so the folder's entry can be
		// found in the tree.
		signIn("fcKeeper");
		return (String) treeItem(folder).get("parentid");
	}

	private Map<String, Object> folder(String parent, String title, String admin, String editor, String author,
			String reader) throws Exception {
		// parent may be a cabinet or a folder. Rights are user ids, with empty strings for none.
		Map<String, Object> result = call("filecabController", "createFolder", parent,
				rights(title, admin, editor, author, reader), token());
		assertEquals(100, result.get("code"));
		return (Map<String, Object>) result.get("newFolder");
	}

	private static Map<String, Object> rights(String title, String admin, String editor, String author,
			String reader) {
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("title", title);
		// Every cabinet and folder here gets filecabsn 1 and the remark r.
		values.put("filecabsn", 1);
		values.put("remark", "r");
		values.put("adminId", admin);
		values.put("editorId", editor);
		values.put("authorId", author);
		values.put("readerId", reader);
		return values;
	}

	/** Files a document of the class's form (名称 合同) into the folder; answers its id. */
	private String file(String folder, String subject, String docsn, String responser, String formationtime)
			throws Exception {
		// Comes first so that the save's -1 names a prepared document; its answer is ignored.
		call("filecabController", "createWorkFile", folder, register.id);
		assertEquals(100, map("filecabController", "newWorkFileSave", -1, values("名称", "合同", "份数", 1), subject, "",
				docsn, "", responser, formationtime, token()).get("code"));
		// The document is found by subject, so each subject filed in the class must be unique:
		// queryForObject fails when more than one row matches.
		return db().queryForObject("select cast(id as char) from basework where subject=?", String.class, subject);
	}

	/** Form values by descr of the class's form. */
	private static Map<String, Object> values(Object... pairs) {
		Map<String, Object> values = new HashMap<String, Object>();
		for (int i = 0; i < pairs.length; i += 2) {
			// Keys are looked up in register.fields, so this works only once users() has published
			// the form. A descr the form lacks becomes a null key.
			values.put(register.fields.get(pairs[i]), pairs[i + 1]);
		}
		return values;
	}

	private Map<String, Object> open(String id, boolean readOnly) throws Exception {
		// openWorkFile answers JSON text, and readOnly picks the reading or the editing view.
		return JSON.readValue((String) call("filecabController", "openWorkFile", id, readOnly), Map.class);
	}

	private static Object itemValue(Map<String, Object> opened, String name) {
		// Answers the value of the first item with this name, or null when none matches.
		for (Map<String, Object> item : (List<Map<String, Object>>) opened.get("items")) {
			if (name.equals(item.get("name"))) {
				return item.get("value");
			}
		}
		return null;
	}

	private static List<String> buttons(Map<String, Object> opened) {
		List<String> buttons = new ArrayList<String>();
		for (Map<String, Object> button : (List<Map<String, Object>>) opened.get("tbar")) {
			// Toolbar buttons are identified by itemId, such as file_edit.
			buttons.add((String) button.get("itemId"));
		}
		return buttons;
	}

	private Map<String, Object> map(String action, String method, Object... data) throws Exception {
		return call(action, method, data);
	}

	/** The message code of a refused call. */
	private String refused(String method, Object... data) throws Exception {
		// rpc gives the raw answer, so the refusal is checked to be of type exception before its
		// message is cut to the four-character code, such as B002.
		Map<String, Object> response = rpc("filecabController", method, data);
		assertEquals("exception", response.get("type"));
		return String.valueOf(response.get("message")).substring(0, 4);
	}

	private List<String> find(Object... params) throws Exception {
		// findFileList is sorted by formationtime, and params are name, value pairs such as
		// folderid and subject.
		return ids(records(store("filecabController", "findFileList", "formationtime", params)));
	}

	private List<String> search(Object... params) throws Exception {
		return ids(records(store("filecabController", "searchFileList", "createtime", params)));
	}

	private Map<String, Object> treeItem(String id) throws Exception {
		// Scans the flat tree answer and returns null when the item is not visible to the
		// signed-in user.
		for (Map<String, Object> item : (List<Map<String, Object>>) call("filecabController", "getFileTree")) {
			if (id.equals(item.get("id"))) {
				return item;
			}
		}
		return null;
	}

	private List<String> treeIds() throws Exception {
		return ids((List<Map<String, Object>>) call("filecabController", "getFileTree"));
	}

	private List<String> cabinetIds() throws Exception {
		return ids(records(store("filecabController", "filecabList", "filecabsn")));
	}

	private static String id(Map<String, Object> item) {
		return (String) item.get("id");
	}

	private static List<String> ids(List<Map<String, Object>> items) {
		List<String> ids = new ArrayList<String>();
		// A null list counts as empty.
		for (Map<String, Object> item : items == null ? new ArrayList<Map<String, Object>>() : items) {
			ids.add(id(item));
		}
		return ids;
	}

	private static List<String> ids(String... ids) {
		// Arrays.asList keeps the given order, and List.equals compares element by element, so
		// assertEquals against these ids checks order too.
		return Arrays.asList(ids);
	}
}
