/*
 * Serves the backend requests of the UEditor rich-text editor: it returns the editor configuration
 * and hands image and scrawl uploads to ImageUtil, writing each answer as JSON. The two request
 * mappings run the same steps: read action and callback, reject a callback name that fails
 * validCallbackName, then branch on action. When a callback is given, the JSON is wrapped as a
 * JSONP call such as cb({...});. uploadImage is a separate path that uploads an image and wraps
 * the result in a script element instead.
 */
package com.ralnozo.oa.ueditor.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralnozo.oa.base.util.ImageUtil;
import com.ralnozo.oa.base.util.SysContext;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.core.io.Resource;
import org.springframework.stereotype.Controller;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.context.support.ServletContextResource;

@Controller
public class ueditorController{

	/**
	 * The action parameter must be present, as equals is called on it directly. An action other
	 * than config, uploadimage or uploadscrawl leaves the result map empty and writes {}.
	 */
	@RequestMapping("/taioa/ueditorMain")
	public void ueditorMain(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		Map<String, Object> result = new HashMap<String, Object>();
		ObjectMapper mapper = new ObjectMapper();
		response.setCharacterEncoding("utf-8");
		String action = request.getParameter("action");
		String callbackName = request.getParameter("callback");

		// A bad callback gets a plain, unwrapped JSON error with a state message, and no action
		// runs.
		if (callbackName != null) {

			if (!validCallbackName(callbackName)) {
				result.put("state", "callback参数名不合法");
				String resultStr = mapper.writeValueAsString(result);
				response.getWriter().print(resultStr);
				return;
			}
		}

		if (action.equals("config")) {
			// back ueditor config, with /* */ comments stripped
			ServletContext context = SysContext.getSession().getServletContext();
			Resource res = new ServletContextResource(context,
					"/WEB-INF/js/ueditor/config.json");
			File file = res.getFile();
			FileReader reader = new FileReader(file);
			String configStr = FileCopyUtils.copyToString(reader);
			configStr = configStr.replaceAll("/\\*[\\s\\S]*?\\*/", "");
			// Parsing and writing the map again checks that the stripped text is JSON and sends it
			// compact; a parse error leaves as an IOException from the method.
			Map<String, Object> configMap = mapper.readValue(configStr,
					Map.class);
			configStr = mapper.writeValueAsString(configMap);
			// Config returns here because it writes its own output; the serialise-and-wrap code
			// below serves only the upload branches.
			response.getWriter().print(callbackName != null ? callbackName + "(" + configStr + ");" : configStr);
			return;
		} else if (action.equals("uploadimage")) {
			result = ImageUtil.uploadImage(request);
		} else if (action.equals("uploadscrawl")) {
			result = ImageUtil.uploadScrawl(request);
		}
		String resultStr = mapper.writeValueAsString(result);
		if (callbackName != null) {
			resultStr = callbackName + "(" + resultStr + ");";
		}
		response.getWriter().print(resultStr);
	}	
	
	/**
	 * Accepts names that start with letters or underscores followed by word characters, such as cb
	 * or jQuery_12; 1cb, a.b or cb() fail, so only an identifier is echoed into a JSONP wrapper.
	 */
	private boolean validCallbackName(String name) {
		if (name.matches("^[a-zA-Z_]+[\\w0-9_]*$")) {
			return true;
		}
		return false;
	}
	
	/*与ueditorMain相同，供图片对话框的相对路径使用*/
	@RequestMapping("/js/ueditor/dialogs/image/ueditorMain")
	public void ueditorMain111111(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		// Any change to ueditorMain has to be made here too, as the two bodies are copies.
		Map<String, Object> result = new HashMap<String, Object>();
		ObjectMapper mapper = new ObjectMapper();
		response.setCharacterEncoding("utf-8");
		String action = request.getParameter("action");
		String callbackName = request.getParameter("callback");

		if (callbackName != null) {

			if (!validCallbackName(callbackName)) {
				result.put("state", "callback参数名不合法");
				String resultStr = mapper.writeValueAsString(result);
				response.getWriter().print(resultStr);
				return;
			}
		}

		if (action.equals("config")) {
			// back ueditor config, with /* */ comments stripped
			ServletContext context = SysContext.getSession().getServletContext();
			Resource res = new ServletContextResource(context,
					"/WEB-INF/js/ueditor/config.json");
			File file = res.getFile();
			FileReader reader = new FileReader(file);
			String configStr = FileCopyUtils.copyToString(reader);
			configStr = configStr.replaceAll("/\\*[\\s\\S]*?\\*/", "");
			Map<String, Object> configMap = mapper.readValue(configStr,
					Map.class);
			configStr = mapper.writeValueAsString(configMap);
			response.getWriter().print(callbackName != null ? callbackName + "(" + configStr + ");" : configStr);
			return;
		} else if (action.equals("uploadimage")) {
			result = ImageUtil.uploadImage(request);
		} else if (action.equals("uploadscrawl")) {
			result = ImageUtil.uploadScrawl(request);
		}
		String resultStr = mapper.writeValueAsString(result);
		if (callbackName != null) {
			resultStr = callbackName + "(" + resultStr + ");";
		}
		response.getWriter().print(resultStr);
	}

	/**
	 * Unlike the two mappings, a missing or bad callback does not stop the call: the upload has
	 * already run and the bare JSON is written; a valid callback gets it wrapped as
	 * <script>cb({...})</script>, with no semicolon.
	 */
	public void uploadImage(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {
		Map<String, Object> result = ImageUtil.uploadImage(req);
		resp.setCharacterEncoding("utf-8");
		ObjectMapper mapper = new ObjectMapper();
		String resultStr = mapper.writeValueAsString(result);
		resultStr = resultStr.replaceAll("\\\\", "\\\\");
		String callback = req.getParameter("callback");
		if (callback == null || !validCallbackName(callback)) {
			resp.getWriter().print(resultStr);
		} else {
			resp.getWriter().print(
					"<script>" + callback + "(" + resultStr + ")</script>");
		}
	}

}
