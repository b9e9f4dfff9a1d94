/*
 * Answers the client's periodic Ext Direct poll under the isLogin event. It reports "hasLogin"
 * while the session holds a user attribute and "notLogin" otherwise, for example after logout or
 * after a failed license check.
 */
package com.ralnozo.oa.base.controller;

import ch.ralscha.extdirectspring.annotation.ExtDirectMethod;
import ch.ralscha.extdirectspring.annotation.ExtDirectMethodType;

import javax.servlet.http.HttpSession;

import org.springframework.stereotype.Controller;

/**
 * 服务器轮询控制器
 * 用于周期性轮询服务器指定方法并返回指定事件
 */
@Controller
public class Poll {

	/**
	 * 用于检测用户是否处于登陆状态
	 * 返回字符串，"hasLogin" 已登陆；  "notLogin" 未登陆
	 * @param session
	 * @return
	 */
	@ExtDirectMethod(value = ExtDirectMethodType.POLL, event = "isLogin")
	public String isLogin(HttpSession session){
		String str = "notLogin";
		if (session.getAttribute("user") != null) {
			str = "hasLogin";
		}
		return str;
	}
}
