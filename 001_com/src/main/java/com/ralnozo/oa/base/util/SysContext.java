/*
 * Static access to the HTTP session of the request that Spring has bound to the current thread,
 * and to the user and account id stored in that session.
 */
package com.ralnozo.oa.base.util;

import com.ralnozo.oa.organiz.model.User;

import javax.servlet.http.HttpSession;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 当前请求的会话、登录用户和单位帐号（请求由Spring绑定到当前线程）
 */
public class SysContext {

	public static HttpSession getSession() {
		// Throws IllegalStateException when no request is bound to the thread; getSession()
		// creates a session if none exists.
		return ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest().getSession();
	}

	public static User getUser() {
		// Returns null when the session has no such attribute.
		return (User) getSession().getAttribute("user");
	}

	public static String getAccountId() {
		return (String) getSession().getAttribute("accountId");
	}
}
