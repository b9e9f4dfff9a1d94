/*
 * Reads the logged-in User from the session attribute "user" and derives the company code from the
 * first seven digits of its id. IdService uses these values to split every id range by company.
 */
package com.ralnozo.oa.base.service;

import com.ralnozo.oa.base.util.SysContext;
import com.ralnozo.oa.organiz.model.User;

import javax.servlet.http.HttpSession;

import org.springframework.stereotype.Component;

/**
 * 描述:获取当前登录用户信息
 * 
 */
@Component
public class CurrentUserInfo {

    /** 当前用户 */
    public User getCurrentUser() {
        HttpSession httpSession = SysContext.getSession();
        User user = (User) httpSession.getAttribute("user");
        return user;
    }

    /** 当前用户id */
    public Long getCurrentUserId() {
        HttpSession httpSession = SysContext.getSession();
        User user = (User) httpSession.getAttribute("user");
        Long userid = user.getId();
        return userid;
    }


    /** 当前企业编号 */
    public String getCurrentCorp() {
        HttpSession httpSession = SysContext.getSession();
        User user = (User) httpSession.getAttribute("user");
        Long userid = user.getId();
        // Needs a user in the session whose id has at least seven digits; e.g. id
        // 1234567000001000001 gives "1234567".
        String corp = String.valueOf(userid).substring(0, 7);
        return corp;
    }
    /** 当前企业编号(Long) */
    public Long getCurrentCorpLong() {
        String corp = getCurrentCorp();
        // Pads the code with twelve zeros to a 19-digit base, e.g. "1234567" gives
        // 1234567000000000000.
        Long corpLong = Long.valueOf(corp+"000000000000");
        return corpLong;
    }
}
