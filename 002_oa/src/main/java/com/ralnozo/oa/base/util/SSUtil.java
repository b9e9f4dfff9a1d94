/*
 * Checks for a hardware license key through the SSRuntimeEasy native API and reports the result as
 * a map. The static block loads the two native libraries from DirConfig's native path so that
 * getInfo can call into them. getInfo runs init, developer ID check, license search, login, info
 * query, logout and cleanup in that order. It stops at the first failure with dog=false, and on
 * success it adds the license id, user limit and expiry time.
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

public class SSUtil {
	private static final String FS = File.separator;

	public static final  String nodogType="comm";
	public static final  String testLimit="2023-5-1";

static {
		
// Both tests compare constants, so loading happens only when nodogType is something other than
// "comm"; Linux gets the .so pair and every other OS the .dll pair, the runtime library before the
// Java entry library.
if(!"comm".equals(nodogType)&&!"comm".equals("test")){
	try{
	String path=DirConfig.getNativePath();
	Properties ps = System.getProperties();
	String os = ps.getProperty("os.name");//获取操作系统
	//判断操作系统，根据需要加载系统动态库
	if(os.toLowerCase().indexOf("linux")>-1){
//加载第一个依赖库libslm_runtime_easy.so
System.load(path+FS+"libslm_runtime_easy.so");
//加载第二个Openapi入口库libSSRuntimeEasyJava.so
System.load(path+FS+"libSSRuntimeEasyJava.so");
	}else{
//加载第一个依赖库slm_runtime_easy.dll
System.load(path+FS+"slm_runtime_easy.dll");
//加载第二个Openapi入口库SSRuntimeEasyJava.dll
System.load(path+FS+"SSRuntimeEasyJava.dll");	
	}
	}catch(Exception e){
		System.out.println("Native library load failed");
	}
}	
}
	
	//获取狗
public static Map getInfo(){
	Map result=new HashMap();
	// Same constant test as the static block: with nodogType "comm" the method returns {dog=false}
	// before any native call.
	if("comm".equals(nodogType)||"comm".equals("test")){
		result.put("dog", false);
		return result;
	}

	//登录狗的验证密钥
	String APIPsd="API_PASSWORD_PLACEHOLDER";
	//Init函数的返回值
	long ret = 0;
	ret = SSRuntimeEasy.SlmInitEasy(APIPsd);
	if (ret!=0){
	result.put("dog", false);
	return result;
	}
	
	//获取License DeveloperID，返回值通过参数方式输出，java无引用传递，直接使用对象数组，存储String参数
    String[] DeveloperID = new String[1];
	// The native call writes its output into element 0 of the array, and the ID must match the
	// expected constant.
	ret = SSRuntimeEasy.SlmGetDeveloperIDEasy(DeveloperID);
	if (!DeveloperID[0].equals("DEVELOPER_ID_PLACEHOLDER")){
	result.put("dog", false);
	return result;
	}
	//Find加密锁
	//先Find标准版授权
	 Long lic=10001l;
	 //初始化一个Object对象存储Find返回值
		Object findLic=new Object();
		//调用java版的Find，输出格式为json
		findLic=SSRuntimeEasy.SlmFindLicenseEasy(lic,INFO_FORMAT_TYPE.JSON.get());
		//调用java版的GetLastError
		ret=SSRuntimeEasy.SlmGetLastError();
		//判断GetLastError的返回值来知道Find是否成功
		if (ret==0){
			//释放内存
			SSRuntimeEasy.SlmFreeEasy(findLic);
		}else{
		//未找到标准版授权继续查找普通版标准版
		 lic=20001l;
			findLic=SSRuntimeEasy.SlmFindLicenseEasy(lic,INFO_FORMAT_TYPE.JSON.get());
		ret=SSRuntimeEasy.SlmGetLastError();
		if (ret==0){
			SSRuntimeEasy.SlmFreeEasy(findLic);
		}else{
	
		    lic=10002l;
		    findLic=SSRuntimeEasy.SlmFindLicenseEasy(lic,INFO_FORMAT_TYPE.JSON.get());
			ret=SSRuntimeEasy.SlmGetLastError();
			if (ret==0){
				SSRuntimeEasy.SlmFreeEasy(findLic);
			}else{
				//没有找到
				lic=0l;
			}
		}}
		// License ids are tried in the order 10001, 20001, 10002; the first one found stays in
		// lic, and 0 marks that none was found.
		if (lic.equals(0l)){
			result.put("dog", false);
			return result;
		}
		//Login函数返回的Handle，0表示登录失败
		long Handle = 0;
		// The login struct needs its own size filled in as well as the found license id, narrowed
		// to int.
		ST_LOGIN_PARAM stLogin = new ST_LOGIN_PARAM();
		//设置Size
		stLogin.size = stLogin.getSize();
		//设置Lic信息
		stLogin.license_id = lic.intValue();
		
		//调用Login
		Handle = SSRuntimeEasy.SlmLoginEasy(stLogin,INFO_FORMAT_TYPE.STRUCT.get());
		ret=SSRuntimeEasy.SlmGetLastError();
		// A zero handle counts as a failed login even when the error code is zero.
		if (ret!=0||Handle==0){
			result.put("dog", false);
			return result;
		}
		//登录成功，获取授权信息
		Object lic_info=new Object();
		lic_info=SSRuntimeEasy.SlmGetInfoEasy(Handle,INFO_TYPE.LICENSE_INFO.get(),INFO_FORMAT_TYPE.JSON.get());
		//调用GetLasterror
		ret=SSRuntimeEasy.SlmGetLastError();
		//判断GetLastError的返回值来知道调用GetInfo是否成功
		if (ret!=0){
			result.put("dog", false);
			return result;
		}
		//释放内存
		SSRuntimeEasy.SlmFreeEasy(lic_info);
		//将返回的json字符串解析为map
		ObjectMapper mapper = new ObjectMapper();
		Map<String, Object> map=null;
		try{
		// A parse error is swallowed and leaves map null, which the next check turns into
		// dog=false.
		map=mapper.readValue(lic_info.toString(), Map.class);
		}catch(Exception e){
		}
		//如果json解析失败，则表示获取授权信息失败
		if (map==null){
			result.put("dog", false);
			return result;
		}
		
		//登出
		ret=SSRuntimeEasy.SlmLogoutEasy(Handle) ;
		//返回值非0，则登出失败
		if (ret!=0){
			result.put("dog", false);
			return result;
		}
		
		// Cleanup ends what SlmInitEasy began; the key is reported present only after logout and
		// cleanup both return 0.
		ret=SSRuntimeEasy.SlmCleanupEasy();
		//返回值非0，则反初始化失败
		if (ret!=0){
			result.put("dog", false);
			return result;
		}
		int userLimit=0;
		if (map.get("version")!=null){
		 // The JSON version field becomes the user limit and must arrive as an Integer, or the
		 // cast throws.
		 userLimit=(Integer) map.get("version");
		}
		Long timeLimit=0l;
		if (map.get("end_time")!=null){
		// end_time is taken as seconds and scaled to milliseconds for comparison with
		// Date.getTime(), e.g. 1700000000 becomes 1700000000000; a missing field leaves 0.
		timeLimit=Long.valueOf(String.valueOf(map.get("end_time")))*1000;
		}
		// MySocketHandler.monitoring reads these four keys, with lic as a Long and timeLimit in
		// milliseconds.
		result.put("dog", true);
		result.put("lic", lic);
		result.put("userLimit", userLimit);
		result.put("timeLimit", timeLimit);
		return result;
	
}



}
