/*
 * Maps internal field names to the key names kept for compatibility. getKeyWordMap returns them as
 * constant name to key name, such as "doc_wjbh" to "fwzh".
 */
package com.ralnozo.oa.base.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * @Class Name KeyWord
 */
public enum KeyWord {
	//公文标题
	doc_wjbt("wjbt"),
	doc_ztc("ztc"),
	//文件编号
	doc_wjbh("fwzh"),
	doc_bmdj("bmdj"),
	doc_zrz("fwdw"),
	//下传时间
	doc_xcsj("fwrq,发文日期");
	
	
	private String extName;
	
	/**
	 * 带参构造函数
	 * @param extName
	 */
	private KeyWord(String extName){
		this.extName = extName;
	}
	
	
	/**
	 * get方法
	 * @return
	 */
	public String getExtName(){
		return this.extName;
	}
	
	/**
	 * 返回map，map内键名为属性名，键值为兼容的键名
	 * @return
	 */
	public static Map<String, String> getKeyWordMap(){
		// A new map is built on each call, so callers may change it freely.
		KeyWord[] kwArr = values();
		Map<String, String> kwMap = new HashMap<String, String>();
		for(int i = 0; i < kwArr.length; i++){
			KeyWord kw = kwArr[i];
			// The doc_xcsj value stays one comma-joined string; no splitting is done here.
			kwMap.put(kw.name(), kw.getExtName());
		}
		return kwMap;
	}
}
