/*
 * Checks the editor's server side through the controller paths of the mock MVC. The first two
 * tests read the config and upload images and scrawls as the signed-in session. They then fetch
 * each returned url to compare the served bytes with what was sent. The third test puts both
 * uploads into a work's html field and links the work to a token with a direct workin row. It then
 * asks the web service bean to query that field and expects each image inlined as a data URI.
 */
package com.ralnozo.oa.ueditor.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.ralnozo.oa.FlowTest;
import com.ralnozo.oa.webService.port.TaiWebServiceImpl;

import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The rich-text editor's server side: its config, image and scrawl uploads, the serving of the
 * uploaded images, and the image type the web service reports for them once a work holds them.
 */
public class UeditorTest extends FlowTest {

	/**
	 * The main path answers plain JSON. The dialog path is the one the JSONP cases go through.
	 */
	private static final String MAIN = "/taioa/ueditorMain";

	private static final String DIALOG = "/js/ueditor/dialogs/image/ueditorMain";

	/**
	 * The bytes sent for every upload, whatever name or type each carries. Every served image is
	 * compared to them byte for byte.
	 */
	private static final byte[] PNG = { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0 };

	@Test
	public void theEditorGetsItsConfigWithOrWithoutACallback() throws Exception {
		login();
		Map<String, Object> config = JSON.readValue(answer(get(MAIN).param("action", "config")), Map.class);
		assertEquals("uploadimage", config.get("imageActionName"));
		assertEquals("upfile", config.get("imageFieldName"));
		assertEquals("uploadscrawl", config.get("scrawlActionName"));
		assertEquals("upfile", config.get("scrawlFieldName"));
		String plain = JSON.writeValueAsString(config);
		// The dialog path wraps the same config as a JSONP call, so the body must equal the plain
		// config serialized again, inside "cb_1(" and ");".
		assertEquals("cb_1(" + plain + ");", answer(get(DIALOG).param("action", "config").param("callback", "cb_1")));
		// A callback name with a dot is refused with a state message in place of a JSONP reply.
		assertEquals("{\"state\":\"callback参数名不合法\"}",
				answer(get(MAIN).param("action", "config").param("callback", "a.b")));
	}

	@Test
	public void anUploadedImageAndAScrawlAreStoredAndServed() throws Exception {
		login();
		Map<String, Object> image = upload(MAIN, "chart.png", PNG);
		assertEquals("SUCCESS", image.get("state"));
		assertEquals("chart.png", image.get("originalName"));
		// The url is built from the imageTemp folder, the folder named 1000001 and the stored name
		// the reply gives, which need not be the original name.
		assertEquals("../upload/imageTemp/1000001/" + image.get("name"), image.get("url"));
		// The url is fetched without the session, so serving the stored image needs no login.
		assertArrayEquals(PNG, served((String) image.get("url")));
		Map<String, Object> scrawl = scrawl(PNG);
		assertEquals("SUCCESS", scrawl.get("state"));
		assertArrayEquals(PNG, served((String) scrawl.get("url")));

		// A gif name holding the same bytes is accepted. With a callback, the reply is the usual
		// JSON inside "cb(" and ");".
		String jsonp = answer(multipart(DIALOG).file(new MockMultipartFile("upfile", "a.gif", "image/gif", PNG))
				.param("action", "uploadimage").param("callback", "cb"));
		assertTrue(jsonp, jsonp.startsWith("cb({") && jsonp.contains("\"state\":\"SUCCESS\"") && jsonp.endsWith("});"));
		// The content and the content type match the accepted uploads, so the refusal follows the
		// ".txt" name.
		assertEquals("不允许的文件格式", upload(MAIN, "notes.txt", PNG).get("state"));
	}

	@Test
	public void theWebServiceReportsTheTypeOfTheEditorImagesOfAWork() throws Exception {
		login();
		Form form = publishForm("ue图片单", "htmleditor:说明");
		String flowId = usableFlow("ue图片", form, ADMIN);
		String image = (String) upload(MAIN, "chart.jpg", PNG).get("url");
		String scrawl = (String) scrawl(PNG).get("url");
		call("workController", "createWork", flowId);
		Map<String, Object> fields = new HashMap<String, Object>();
		// form.fields maps each field's label to its column name, so the html goes into the column
		// behind 说明.
		fields.put(form.fields.get("说明"), "<p><img src=\"" + image + "\"/><img src=\"" + scrawl + "\"/></p>");
		call("workController", "newWorkSave", -1, fields, "ue images", "普通", "普通", token());
		String workid = null;
		// Picks the draft just saved by its subject. If several drafts share it, the last row read
		// wins.
		for (Map<String, Object> row : records(store("workListController", "listDrafts", "createtime"))) {
			if ("ue images".equals(row.get("subject"))) {
				workid = (String) row.get("workid");
			}
		}
		// the record the web service's createWork keeps for the work it made (test setup)
		String workToken = UUID.randomUUID().toString().replace("-", "");
		// isEnd 0 keeps the work open, and workid is stored as a number to match the work's id.
		db().update("insert into workin (id, workid, accountId, userName, flowName, isEnd, createTime) "
				+ "values (?, ?, '1000001', 'admin', 'ue图片', 0, now())", workToken, Long.valueOf(workid));

		// returnMode 1 asks for the field values, and returnData names the fields by label.
		String query = "{\"userName\":\"admin\",\"password\":\"123456\",\"workToken\":\"" + workToken
				+ "\",\"returnMode\":1,\"returnData\":\"说明\"}";
		Map<String, Object> answer = JSON.readValue(wac.getBean(TaiWebServiceImpl.class).queryWork(query), Map.class);
		String html = (String) ((List<Map<String, Object>>) answer.get("data")).get(0).get("value");
		// Both tags come back as image/png, including the upload named chart.jpg, so the type
		// reported follows the bytes and not the file name.
		String png = "src=\"data:image/png;base64," + Base64.getEncoder().encodeToString(PNG) + "\"";
		assertEquals("<p><img " + png + "/><img " + png + "/></p>", html);
	}

	private String answer(MockHttpServletRequestBuilder request) throws Exception {
		// Every editor request runs in the logged-in session, and the body is read back as a
		// string.
		return mvc.perform(request.session(session)).andReturn().getResponse().getContentAsString();
	}

	private Map<String, Object> upload(String path, String name, byte[] content) throws Exception {
		// "upfile" is the imageFieldName the config reports, and action uploadimage selects the
		// image upload.
		return JSON.readValue(answer(multipart(path).file(new MockMultipartFile("upfile", name, "image/png", content))
				.param("action", "uploadimage")), Map.class);
	}

	private Map<String, Object> scrawl(byte[] content) throws Exception {
		// A scrawl is not a file part: its bytes travel base64-encoded in the upfile form
		// parameter.
		return JSON.readValue(answer(post(MAIN).param("action", "uploadscrawl").param("upfile",
				Base64.getEncoder().encodeToString(content))), Map.class);
	}

	/** The image at the reply's url ("../upload/...", relative to the program's pages). */
	private byte[] served(String url) throws Exception {
		// Strips the leading "..", so "../upload/imageTemp/1000001/x.png" is fetched as
		// "/upload/imageTemp/1000001/x.png".
		return mvc.perform(get(url.substring(2))).andReturn().getResponse().getContentAsByteArray();
	}
}
