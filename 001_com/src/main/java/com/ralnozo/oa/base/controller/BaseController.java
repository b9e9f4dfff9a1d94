/*
 * Assembles into one map the data the client loads after login, exposed through Ext Direct.
 * getBaseInfo reads the logged-in user from SysContext, joins the role ids, releases that user's
 * form edit locks, gathers organization data, messages, bulletins and the unread mail count,
 * issues a new token and checks for an uploaded logo. It then asks the socket handler to verify
 * the license. On failure it pushes a notice, closes the user's socket and removes the user from
 * the session; otherwise it adds the license type and user limit to userInfo. getToken only issues
 * a fresh token.
 */
package com.ralnozo.oa.base.controller;

import ch.ralscha.extdirectspring.annotation.ExtDirectMethod;

import com.ralnozo.oa.base.config.DirConfig;
import com.ralnozo.oa.base.util.SysContext;
import com.ralnozo.oa.base.util.Token;
import com.ralnozo.oa.bulletin.service.BulletinService;
import com.ralnozo.oa.im.service.ImService;
import com.ralnozo.oa.im.websocket.MySocketHandler;
import com.ralnozo.oa.mail.service.MailService;
import com.ralnozo.oa.organiz.service.OrganizService;
import com.ralnozo.oa.work.service.WorkListService;
import com.ralnozo.oa.work.service.WorkService;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.socket.TextMessage;

/**
 * 基本请求控制器<br>
 * 用于获取登录成功后加载页面所需的基本数据
 *  
 *
 */
@Controller
public class BaseController {

	@Autowired
	private OrganizService organizService;//人员部门服务

	@Autowired
	private WorkService workService;//工作任务服务

	@Autowired
	private WorkListService workListService;//工作列表服务

	@Autowired
	private ImService imService;

	@Autowired
	private BulletinService bulletinService;

	@Autowired
	private MailService mailService;//邮件，用于获取未读邮件数量

	@Autowired
	private MySocketHandler mySocketHandler;//服务器推送

	/**
	 * 获取基本信息,包括登录人信息,部门信息,人员信息,未读消息,公告及系统LOGO
	 * @return
	 * @throws IOException 
	 */
	@ExtDirectMethod
	public Map getBaseInfo() throws IOException {
		Map result = new HashMap();

		String userName = SysContext.getUser().getName();	//登录人姓名

		Long userid = SysContext.getUser().getId();			//登录人id
		List<Long> rs = organizService.getRoleid(userid);	//获取当前登录人角色id集合
		// Joined without a trailing comma: roles [1, 2, 3] give "1,2,3", and no roles give an
		// empty string.
		String userRoleids = "";							//当前登录人角色id字符串 : 1,2,3,7
		for(int i=0;i<rs.size();i++ ){
			long r = rs.get(i);
			if(i!=0){
				userRoleids+=",";
			}
			userRoleids += String.valueOf(r);
		}
		// Runs before the data is read, so forms this user left locked in an earlier session are
		// unlocked on each page load.
		workService.clearEditLockByUser(userid);			//清除当前用户未解锁的表单
		List org = organizService.getOrganiz();				//获取部门信息
		Map userInfo = organizService.getUserInfo();
		otherProcess(userInfo);
		
		//当前未读消息列表
		List curMessages = imService.getCurrentMessages();

		//当前公告列表
		List curBulletins = bulletinService.getCurrentBulletins();

		// Each call generates and saves a new token, so a previously issued token may be replaced.
		result.put("token", Token.generateAndSaveToken());			//生成token
		result.put("userName", userName); 							//登录人姓名
		result.put("userRoleids", userRoleids);						//登录人角色id
		result.put("accountId", SysContext.getAccountId());			//当前账号
		result.put("userInfo", userInfo);							//当前人员信息
		
		result.put("org", org);										//人员及部门信息，将用于初始化Store,通过RootId取出前台需要读取的Store
		
		result.put("curMessages", curMessages);						//未读消息
		result.put("curBulletins", curBulletins);					//部门公告
		result.put("unreadMailCount",mailService.getUnreadMailCount());	//未读邮件
		result.put("version", "示例办公系统"); //当前系统版本
		//当前时间
		result.put("now",new Date());
		//获取系统LOGO
		String accountId = SysContext.getAccountId();
		File dir = DirConfig.getImageDir(accountId);			//图片存放根路径 如： /WEB-INF/upload/image/1234567/
		// The logo is detected only by this fixed file name in the account's image directory, and
		// the flag is false until it has been uploaded.
		File logoFile = new File(dir,"systemLogo.jpg");		//top-menu菜单栏中的logo图标  为图片
		result.put("hasSystemLogo", logoFile.exists());		//判断背景图片是否已经被上传
		
		int code = mySocketHandler.taiVerify();	  //校验授权信息，code<400:通过
		// On failure the map is still returned in full with code set; the client relies on code
		// and the pushed message, and the session no longer holds the user.
		if(code>=400){							  //校验失败
			TextMessage message = new TextMessage("taiVerifyFail@100");	//推送至前台
			mySocketHandler.sendMessageToUser(userid, message);
			mySocketHandler.closeWebsocket(userid);
			SysContext.getSession().removeAttribute("user");			//清除session 终止登录
		}else{
			String sysType = "";
			int userLimit = 0;
			Map map = mySocketHandler.getMonitor();
			// Read through String.valueOf, so a missing lic entry becomes "null" and throws
			// NumberFormatException.
			Integer lic = Integer.valueOf(String.valueOf(map.get("lic")));
			if(lic.equals(10001)){
				sysType = "标准版";
			}else if(lic.equals(10002)){
				sysType = "专业版";
			}else if(lic.equals(20001)){
				sysType = "试用版";
			}else if(lic.equals(30000)){
				sysType = "社区版";
			}else if(lic.equals(30001)){
				// Any lic value other than those listed leaves sysType as an empty string.
				sysType = "试用版WS";
			}

			// Unboxing throws NullPointerException if the monitor map has no userLimit entry.
			userLimit = (Integer)map.get("userLimit");
			userInfo.put("lic", lic);
			userInfo.put("sysType", sysType);
			userInfo.put("userLimit", String.valueOf(userLimit));
			// userInfo is the same map stored earlier, so this put only repeats that entry.
			result.put("userInfo", userInfo);
		}
		result.put("code", code);
		return result;
	}
	
	private void otherProcess(Map userInfo){
		if("common".equals("000")){
			boolean isWendc = workService.isUserByItembook("90");//判断是否为文书档案室 的值校验
			userInfo.put("isWendc", isWendc);
		}	

	}
	
	/**
	 * 生成新TOKEN
	 * @return
	 */
	@ExtDirectMethod
	public Map getToken(){
		Map result = new HashMap();
		result.put("token", Token.generateAndSaveToken());
		// Fixed code 100, which falls in the below-400 range that getBaseInfo treats as a pass.
		result.put("code",100);
		return result;
	}
	
}
