/*
 * Reads license data from a hardware key through a native runtime. The static block loads that
 * runtime's libraries for the current OS. getInfo then initializes the runtime, checks the
 * developer ID, looks for a license among three IDs, logs in, reads the license info as JSON, logs
 * out and cleans up. Any failing step ends with a map holding only "dog" false. Success adds the
 * license ID, user limit and an expiry scaled to milliseconds.
 */
package com.ralnozo.oa.base.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorreria.openapi.SSRuntimeEasyJava.INFO_FORMAT_TYPE;
import com.lorreria.openapi.SSRuntimeEasyJava.INFO_TYPE;
import com.lorreria.openapi.SSRuntimeEasyJava.SSRuntimeEasy;
import com.lorreria.openapi.SSRuntimeEasyJava.ST_LOGIN_PARAM;
import com.ralnozo.oa.base.config.DirConfig;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * 加密狗工具类
 * @Class Name SSUtil
 */
public class SSUtil {
	
	private final static String FS=File.separator;
	/**
	 * When nodogType is "comm" or equals SSUtil.nodogType, library loading is skipped and getInfo
	 * returns "dog" false at once.
	 */
	public final static String nodogType = "test";
	public final static String testLimit="2023-5-1";
	static{
		if(!nodogType.equals("comm")
				&& !nodogType.equals(SSUtil.nodogType)){
			try{
				String path=DirConfig.getNativePath();
				
				Properties ps = System.getProperties();    
				String os = ps.getProperty("os.name");
				
				//加载so文件中的方法	
				if(os.toLowerCase().indexOf("linux")>-1){
					System.load(path+FS+"libslm_runtime_easy.so");
					System.load(path+FS+"libSSRuntimeEasyJava.so");
				}else{
					System.load(path+FS+"slm_runtime_easy.dll");
					System.load(path+FS+"SSRuntimeEasyJava.dll");
				}
			}
			catch(Exception e){
				System.out.println("Native library load failed");
			}
		}
	}
	
	public static Map getInfo(){
		Map result=new HashMap();
		if(nodogType.equals("comm")
				|| nodogType.equals(SSUtil.nodogType)){
			result.put("dog", false);
			return result;
		}
		String APIPsd="YOUR_API_PASSWORD";
		//返回值
		long ret = 0;
		ret = SSRuntimeEasy.SlmInitEasy(APIPsd);
		if(ret!=0){
			result.put("dog", false);
			return result;
		}

		//获取开发商ID，判断是否为我司研发加密锁
		String DeveloperID[] = new String[1];
		ret = SSRuntimeEasy.SlmGetDeveloperIDEasy(DeveloperID);
		// The ID comes back through the one-element array.
		if(!DeveloperID[0].equals("YOUR_DEVELOPER_ID")){
			result.put("dog", false);
			return result;
		}

		//待查找的license id
		Long lic = 10001l;

		//查找lic
		Object findLic = new Object();
		// IDs 10001, 20001 and 10002 are tried in that order. The first whose lookup leaves last
		// error 0 is kept and its lookup result is freed at once. If none is found, lic becomes 0.
		findLic = SSRuntimeEasy.SlmFindLicenseEasy(lic, INFO_FORMAT_TYPE.JSON.get());
		ret = SSRuntimeEasy.SlmGetLastError();
		//找到了，释放
		if (ret == 0) {
  	    		SSRuntimeEasy.SlmFreeEasy(findLic);
    	}
    	else {
    		lic = 20001l;
    		findLic = SSRuntimeEasy.SlmFindLicenseEasy(lic, INFO_FORMAT_TYPE.JSON.get());
    		ret = SSRuntimeEasy.SlmGetLastError();
    		if (ret == 0) {
      	    		SSRuntimeEasy.SlmFreeEasy(findLic);
        	}
        	else {
        		lic = 10002l;
        		findLic = SSRuntimeEasy.SlmFindLicenseEasy(lic, INFO_FORMAT_TYPE.JSON.get());
        		ret = SSRuntimeEasy.SlmGetLastError();
        		if (ret == 0) {
          	    		SSRuntimeEasy.SlmFreeEasy(findLic);
            	}
            	else {
            		lic = 0l;
            	}
        	}
    	}
		if(lic.equals(0l)){
			result.put("dog", false);
			return result;
		}
		
		//登录
		long Handle = 0;
		ST_LOGIN_PARAM stLogin = new ST_LOGIN_PARAM();
		stLogin.size = stLogin.getSize();
		stLogin.license_id = lic.intValue();
		Handle = SSRuntimeEasy.SlmLoginEasy(stLogin, INFO_FORMAT_TYPE.STRUCT.get());
		ret = SSRuntimeEasy.SlmGetLastError();
		//登录失败
		if (ret != 0 || Handle == 0) {
			result.put("dog", false);
			return result;
		}
		else {
			//从登录句柄获取license信息
			Object lic_info = new Object();
			lic_info = SSRuntimeEasy.SlmGetInfoEasy(Handle,
		                                              INFO_TYPE.LICENSE_INFO.get(),
		                                              INFO_FORMAT_TYPE.JSON.get()); 
			ret = SSRuntimeEasy.SlmGetLastError();
			if (ret != 0) {
				result.put("dog", false);
      	   		return result;
			}
			else {
		    	SSRuntimeEasy.SlmFreeEasy(lic_info);
      		    ObjectMapper mapper = new ObjectMapper();
      		    Map<String, Object> map=null;
      		    try {
      		      // A parse failure is swallowed and leaves map null, which the next check turns
      		      // into "dog" false.
      		      map = mapper.readValue(lic_info.toString() , Map.class);
      		    } catch(Exception e) {}

      		    if(map == null){
      		    	result.put("dog", false);
      		    	return result;
      		    }
      	    		
 	    		//注销句柄
 	    		ret = SSRuntimeEasy.SlmLogoutEasy(Handle);
 	    		if (ret != 0) {
 	    			result.put("dog", false);
       	        	return result;
       		}
 	    		
 	    		//清除资源
 	    		ret = SSRuntimeEasy.SlmCleanupEasy();
 	    		if (ret != 0) {
 	    			result.put("dog", false);
       	    		return result;
       	    	}
 	    		
 	    		//获取用户数限制
 	    		int userLimit=map.get("version")!=null?(int)map.get("version"):0;
 	    		//获取使用期限
 	    		Long timeLimit=0l;
 	    		if(map.get("end_time")!=null){
 	    			// end_time is multiplied by 1000, so a value of 86400 becomes 86400000; a
 	    			// missing value leaves 0.
 	    			timeLimit=Long.valueOf(String.valueOf(map.get("end_time")))*1000;
 	    		}
 	    		
  	    		result.put("dog", true);
  	    		result.put("lic", lic);
  	    		result.put("userLimit", userLimit);
  	    		result.put("timeLimit", timeLimit);
  	    		return result;
   		}
		}		
	}
}
