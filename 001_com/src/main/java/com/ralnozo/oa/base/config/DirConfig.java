/*
 * Maps each kind of stored file (mail attachments, form attachment temp files, images, Word output
 * and templates, common attachments, print templates, native libraries) to a directory under the
 * web application root. Every File-returning method builds a path string, resolves it through the
 * ServletContext of the current Spring web application context, and converts it with
 * Resource.getFile. All of them except the Word template and native lookups also create the
 * directory if it is missing. The class keeps no state, so its methods can be called in any order,
 * but they must run inside a web application started through ContextLoader, since otherwise the
 * context lookup returns null.
 */
package com.ralnozo.oa.base.config;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletContext;

import org.springframework.core.io.Resource;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.support.ServletContextResource;

public class DirConfig {
	/**
	 * Platform separator, so paths are built with backslashes on Windows and slashes elsewhere;
	 * ServletContextResource resolves them relative to the web application root.
	 */
	private static final String FS = File.separator;

	// 派文登记老电子文件人工配置文件路径

	private static final String OLD_FORMS_PATH = "d:/aljoin/jboss-4.0.2/server/default/deploy/jbossweb-tomcat55.sar/Root.war/forms/";

	public static String getOldFormsPath() {
		return OLD_FORMS_PATH;
	}

	// 邮件-附件保存路径，上传/下载附件临时目录,
	private static final String MAIL_ATTACH_PATH = "attach"+FS+"mail";
	private static final int MAIL_ATTACH_PATH_TYPE = 0;
	private static final String MAIL_TEMP_PATH = "attach"+FS+"temp";
	private static final int MAIL_TEMP_PATH_TYPE = 0;
	
	/**
	 * 返回目录绝对路径,该目录用于保存邮件附件(按账号分目录)
	 * 
	 * @param accountId
	 * @return
	 * @throws IOException
	 */
	public static File getMailAttachDir(String accountId) throws IOException {
		Resource res = null;
		// Per-account subdirectory: for account 1234567 on Unix this is attach/mail/1234567/,
		// which getFile turns into an absolute path under the web root.
		String path = MAIL_ATTACH_PATH+FS+accountId+FS;
		ServletContext context = ContextLoader
				.getCurrentWebApplicationContext().getServletContext();
		res = new ServletContextResource(context, path);
		// getFile throws FileNotFoundException (an IOException) when the web application is not
		// expanded on the file system, so callers receive an exception rather than null.
		File dir = res.getFile();
		if (!dir.exists()) {
			// The boolean result of mkdirs is ignored, so a directory that could not be created is
			// still returned and fails only when a file is written into it.
			dir.mkdirs();
		}
		return dir;
	}

	
	/**
	 * 返回目录绝对路径,该目录用于发送邮件附件的上传(按账号分目录)
	 * 
	 * @return
	 * @throws IOException
	 */
	public static File getMailTempDir(String accountId) throws IOException {
		Resource res = null;
		// Same layout as the attachment directory but under attach/temp, which getTopAttachTempDir
		// also uses, here with an extra account level.
		String path = MAIL_TEMP_PATH+FS+accountId+FS;
		ServletContext context = ContextLoader
				.getCurrentWebApplicationContext().getServletContext();
		res = new ServletContextResource(context, path);
		File dir = res.getFile();
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	// 图片-上传/下载临时目录
	/**
	 * 返回目录相对路径,相对于/WEB-INF,该目录用于上传图片(账号/文件名)
	 * 
	 * @param accountId
	 * @return
	 * @throws IOException
	 */
	public static String getImageTempPath(String accountId) throws IOException {
		// Returns a URL-style path with forward slashes and no WEB-INF prefix, while
		// getImageTempDir resolves the same folder under WEB-INF on disk; the two must be changed
		// together if the layout changes.
		String path = "/upload"  + "/imageTemp"  + "/"+accountId+"/";
		return path;
	}
	
	public static File getImageTempDir(String accountId) throws IOException {
		// Starts with a separator so the resource path is rooted at the web application, giving
		// for example /WEB-INF/upload/imageTemp/1234567/.
		String path = FS+"WEB-INF"+FS+"upload" + FS + "imageTemp" + FS  + accountId + FS;	
		ServletContext context = ContextLoader
				.getCurrentWebApplicationContext().getServletContext();
		Resource res = new ServletContextResource(context, path);
		File dir = res.getFile();
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	// 图片-图片保存路径
	/**
	 * 返回目录相对路径,相对于/WEB-INF,该目录用于保存图片(账号/文件名)
	 * 
	 * @param accountId
	 * @return
	 * @throws IOException
	 */
	public static String getImagePath(String accountId) throws IOException {
		// Same pairing as getImageTempPath: this relative form matches the on-disk directory from
		// getImageDir, which BaseController uses to look for the system logo.
		String path = "/upload" + "/image" + "/"+accountId+"/";
		return path;
	}
	
	public static File getImageDir(String accountId) throws IOException {
		String path = FS+"WEB-INF"+FS+"upload" + FS + "image" + FS  + accountId + FS;	
		ServletContext context = ContextLoader.getCurrentWebApplicationContext().getServletContext();
		Resource res = new ServletContextResource(context, path);
		File dir = res.getFile();
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	// 附件-添加/编辑/查看表单中上传/下载附件临时目录
	private static final String ATTACH_TEMP_PATH = ("attach"+FS+"temp"+FS);
	private static final int ATTACH_TEMP_PATH_TYPE = 0;

	private static final String IMAGE_TEMP_PATH = (FS+"WEB-INF"+FS+"upload"+FS+"imageTemp"+FS);
	
	

	/**
	 * 返回目录绝对路径，该目录用于顶级表单添加/编辑/查看附件的上传和下载
	 * 
	 * @return
	 * @throws IOException
	 */
	public static File getTopAttachTempDir() throws IOException {
		Resource res = null;
		// No account level here: all accounts share the attach/temp directory, so file names
		// placed in it need to be unique across accounts.
		String path = ATTACH_TEMP_PATH;
		ServletContext context = ContextLoader
				.getCurrentWebApplicationContext().getServletContext();
		res = new ServletContextResource(context, path);
		File dir = res.getFile();
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

		/**
		 * Uses IMAGE_TEMP_PATH, the parent of the per-account directories returned by
		 * getImageTempDir.
		 */
		public static File getTopImageTempDir() throws IOException {
			String path = IMAGE_TEMP_PATH;
			ServletContext context = ContextLoader.getCurrentWebApplicationContext().getServletContext();
			Resource res = new ServletContextResource(context, path);
			File dir = res.getFile();
			if (!dir.exists()) {
				dir.mkdirs();
			}
			return dir;
		}
	// Word-生成word依赖文件保存目录
	private static final String WORD_PATH = ("word"+FS+"word");
	private static final int WORD_PATH_TYPE = 0;

	// Word-word临时目录
	private static final String WORD_TEMP_PATH = ("word"+FS+"temp");
	private static final int WORD_TEMP_PATH_TYPE = 0;

	/**
	 * 返回word临时目录的绝对路径
	 * 
	 * @return
	 * @throws IOException
	 */
	public static File getTopWordTempDir() throws IOException {
		Resource res = null;
		String path = WORD_TEMP_PATH;
		ServletContext context = ContextLoader
				.getCurrentWebApplicationContext().getServletContext();
		res = new ServletContextResource(context, path);
		File dir = res.getFile();
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	// word文件模板路径
	private static final String WORD_TEMPLATE_PATH = (FS+"WEB-INF"+FS+"js"+ FS);

	/**
	 * 该目录用于保存生成的word文件
	 * 
	 * @param accountId
	 * @return
	 * @throws IOException
	 */
	public static File getWordDir(String accountId) throws IOException {
		Resource res = null;
		// Word output for account 1234567 goes to word/word/1234567/.
		String path = WORD_PATH+FS+accountId+FS;
		ServletContext context = ContextLoader
				.getCurrentWebApplicationContext().getServletContext();
		res = new ServletContextResource(context, path);
		File dir = res.getFile();
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	public static File getWordTempDir(String accountId) throws IOException {
		Resource res = null;
		String path = WORD_TEMP_PATH+FS+accountId+FS;
		ServletContext context = ContextLoader
				.getCurrentWebApplicationContext().getServletContext();
		res = new ServletContextResource(context, path);
		File dir = res.getFile();
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	public static File getWordTemplateDir() throws IOException {
		String path = WORD_TEMPLATE_PATH;
		ServletContext context = ContextLoader
				.getCurrentWebApplicationContext().getServletContext();
		Resource res = new ServletContextResource(context, path);
		// Unlike the other directory getters, nothing is created here, so the returned directory
		// may not exist.
		File dir = res.getFile();
		return dir;
	}

	// 公共附件-保存路径
	/**
	 * 用于保存公共附件
	 */
	private static final String COMMON_ATTACH_PATH = FS+ ("attach"+FS+"commonAttach");
	private static final int COMMON_ATTACH_PATH_TYPE = 0;

	// 公共附件-临时目录
	private static final String COMMON_TEMP_PATH = FS + ("attach"+FS+"temp");
	private static final int COMMON_TEMP_PATH_TYPE = 0;

	public static File getCommonAttachDir(String accountId) throws IOException {
		Resource res = null;
		// COMMON_ATTACH_PATH already begins with a separator, so for account 1234567 the path is
		// /attach/commonAttach/1234567/.
		String path = COMMON_ATTACH_PATH+FS+accountId+FS;
		ServletContext context = ContextLoader
				.getCurrentWebApplicationContext().getServletContext();
		res = new ServletContextResource(context, path);
		File dir = res.getFile();
		if (!dir.exists())
			dir.mkdirs();
		return dir;
	}

	public static File getCommonTempDir(String accountId) throws IOException {
		Resource res = null;
		// Resolves to /attach/temp/<account>/, the same directory getMailTempDir returns for that
		// account.
		String path = COMMON_TEMP_PATH+FS+accountId+FS;
		ServletContext context = ContextLoader
				.getCurrentWebApplicationContext().getServletContext();
		res = new ServletContextResource(context, path);
		File dir = res.getFile();
		if (!dir.exists())
			dir.mkdirs();
		return dir;
	}

	// 打印模版目录
	private static final String PRINT_PATH = FS + ("attach"+FS+"printTemplate");

	/**
	 * 返回目录绝对路径，该目录用于保存打印模板,目录结构为: ./attach/printTemplate/account/
	 * 
	 * @return
	 * @throws IOException
	 */
	public static File getPrintTemplateDir(String accountId) throws IOException {
		Resource res = null;
		// Per-account print template folder, created on first request.
		String path = PRINT_PATH+FS+accountId+FS;
		ServletContext context = ContextLoader
				.getCurrentWebApplicationContext().getServletContext();
		res = new ServletContextResource(context, path);
		File dir = res.getFile();
		if (!dir.exists())
			dir.mkdirs();
		return dir;
	}
	
	
	//返回native目录的绝对路径，出错时返回null
	public static String getNativePath(){
		String path0 = FS + "native";
		String path =null;
		// Any failure, including a missing context or a native directory that is not on the file
		// system, is swallowed and null is returned, so callers must check for null.
		try{
		ServletContext context = ContextLoader
				.getCurrentWebApplicationContext().getServletContext();
		Resource res = new ServletContextResource(context, path0);
		path = res.getFile().getAbsolutePath();
		}catch(Exception e){
			
		}
		return path;
	}
}
