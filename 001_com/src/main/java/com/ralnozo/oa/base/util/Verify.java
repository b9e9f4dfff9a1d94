/*
 * Checks that IDs begin with the current account ID, throwing "B110" for a single ID or "B111" for
 * a list.
 */
package com.ralnozo.oa.base.util;

import com.ralnozo.oa.base.exception.BusinessException;

/**
 * 安全验证工具类
 * @Class Name Verify
 */
public class Verify {
	
	/**
	 * 验证传递过来的id里是否有访问单位id，若没有抛出异常
	 * @param id
	 */
	public static void idVerify(String id){
		String accountId=SysContext.getAccountId();
		// indexOf must be 0, so with account "12" the ID "12005" passes but "312" fails.
		if (id.indexOf(accountId)!=0){
			throw new BusinessException("B110");
		}
	}
	
	public static void idVerify(long id){
		String idStr = id + "";
		String accountId=SysContext.getAccountId();
		if (idStr.indexOf(accountId)!=0){
			throw new BusinessException("B110");
		}
	}
	
	public static void idsVerify(String ids){
		if(ids!=null && ids.length()>0){
			String accountId=SysContext.getAccountId();
			String[] arr;
			// A colon anywhere picks ":" as the separator, otherwise ","; null or empty input
			// passes unchecked.
			if(ids.indexOf(":")!=-1){
				arr = ids.split(":");
			}else {
				arr = ids.split(",");
			}
			for (int i = 0; i < arr.length; i++) {
				if (arr[i].indexOf(accountId)!=0){
					throw new BusinessException("B111");
				}
			}
		}
		
	}

}
