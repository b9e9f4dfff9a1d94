/*
 * Issues and checks a one-time form token kept in session attribute "token". Generating a token
 * replaces any earlier one. Validation accepts only an exact match and removes it, so the same
 * token fails the next time; any other value throws BusinessException "B010".
 */
package com.ralnozo.oa.base.util;

import com.ralnozo.oa.base.exception.BusinessException;

import java.util.UUID;

import javax.servlet.http.HttpSession;

/**
 * TOKEN相关方法
 * @Class Name Token
 */
public class Token {
	
	/**
	 * 生成并保存token到session，并返回token
	 * @return
	 */
	public static String generateAndSaveToken(){
		HttpSession session=SysContext.getSession();
		//生成token
		String token = UUID.randomUUID().toString();
		//保存token到session
		session.setAttribute("token", token);
		return token;
	}
	
	/**
	 * 判断token是否有效，如果无效抛出异常。有效的话删除session中token对象
	 * @param token
	 */
	public static void validToken(String token){
		HttpSession session=SysContext.getSession();
		boolean v = false;
		if(session.getAttribute("token")!=null){
			String stoken=(String) session.getAttribute("token");
			// A null argument simply fails the match.
			if(stoken.equals(token)){	
				session.removeAttribute("token");
				v = true;
			}
		}
		if(!v){
			throw new BusinessException("B010");
		}
	}

}
