/*
 * Saves uploaded images into the current account's temporary image directory under a random
 * 32-character lowercase hex name, and later finds such names again inside HTML. Both upload
 * methods build the same result map (state, name, originalName, size, type, url) and also store it
 * in the session map "imageInfo", keyed by the random name. The finders scan each img tag's src
 * for the account's image or imageTemp path and return the part after the account segment.
 * findSrcUrl returns the whole src value for one name. The upload methods and the finders take the
 * account ID from SysContext.
 */
package com.ralnozo.oa.base.util;

import com.ralnozo.oa.base.config.DirConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.commons.CommonsMultipartResolver;

/**
 * 图片上传读取工具类
 * @Class Name ImageUtil
 */
public class ImageUtil {

	//允许上传的文件大小(10M)
	private final static int MAX_SIZE=10240000;
	//允许上传的文件格式
	private final static String ALLOW_FILETYPE[]={".gif",".png",".jpg",".jpeg",".bmp"};
	
	/**
	 * Handles only the first non-null file. When the request is not multipart or has no file,
	 * state stays empty and the map is still stored in the session under the empty name.
	 */
	public static Map uploadImage(HttpServletRequest request) throws IOException{
		request.setCharacterEncoding("utf-8");

		Map result=new HashMap();
		String state="";//状态返回值
		String name="";//文件名随机名
		String originalName="";//原始文件名
		long size=0;//文件大小
		String type="";//文件格式
		String url="";//文件路径
		
		CommonsMultipartResolver multipartResolver=new CommonsMultipartResolver(request.getSession().getServletContext());
		//检查form中是否有enctype="multipart/form-data"
		if(multipartResolver.isMultipart(request)){
			// The cast assumes the request was already wrapped as a multipart request; a plain
			// request that only has multipart content fails here with ClassCastException.
			MultipartHttpServletRequest multiRequest=(MultipartHttpServletRequest) request;
			//获取request中所有上传文件名称
			//将request变成迭代器，方便所有form中上传文件
			Iterator iter = multiRequest.getFileNames();
			
			String accountId=SysContext.getAccountId();
			File dir = DirConfig.getImageTempDir(accountId);
			//只处理第一个上传文件
			while(iter.hasNext()){
			  //文件
              MultipartFile file = multiRequest.getFile(iter.next().toString());
              
              if(file!=null){
            	  //文件原名
                  originalName=file.getOriginalFilename();
            	  //文件格式 
            	  type=originalName.lastIndexOf(".")>=0?originalName.substring(originalName.lastIndexOf(".")):"";
            	  // The extension keeps its dot and is lower-cased before matching. For example,
            	  // "Photo.JPG" gives ".jpg" and "a.tar.gz" gives ".gz". A name with no dot gives
            	  // "", which matches no allowed type.
            	  type=type.toLowerCase();
                  //文件大小
                  size = file.getSize();
                  
                  //判断文件大小是否超出限制
                  if(size>MAX_SIZE){
                	  // Size is tested before type, and a file of exactly MAX_SIZE bytes still
                	  // passes because the test is strictly greater.
                	  state="文件大小超出限制";
                  }
                  else{
                      //判断文件格式是否支持
                	  boolean isAllowType=false;
                	  for(int i=0;i<ALLOW_FILETYPE.length;i++){
                		  if(type.equals(ALLOW_FILETYPE[i])){
                			  isAllowType=true;
                			  break;
                		  }
                	  }
                	  //false 文件格式不支持
                	  if(!isAllowType){
                		  state="不允许的文件格式";
                	  }
                	  //文件格式符合要求
                	  else{
                		  //将文件使用随机名称保存到指定位置
                		  name=UUID.randomUUID().toString().replace("-", "").toLowerCase();
                          // The stored file has no extension; the type appears only in the result
                          // map.
                          File newFile = new File(dir,name);
                          file.transferTo(newFile);
                          //上传成功
      					  url = ".." + DirConfig.getImageTempPath(accountId) + name;
                          state="SUCCESS";
                	  }
                  }
                  // Any later files in the request are ignored, whatever this file's state.
                  break;
              }
          }
		}
		//保存文件名信息
		result.put("state", state);
		result.put("name", name);
		result.put("originalName", originalName);
		result.put("size", size);
		result.put("type", type);
		result.put("url", url);
		//保存图片到session
		HttpSession session=SysContext.getSession();
		if(session.getAttribute("imageInfo")==null){
			Map<String, Map> imageInfo = new HashMap<String, Map>();
			session.setAttribute("imageInfo", imageInfo);
		}
		// Read back after the null check so both upload methods add to the one map held in the
		// session.
		Map<String, Map> imageInfo = (Map<String, Map>)session.getAttribute("imageInfo");
		imageInfo.put(name, result);
		
		return result;
	}
	
	
	
	/**
	 * Stores a base64 image sent in the "upfile" parameter. The decoded bytes are not checked for
	 * format and are always reported as "scrawl.jpg" with type ".jpg". The size limit applies to
	 * the decoded length, and nothing is written when it is exceeded.
	 */
	public static Map uploadScrawl(HttpServletRequest request) throws IOException {
		String content = request.getParameter("upfile");
		byte[] data = java.util.Base64.getDecoder().decode(content);
		
		Map result=new HashMap();
		String state="";//状态返回值
		String name="";//文件名随机名
		String originalName="scrawl.jpg";//原始文件名
		long size=0;//文件大小
		String type=".jpg";//文件格式
		String url="";//文件路径
		
		size = (long)data.length;
		if(size>MAX_SIZE){
			state="文件大小超出限制";
		}
		else {
			String accountId=SysContext.getAccountId();
			File dir = DirConfig.getImageTempDir(accountId);
			//将文件使用随机名称保存到指定位置
			name=UUID.randomUUID().toString().replace("-", "").toLowerCase();
			File newFile = new File(dir,name);
			FileOutputStream out = new FileOutputStream(newFile);
			try {
				out.write(data);
				out.flush();
			} finally {
				out.close();
			}
			url = ".." + DirConfig.getImageTempPath(accountId) + name;
			state="SUCCESS";
		}
		//保存文件名信息
		result.put("state", state);
		result.put("name", name);
		result.put("originalName", originalName);
		result.put("size", size);
		result.put("type", type);
		result.put("url", url);
		//保存图片到session
		HttpSession session=SysContext.getSession();
		if(session.getAttribute("imageInfo")==null){
			Map<String, Map> imageInfo = new HashMap<String, Map>();
			session.setAttribute("imageInfo", imageInfo);
		}
		Map<String, Map> imageInfo = (Map<String, Map>)session.getAttribute("imageInfo");
		imageInfo.put(name, result);
		
		return result;
	}
	
	
	
	
	/**
	 * 从html里取出随机名列表
	 * @param html
	 * @return
	 */
	public static List<String> findImage(String html) {
		//随机名列表
		List<String> list = new ArrayList<String>();
		
		//匹配html中<img></img>元素
		 String regex = "<(img|IMG)(.*?)(/>|></img>|></IMG>|>)"; 
	     Pattern p = Pattern.compile(regex); 
	     Matcher matcher = p.matcher(html); 
	     // Group 2 is the tag body up to the first "/>" or ">". For example, <img
	     // src='../upload/image/A1/abc'/> gives " src='../upload/image/A1/abc'".
	     while (matcher.find()) {
	    	 //img标签元素
	         String img = matcher.group(2); 
	         //匹配src="../upload/aaa/bbb/ccc/randomName.jpg"
	         String accountId=SysContext.getAccountId();
	         // Group 4 takes everything after "/upload/image/<accountId>/" up to the next quote.
	         // With account "A1", src "../upload/image/A1/abc" yields "abc". Only the first
	         // matching src in each tag is used.
	         regex = "(src|SRC)=(\"|')(.*?)/upload/image/" + accountId + "/(.*?)(\"|')";                    
	         Pattern p1 = Pattern.compile(regex); 
	         Matcher matcher1 = p1.matcher(img); 
	         //取出匹配的随机名
	         if(matcher1.find()){
	        	String randomName = matcher1.group(4); 
	        	list.add(randomName);
	         }
	      }
		return list;
	}
	
	/**
	 * 从html里取出临时随机名列表
	 * @param html
	 * @return
	 */
	public static List<String> findImageTemp(String html) {
		//随机名列表
		List<String> list = new ArrayList<String>();
		
		//匹配html中<img></img>元素
		 String regex = "<(img|IMG)(.*?)(/>|></img>|></IMG>|>)"; 
	     Pattern p = Pattern.compile(regex); 
	     Matcher matcher = p.matcher(html); 
	     while (matcher.find()) {
	    	 //img标签元素
	         String img = matcher.group(2); 
	         //匹配src="../upload/aaa/bbb/ccc/randomName.jpg"
	         String accountId=SysContext.getAccountId();
	         // Same steps as findImage, but for the imageTemp folder, so temporary and permanent
	         // images are listed separately.
	         regex = "(src|SRC)=(\"|')(.*?)/upload/imageTemp/" + accountId + "/(.*?)(\"|')";                    
	         Pattern p1 = Pattern.compile(regex); 
	         Matcher matcher1 = p1.matcher(img); 
	         //取出匹配的随机名
	         if(matcher1.find()){
	        	String randomName = matcher1.group(4); 
	        	list.add(randomName);
	         }
	      }
		return list;
	}
	
	public static String findSrcUrl(String html,String randomName){
		//可能是临时图片，也可能是永久图片
		String url=null;
		//匹配以随机名结尾的src属性值
		String regex = "(src|SRC)=(\"|')([^\"']*?"+Pattern.quote(String.valueOf(randomName))+")(\"|')";
		Pattern p = Pattern.compile(regex); 
		Matcher matcher = p.matcher(html); 
		if(matcher.find()){
			url=matcher.group(3);
		}
		return url;
	}
	
}
