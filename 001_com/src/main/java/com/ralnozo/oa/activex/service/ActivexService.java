/*
 * Serves and stores the body of a Word document for the editor control. Each request first
 * validates its token through WordEditorService and replies 403 Forbidden when the returned map is
 * null. Otherwise getFile turns that map into a path, so a download and an upload made with the
 * same token reach the same file. Download streams the file only if it already exists. Upload
 * takes its content either from the first multipart part or from the raw request stream.
 */
package com.ralnozo.oa.activex.service;

import com.ralnozo.oa.base.config.DirConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

/**
 * Word控件交换正文文件：控件没有会话，凭userId和cToken（WordEditorService发放）下载、上传。
 * 已保存的工作使用word目录，新建的工作使用word临时目录，按模板打印使用打印模板目录，文件名为cToken信息中的escapeFileName。
 */
@Component
public class ActivexService {

	@Autowired
	private WordEditorService wordEditorService;

	/**
	 * userId must parse as a long: a null or non-numeric value makes Long.valueOf throw
	 * NumberFormatException before the token is checked.
	 */
	public void downloadFile(String userId, String cToken, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		Map fileInfo = wordEditorService.validCTokenForDownload(Long.valueOf(userId), cToken);
		if (fileInfo == null) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		File file = getFile(fileInfo);
		response.setContentType("application/octet-stream");
		if (file.exists()) { //新建的正文还没有文件，不返回内容
			response.setContentLength((int) file.length());
			// FileCopyUtils.copy closes both the file stream and the response stream when done, so
			// nothing more can be written to the response after this.
			FileCopyUtils.copy(new FileInputStream(file), response.getOutputStream());
		}
	}

	public void uploadFile(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String userId = request.getParameter("userId");
		String cToken = request.getParameter("cToken");
		// A missing userId short-circuits to null and so to 403, but a non-numeric one still
		// throws NumberFormatException.
		Map fileInfo = userId == null ? null : wordEditorService.validCTokenForUpload(Long.valueOf(userId), cToken);
		if (fileInfo == null) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		InputStream in;
		if (request instanceof MultipartHttpServletRequest) {
			// Only one part is used, the first value of the file map whatever its field name. A
			// multipart request without any file part makes next() throw NoSuchElementException.
			MultipartFile upload = ((MultipartHttpServletRequest) request).getFileMap().values().iterator().next();
			in = upload.getInputStream();
		} else {
			in = request.getInputStream();
		}
		// Replaces the whole target file, creating it if absent, and copy closes both streams;
		// "ok" is written only after the copy has succeeded.
		FileCopyUtils.copy(in, new FileOutputStream(getFile(fileInfo)));
		response.getWriter().write("ok");
	}

	/**
	 * Same as downloadFile, with userId and cToken read from the request parameters.
	 */
	public void downloadFile000(HttpServletRequest request, HttpServletResponse response) throws Exception {
		downloadFile(request.getParameter("userId"), request.getParameter("cToken"), request, response);
	}

	public void uploadFile000(HttpServletRequest request, HttpServletResponse response) throws Exception {
		uploadFile(request, response);
	}

	/**
	 * Reads accountId, workid, type, escapeFileName and fileNameFull from the token map. workid is
	 * cast to Long and unboxed, so a missing workid throws NullPointerException; for example
	 * workid 0 selects the temporary dir and any positive value selects the saved dir.
	 */
	private File getFile(Map fileInfo) throws Exception {
		String accountId = (String) fileInfo.get("accountId");
		File dir = (Long) fileInfo.get("workid") > 0 ? DirConfig.getWordDir(accountId) : DirConfig.getWordTempDir(accountId);
		if ("print".equals(fileInfo.get("type")) && fileInfo.get("escapeFileName").equals(fileInfo.get("fileNameFull"))) //按模板打印(WorkService.workPrint111)：文件名就是打印模板名
			dir = DirConfig.getPrintTemplateDir(accountId);
		return new File(dir, (String) fileInfo.get("escapeFileName"));
	}
}
