/*
 * Stores uploaded attachments in a directory and serves them back as downloads, under one of two
 * naming schemes. Mail attachments get a random hex file name, and the original name is kept only
 * in the returned map. Common attachments keep their original name plus a "-N" suffix chosen by
 * newReal, so earlier files of the same name are not overwritten. Common attachment lists are
 * lists of maps that xmlfileAddAttachListCommon writes as XML attributes and getAttachListCommon
 * reads back. The copy, move and delete methods locate each file as name plus real.
 */
package com.ralnozo.oa.base.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * 附件工具类
 * 邮件附件以随机名保存(fileName、randomName、size)；
 * 公共附件(公告、工作、文件柜)以原名+real保存，同名时real为"-N"(name、real、type)，
 * 附件清单以xml保存：<attachs><attach name=".." real=".." type=".." .../></attachs>
 */
public class AttachUtil {

	/**
	 * (邮件)上传附件，以随机名写入目录
	 */
	public static List saveAttach(MultipartFile[] files, File dir) throws IOException {
		List attachList = new ArrayList();
		for (MultipartFile file : files) {
			// A UUID with its dashes removed and lowercased gives a 32-character hex name, so a
			// later download needs both this name and the original fileName.
			String randomName = UUID.randomUUID().toString().replace("-", "").toLowerCase();
			file.transferTo(new File(dir, randomName));
			Map map = new HashMap();
			map.put("fileName", file.getOriginalFilename());
			map.put("randomName", randomName);
			map.put("size", (int) file.getSize());
			attachList.add(map);
		}
		return attachList;
	}

	/**
	 * (邮件)删除附件
	 */
	public static void deleteAttach(File dir, String randomName) {
		new File(dir, randomName).delete();
	}

	/**
	 * (邮件)下载附件
	 */
	public static ResponseEntity<byte[]> download(File dir, String fileName, String randomName) throws Exception {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);
		headers.set(HttpHeaders.CONTENT_DISPOSITION, contentDisposition(fileName));
		byte[] body = FileCopyUtils.copyToByteArray(new File(dir, randomName));
		return new ResponseEntity<byte[]>(body, headers, HttpStatus.OK);
	}

	/**
	 * (公共)上传附件，以原名保存，同名文件已存在时加"-N"
	 */
	public static List saveAttachCommon(MultipartFile[] files, File dir) throws IOException {
		List attachList = new ArrayList();
		for (MultipartFile file : files) {
			String name = file.getOriginalFilename();
			if (name != null) {
				// Drops any directory part the client sent with the name, e.g. "C:\docs\a.txt"
				// becomes "a.txt"; with no separator the max is -1 and the whole name is kept.
				name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
			}
			// The suffix is computed before the transfer so the new file lands past every existing
			// "name" or "name-N" in dir.
			String real = newReal(dir, name);
			file.transferTo(new File(dir, name + real));
			Map map = new HashMap();
			map.put("name", name);
			map.put("real", real);
			map.put("type", file.getContentType());
			attachList.add(map);
		}
		return attachList;
	}

	/**
	 * (公共)下载附件，文件为dir下的name+real，下载名为name
	 */
	public static void downloadCommon(File dir, String name, String real, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		File file = new File(dir, name + real);
		response.setContentType("application/octet-stream");
		response.setHeader("Content-Disposition", contentDisposition(name));
		response.setContentLength((int) file.length());
		FileCopyUtils.copy(new FileInputStream(file), response.getOutputStream());
	}

	/**
	 * (公共)读取附件清单，每个附件一个Map，只含xml中保存的属性
	 */
	public static List getAttachListCommon(String xmlfile) throws DocumentException {
		List attachList = new ArrayList();
		// Null or empty input answers an empty list without parsing.
		if (xmlfile == null || xmlfile.length() == 0) {
			return attachList;
		}
		Document doc = DocumentHelper.parseText(xmlfile);
		// Only direct children of the root named attach are read; each map has exactly the
		// attributes that element carries.
		for (Iterator it = doc.getRootElement().elementIterator("attach"); it.hasNext();) {
			Element element = (Element) it.next();
			Map<String, String> map = new HashMap<String, String>();
			for (Iterator ai = element.attributeIterator(); ai.hasNext();) {
				Attribute attribute = (Attribute) ai.next();
				map.put(attribute.getName(), attribute.getValue());
			}
			attachList.add(map);
		}
		return attachList;
	}

	/**
	 * (公共)把附件加入附件清单xml，xmlfile0为null时新建
	 */
	public static String xmlfileAddAttachListCommon(String xmlfile0, List attachList)
			throws DocumentException, IOException {
		// With no previous XML the new document has no root, so the next line adds "attachs" to
		// it.
		Document doc = xmlfile0 == null || xmlfile0.length() == 0 ? DocumentHelper.createDocument()
				: DocumentHelper.parseText(xmlfile0);
		Element root = doc.getRootElement() == null ? doc.addElement("attachs") : doc.getRootElement();
		for (Object o : attachList) {
			Element element = root.addElement("attach");
			for (Object e : ((Map) o).entrySet()) {
				Map.Entry entry = (Map.Entry) e;
				// Null values are skipped, so e.g. a null content type leaves no type attribute,
				// and the map read back later has no "type" key.
				if (entry.getValue() != null) {
					element.addAttribute(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
				}
			}
		}
		// Only the root element is serialized, without an XML declaration.
		return doc.getRootElement().asXML();
	}

	/**
	 * (公共)把附件从srcDir移到destDir(如临时目录到正式目录)，返回移动后的附件清单
	 */
	public static List copyAttachCommon(File srcDir, File destDir, List attachList) throws IOException {
		// Copying runs first; the source deletes then cover every entry given, including those
		// skipped because their file was missing.
		List copied = copyAttachCommon111(srcDir, destDir, attachList);
		for (Object o : attachList) {
			Map map = (Map) o;
			new File(srcDir, (String) map.get("name") + map.get("real")).delete();
		}
		return copied;
	}

	/**
	 * (公共)把附件从srcDir复制到destDir，原文件保留，返回复制后的附件清单
	 */
	public static List copyAttachCommon111(File srcDir, File destDir, List attachList) throws IOException {
		List copied = new ArrayList();
		for (Object o : attachList) {
			Map map = (Map) o;
			String name = (String) map.get("name");
			File src = new File(srcDir, name + map.get("real"));
			// Entries whose source file is absent are left out, so the returned list can be
			// shorter than attachList.
			if (src.exists()) {
				// The suffix is recomputed for destDir, whose names can differ from srcDir's; the
				// copied map keeps the other attributes and replaces only real.
				String real = newReal(destDir, name);
				FileCopyUtils.copy(src, new File(destDir, name + real));
				Map map1 = new HashMap(map);
				map1.put("real", real);
				copied.add(map1);
			}
		}
		return copied;
	}

	/**
	 * (公共)删除附件
	 */
	public static void deleteAttachCommon(File dir, List attachList) {
		for (Object o : attachList) {
			Map map = (Map) o;
			new File(dir, (String) map.get("name") + map.get("real")).delete();
		}
	}

	/** 目录中已有name或name-N时返回"-"+(最大N+1)，否则返回"" */
	private static String newReal(File dir, String name) {
		// -1 means no match; an exact match of name counts as N = 0.
		int n = -1;
		String[] names = dir.list();
		for (int i = 0; names != null && i < names.length; i++) {
			if (names[i].equals(name)) {
				n = Math.max(n, 0);
			} else if (names[i].startsWith(name + "-") && names[i].substring(name.length() + 1).matches("\\d{1,9}")) {
				n = Math.max(n, Integer.parseInt(names[i].substring(name.length() + 1)));
			}
		}
		// Example: with a.txt and a.txt-2 present, n is 2 and "-3" is returned; with only a.txt it
		// is "-1"; with neither it is "".
		return n < 0 ? "" : "-" + (n + 1);
	}

	private static String contentDisposition(String fileName) throws IOException {
		// URLEncoder turns spaces into "+", which are replaced by "%20"; the same encoded value
		// fills both the plain filename and the UTF-8 filename* parameter.
		String encoded = URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
		return "attachment; filename=\"" + encoded + "\"; filename*=UTF-8''" + encoded;
	}
}
