/*
 * Serves the login page view and handles login and logout over Ext Direct, keeping the logged-in
 * User and its account id as HttpSession attributes. A successful login replaces any earlier user
 * in the session. If the socket handler already holds a connection for that id, it notifies that
 * connection and closes it, so each user keeps a single live socket. Logout unlocks the user's
 * forms and closes the socket before removing the session user.
 */
package com.ralnozo.oa.base.controller;

import ch.ralscha.extdirectspring.annotation.ExtDirectMethod;
import ch.ralscha.extdirectspring.annotation.ExtDirectMethodType;
import ch.ralscha.extdirectspring.bean.ExtDirectFormPostResult;

import com.ralnozo.oa.base.util.Encry;
import com.ralnozo.oa.base.util.SysContext;
import com.ralnozo.oa.im.websocket.MySocketHandler;
import com.ralnozo.oa.organiz.dao.DeptDao;
import com.ralnozo.oa.organiz.dao.DeptuserDao;
import com.ralnozo.oa.organiz.dao.UserDao;
import com.ralnozo.oa.organiz.model.User;
import com.ralnozo.oa.organiz.service.OrganizService;
import com.ralnozo.oa.work.service.WorkService;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;

/**
 * 登录控制器
 *
 */
@Controller
public class Login {

	@Autowired
	private OrganizService organizService;//人员部门服务

	@Autowired
	private MySocketHandler mySocketHandler;//服务器推送

	@Autowired
	private WorkService workService;//工作任务服务

	@Autowired
	private UserDao userDao;//用户对象持久层

	@Autowired
	private DeptDao deptDao;//部门对象持久层
	@Autowired
	private DeptuserDao deptuserDao;

	/**
	 * 跳转至登录页面
	 * 
	 * @return ModelAndView->"index"
	 */
	@RequestMapping(value = "/index")
	public ModelAndView index() {
		ModelAndView mav = new ModelAndView();

		mav.setViewName("index");

		return mav;
	}

	/**
	 * 用户登录
	 * 
	 * @param username 登录帐号
	 * @param password 登录密码
	 * @param session 会话对象
	 * @return
	 * @throws IOException
	 */
	@ExtDirectMethod(ExtDirectMethodType.FORM_POST)
	public ExtDirectFormPostResult userLogin(String username, String password,
			HttpSession session) throws IOException {
		if (session.getAttribute("user") != null) { //判断session是否存在
			// Cleared up front so a failed attempt leaves the session logged out instead of
			// keeping a previous user.
			session.removeAttribute("user");		//若存在则清除session
		}
		User user = organizService.findUser(username);		//通过帐号查找用户
		boolean success = false;
		if (user != null) {	//账号存在
			// Only the encrypted form is compared, so a stored password must have been produced by
			// Encry.encryPassword for a match.
			String enPassword = Encry.encryPassword(password); //对输入的密码进行加密
			if (user.getPassword().equals(enPassword)) {	//判断正确密码是否与输入密码一致
				session.setAttribute("user", user);			//设置session保存当前用户信息
				Long userid  = user.getId();
				// The account id is the first seven decimal digits of the user id; an id with
				// fewer than seven digits makes substring throw StringIndexOutOfBoundsException.
				String corp = String.valueOf(userid).substring(0,7);	// 取用户id前7位
				session.setAttribute("accountId", corp);				//设置session保存accountId(用户公司账号)
				Map<Long, WebSocketSession> users = mySocketHandler.getUsers();
				// users is keyed by user id, so a second login with the same id notifies and
				// closes the first connection.
				if(users.containsKey(userid)){		//集合users中已存在该用户
					TextMessage message = new TextMessage("otherLogin@100");	//通知前台弹窗提示
					mySocketHandler.sendMessageToUser(userid, message);
					mySocketHandler.closeWebsocket(userid);						//关闭之前的websocket
				}
				success = true;				//返回表单提交成功
			}
		}else if(username.equals("admin") && password.equals("123456")){  //账号admin,密码123456为系统初始管理员
			success = organizService.initSystem(session);
		}

		ExtDirectFormPostResult result = new ExtDirectFormPostResult();
		result.setSuccess(success);

		return result;
	}

	/**
	 * 用户注销
	 * 
	 * @param session
	 * @throws IOException
	 */
	@ExtDirectMethod
	public void userLogout(HttpSession session) throws IOException {
		// With no session user nothing happens, so repeated logout calls have no effect.
		if (session.getAttribute("user") != null) {	//判断session是否存在
			// Read through SysContext after the check above, so this lookup relies on the same
			// session user.
			Long userid = SysContext.getUser().getId();		//取出当前用户id
			workService.clearEditLockByUser(userid);		//清除当前用户所打开的表单的编辑封锁
			mySocketHandler.closeWebsocket(userid);			//关闭当前用户的websocket连接
			session.removeAttribute("user");				//删除session中存储的user
		}
	}
}
