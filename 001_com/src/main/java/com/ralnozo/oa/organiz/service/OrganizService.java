/*
 * Maintains one account's organization tree and answers permission and lookup questions about it.
 * The tree is made of Dept rows (depts, posts, parentless roles and a parentless root), and
 * Deptuser rows link users into it. The tree-editing methods first check whether the session user
 * is the fixed administrator, the manager of the top-level dept above the item, or the item's own
 * user. They then change entities through the DAOs and return a map holding a numeric code and,
 * where relevant, newItems, modifyItems or deleteIds for the client tree. Dept and user ids begin
 * with the seven-character account id, which account-scoped queries match with a like filter.
 * Every public method runs in the transaction set up by the class-level annotation.
 */
package com.ralnozo.oa.organiz.service;

import com.ralnozo.oa.base.dao.CorpDao;
import com.ralnozo.oa.base.dao.PowerDao;
import com.ralnozo.oa.base.exception.BusinessException;
import com.ralnozo.oa.base.model.Corp;
import com.ralnozo.oa.base.service.IdService;
import com.ralnozo.oa.base.util.Encry;
import com.ralnozo.oa.base.util.SSUtil;
import com.ralnozo.oa.base.util.SysContext;
import com.ralnozo.oa.flow.service.FlowService;
import com.ralnozo.oa.organiz.dao.DeptDao;
import com.ralnozo.oa.organiz.dao.DeptManagerDao;
import com.ralnozo.oa.organiz.dao.DeptuserDao;
import com.ralnozo.oa.organiz.dao.UserDao;
import com.ralnozo.oa.organiz.model.Dept;
import com.ralnozo.oa.organiz.model.DeptManager;
import com.ralnozo.oa.organiz.model.Deptuser;
import com.ralnozo.oa.organiz.model.User;
import com.ralnozo.oa.registration.service.RegistrationService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;

// Node types: 1 = dept, 0 = post, 2 = role, -1 = user (identified by its deptuser id)

@Component
@Transactional
public class OrganizService {
	@Autowired
	private CorpDao corpDao;
	@Autowired
	private UserDao userDao;
	@Autowired
	private DeptDao deptDao;
	@Autowired
	private DeptuserDao deptuserDao;
	@Autowired
	private DeptManagerDao deptManagerDao;
	@Autowired
	private PowerDao powerDao;
	@Autowired
	private IdService idService;
	@Autowired
	private FlowService flowService;
	@Autowired
	private RegistrationService registrationService;

	/**
	 * Builds the flat node list for the client tree from two queries: usable depts first, then
	 * user memberships, both limited to ids that start with the session account id. Each entry
	 * carries id, text, parentid, sequence, type and usable, and the client links entries through
	 * parentid.
	 */
	public List getOrganiz() {
		String accountId = SysContext.getAccountId();
		String hqlDept = "select new map(cast(d.id as string) as id, d.name as text,"
				+ "cast(d.parentDept.id as string) as parentid, d.sequence as sequence, "
				+ "cast(d.isdept as integer) as type, cast('1' as string) as usable)"
				+ " from com.ralnozo.oa.organiz.model.Dept d" + " where cast(d.id as string) like ? and d.usable=1"
				+ " order by d.sequence";
		// The type comes from isdept cast to an integer, so a post and a parentless role both show
		// as 0 and a dept or the root shows as 1. Every dept row is sent with usable "1".
		List list = deptDao.find(hqlDept, accountId + "%");
		String hqlUser = "select new map(du.id as id, du.user.name as text, du.user.id as userid, "
				+ "du.dept.id as parentid, du.user.sequence as sequence, cast('-1' as integer) as type, du.user.usable as usable)"
				+ " from com.ralnozo.oa.organiz.model.Deptuser du"
				+ " where cast(du.user.id as string) like ? and du.user.usable<>'0' and du.usable=1" + " order by du.user.sequence";
		// Memberships of deleted users (usable '0') and disabled memberships are left out. Stopped
		// users still appear, and their usable value ("2") lets the client show them differently.
		List listUser = deptuserDao.find(hqlUser, accountId + "%");
		// The HQL returns userid and parentid as Long values. They are turned into strings here so
		// that user entries use the same id form as the dept entries, whose ids are cast to string
		// in the query.
		for (int i = 0; i < listUser.size(); i++) {
			Map map = (Map) listUser.get(i);
			Long userid = (Long) map.get("userid");
			map.put("userid", String.valueOf(userid));
			Long parentid = (Long) map.get("parentid");
			map.put("parentid", String.valueOf(parentid));
		}
		list.addAll(listUser);
		return list;
	}

	/**
	 * Collects the flags the client needs about the session user: a membership id, mail
	 * permission, administrator, dept-manager, flow-manager and registration-authority status, and
	 * the dept path of the first position.
	 */
	public Map getUserInfo() {
		Map userInfo = new HashMap();
		Long userid = SysContext.getUser().getId();
		User user = userDao.get(userid);
		String hql = "from com.ralnozo.oa.organiz.model.Deptuser du where du.user.id=?";
		List<Deptuser> list = deptuserDao.find(hql, userid);
		String duid = "";
		// Picks the first membership whose dept has a parent, that is, a post rather than a role
		// or the root. If the user holds only role memberships, duid stays an empty string.
		for (int i = 0; i < list.size(); i++) {
			Deptuser du = (Deptuser) list.get(i);
			if (du.getDept().getParentDept() != null) {
				duid = du.getId();
				break;
			}
		}
		userInfo.put("userid", String.valueOf(userid));
		userInfo.put("duid", duid);

		userInfo.put("isallowmail", Boolean.TRUE.equals(user.getIsallowmail()));
		userInfo.put("isAdmin", isAdministrator());
		boolean isDeptManager = isDeptManager();
		userInfo.put("isDeptManager", isDeptManager);
		if (isDeptManager) {
			// Holds just one managed dept even when the user manages several, because
			// getManagerDeptid returns the first match.
			userInfo.put("managerDeptid", getManagerDeptid());
		}
		List managerFlows = flowService.managerFlow(userid);
		if (managerFlows.size() > 0) {
			userInfo.put("isFlowManager", true);
		} else {
			userInfo.put("isFlowManager", false);
		}
		userInfo.put("isRegistrationAuthority", registrationService.isRegistrationAuthority());
		// Takes the first comma-separated position entry and keeps the text before its last
		// backslash. This throws if the entry has no backslash.
		String pos = user.getPositiontext().split(",")[0];
		int index = pos.lastIndexOf("\\");
		// For example, the entry "Root\Sales\Clerk" gives "Root\Sales". That is the parenttext of
		// the first post, in the format that newOrganizItem writes.
		String dept = pos.substring(0,index);
		userInfo.put("dept", dept);

		return userInfo;
	}

	/**
	 * Returns the detail fields of one tree node for its editing panel, chosen by the node type.
	 * Every response has code 100, and its data also includes the id plus the isAdmin and
	 * isManagerOfItem flags, which the client can use to decide what to allow.
	 */
	public Map openOrganizNode(String idStr, int type) {
		Map result = new HashMap();
		Map data = new HashMap();
		boolean isAdmin = isAdministrator();
		boolean isManagerOfItem = isManagerOfItem(idStr, type);

		if (type == 1) {
			Long id = Long.valueOf(idStr);
			Dept dept = deptDao.get(id);
			String name = dept.getName();
			String parenttext = dept.getParenttext();
			Short sequence = dept.getSequence();
			String phone = dept.getMphone();
			String fax = dept.getMfax();
			String email = dept.getMemail();
			String desc = dept.getMdescription();
			String parentid = null;
			if(dept.getParentDept() != null)
				parentid = String.valueOf(dept.getParentDept().getId());

			// The manager is stored by user id in DeptManager. When there is no such row, both
			// manager fields stay empty strings.
			Long dmid = getDeptManagerid(id);
			String deptManager = "";
			String deptManagerid = "";
			if (dmid != null) {
				deptManager = userDao.get(dmid).getName();
				deptManagerid = String.valueOf(dmid);
			}

			data.put("name", name);
			data.put("parenttext", parenttext);
			data.put("sequence", sequence);
			data.put("phone", phone);
			data.put("fax", fax);
			data.put("email", email);
			data.put("desc", desc);
			data.put("parentid", parentid);
			data.put("deptManager", deptManager);
			data.put("deptManagerid", deptManagerid);

		} else if (type == 0) {
			Long id = Long.valueOf(idStr);
			Dept dept = deptDao.get(id);
			String name = dept.getName();
			String parenttext = dept.getParenttext();
			Short sequence = dept.getSequence();
			String desc = dept.getMdescription();
			String deptid = idStr;
			// A post's parent is read without a null check. newOrganizItem creates every post
			// under a parent dept.
			String parentid = String.valueOf(dept.getParentDept().getId());

			data.put("name", name);
			data.put("parenttext", parenttext);
			data.put("sequence", sequence);
			data.put("desc", desc);
			data.put("parentid", parentid);

		} else if (type == -1) {
			boolean isSelf = isSelf(idStr);

			Deptuser du = deptuserDao.get(idStr);
			User user = du.getUser();
			String name = user.getName();
			// The login name is masked unless the viewer is the administrator, manages the
			// top-level dept above this membership, or is the user being viewed.
			String shortname = "******";
			if (isAdmin || isManagerOfItem || isSelf) {
				shortname = user.getShortname();
			}
			String positiontext = user.getPositiontext();
			// Both id lists are colon-joined. Positions are memberships under a dept that has a
			// parent, and roles are usable parentless depts.
			String positionids = getPositionids(user);
			Short sequence = user.getSequence();
			boolean isallowmail = user.getIsallowmail();
			String phone = user.getPhone();
			String mobile = user.getMobile();
			String email = user.getEmail();
			String desc = user.getMdescription();

			String roletext = getRoletext(user);
			String roleids = getRoleids(user);

			data.put("name", name);
			data.put("shortname", shortname);
			data.put("positiontext", positiontext);
			data.put("positionids", positionids);
			data.put("isallowmail", isallowmail);
			data.put("sequence", sequence);
			data.put("phone", phone);
			data.put("mobile", mobile);
			data.put("email", email);
			data.put("desc", desc);
			data.put("roletext", roletext);
			data.put("roleids", roleids);
			data.put("isSelf", isSelf);
		} else if (type == 2) {
			Long id = Long.valueOf(idStr);
			Dept dept = deptDao.get(id);
			String name = dept.getName();
			Short sequence = dept.getSequence();
			String desc = dept.getMdescription();

			// Only active users (usable '1') are listed, so stopped members of a role do not
			// appear in its member text.
			String hql = "from com.ralnozo.oa.organiz.model.Deptuser du where du.dept.id=? and du.user.usable='1'";
			List<Deptuser> list = deptuserDao.find(hql,id);
			String usertext = "";
			String userids = "";
			for(int i=0; i<list.size();i++){
				Deptuser du = list.get(i);
				// Names are joined by commas and deptuser ids by colons, in the same order.
				if(usertext.length() != 0){
					usertext += ",";
					userids += ":";
				}
				usertext += du.getUser().getName();
				userids += du.getId();
			}

			data.put("name", name);
			data.put("sequence", sequence);
			data.put("desc", desc);
			data.put("usertext", usertext);
			data.put("userids", userids);
		}
		data.put("id", idStr);
		data.put("isAdmin", isAdmin);
		data.put("isManagerOfItem", isManagerOfItem);

		result.put("code", 100);
		result.put("data", data);
		return result;
	}

	/**
	 * Resolves the membership id to its user and compares that user with the session user by id. A
	 * missing membership would fail on the null Deptuser.
	 */
	private boolean isSelf(String duid) {
		boolean is = false;

		Deptuser du = deptuserDao.get(duid);
		Long uid = du.getUser().getId();
		User user = SysContext.getUser();
		if (user.getId().equals(uid)) {
			is = true;
		}

		return is;
	}

	/**
	 * Decides whether the session user manages the top-level dept that contains the item. The item
	 * can be a dept or post id, or a membership id when type is -1. Roles and the root always give
	 * false.
	 */
	private boolean isManagerOfItem(String idStr, int type) {
		boolean is = false;

		User user = SysContext.getUser();
		// A null string means the session user manages no dept at all.
		String ids = getManagerDeptidStr();
		if (ids == null)
			return is;

		if (type == 2) {
			return is;
		}

		// Walk up to the top-level dept directly below the root and check whether it is managed
		Dept dept;
		if (type == -1) {
			Deptuser du = deptuserDao.get(idStr);
			dept = du.getDept();
		} else {
			dept = deptDao.get(Long.valueOf(idStr));
		}
		// The root, a role (no parent) and a top-level dept directly below the root are not managed
		// items. The walk below only runs for deeper items, and it stops at the dept whose parent is
		// the root.
		if (dept.getParentDept() == null || dept.getParentDept().getParentDept() == null) {
			return is;
		}
		// Example: for root R, then A, then B, then post P, the loop starts from P, moves to B
		// (its grandparent A is not null) and then to A, whose grandparent is null. It stops with
		// dept = A, the top-level dept.
		while (true) {
			dept = dept.getParentDept();
			if (dept.getParentDept().getParentDept() == null) {
				break;
			}
		}

		// The check is a text search for the dept id within the colon-joined list of managed dept
		// ids.
		if (ids.indexOf(String.valueOf(dept.getId())) != -1) {
			is = true;
		}

		return is;
	}

	/**
	 * Returns true when each colon-separated dept id either appears in the session user's managed
	 * list or has some ancestor that does. The first id that fails makes it return false. Callers
	 * reach this only after checking that the user manages at least one dept, so the managed
	 * string is present.
	 */
	private boolean isManagerIds(String ids) {
		String mids = getManagerDeptidStr();

		String[] arr = ids.split(":");
		for (int i = 0; i < arr.length; i++) {
			String idStr = arr[i];
			if (mids.indexOf(idStr) == -1) {
				Dept dept = deptDao.get(Long.valueOf(idStr));
				boolean is = false;
				while (dept.getParentDept() != null) {
					dept = dept.getParentDept();
					if (mids.indexOf(String.valueOf(dept.getId())) != -1) {
						is = true;
						break;
					}
				}
				if (!is)
					return false;
			}
		}
		return true;
	}

	/**
	 * Creates a dept, post, role or user from the client's values. It returns code 100 with the
	 * new tree entries and the id to select, or code 0 on denied access or a failed structure
	 * rule. A user add returns 401 when the user limit is reached and 50 when a name is a
	 * duplicate.
	 */
	public Map newOrganizItem(int type, Map values) {
		Map result = new HashMap();
		List newItems = new ArrayList();
		String idStr = "";

		boolean isAdmin = isAdministrator();
		boolean isDeptManager = isDeptManager();
		if (!isAdmin && !isDeptManager) {
			result.put("code", 0);
			return result;
		}

		// A dept manager who is not the administrator can place new items only under depts they
		// manage, both for the parent and for every listed position.
		if (!isAdmin) {
			if (values.containsKey("parentid")) {
				String pid = (String) values.get("parentid");
				if (!isManagerIds(pid)) {
					result.put("code", 0);
					return result;
				}
			}
			if (values.containsKey("positionids")) {
				String pid = (String) values.get("positionids");
				if (!isManagerIds(pid)) {
					result.put("code", 0);
					return result;
				}
			}
		}

		if (type == 1) {
			Dept dept = deptDao.newEntity();
			Long id = idService.getDeptid();
			// The sequence arrives as an Integer and is converted to Short through its string
			// form. A value outside the short range, such as 40000, throws NumberFormatException.
			Integer sequenceObj = (Integer) values.get("sequence");
			Short sequence = Short.valueOf(String.valueOf(sequenceObj));
			String name = (String) values.get("name");
			String phone = (String) values.get("phone");
			String fax = (String) values.get("fax");
			String email = (String) values.get("email");
			String desc = (String) values.get("desc");
			String parenttext = (String) values.get("parenttext");
			String parentidStr = (String) values.get("parentid");
			Long parentid = Long.valueOf(parentidStr);
			Dept parentDept = deptDao.get(parentid);
			// A dept cannot be added under a parent that already holds posts
			Set<Dept> cdepts = parentDept.getChildDepts();
			for (Dept cdept : cdepts) {
				if (!cdept.getIsdept()) {
					result.put("code", 0);
					return result;
				}
			}

			// The generated id is used both as the primary key and as the dept code.
			dept.setId(id);
			dept.setSequence(sequence);
			dept.setName(name);
			dept.setMphone(phone);
			dept.setMfax(fax);
			dept.setMemail(email);
			dept.setMdescription(desc);
			dept.setParenttext(parenttext);
			dept.setParentDept(parentDept);
			dept.setIsdept(true);
			dept.setUsable(true);
			dept.setCode(id);
			deptDao.save(dept);

			// The returned entry has the same keys as a getOrganiz dept entry, so the client can
			// insert it straight into the tree.
			idStr = String.valueOf(id);
			Map item = new HashMap();
			item.put("id", idStr);
			item.put("text", name);
			item.put("parentid", String.valueOf(parentid));
			item.put("sequence", sequence);
			item.put("type", 1);
			item.put("usable", "1");
			newItems.add(item);

		} else if (type == 0) {
			Dept dept = deptDao.newEntity();
			Long id = idService.getDeptid();
			Integer sequenceObj = (Integer) values.get("sequence");
			Short sequence = Short.valueOf(String.valueOf(sequenceObj));
			String name = (String) values.get("name");
			String desc = (String) values.get("desc");
			String parenttext = (String) values.get("parenttext");
			String parentidStr = (String) values.get("parentid");
			Long parentid = Long.valueOf(parentidStr);
			Dept parentDept = deptDao.get(parentid);
			// A post cannot be added under a parent that already holds depts
			Set<Dept> cdepts = parentDept.getChildDepts();
			for (Dept cdept : cdepts) {
				if (cdept.getIsdept()) {
					result.put("code", 0);
					return result;
				}
			}

			dept.setId(id);
			dept.setSequence(sequence);
			dept.setName(name);
			dept.setMdescription(desc);
			dept.setParenttext(parenttext);
			dept.setParentDept(parentDept);
			dept.setIsdept(false);
			dept.setUsable(true);
			dept.setCode(id);
			deptDao.save(dept);

			idStr = String.valueOf(id);
			Map item = new HashMap();
			item.put("id", idStr);
			item.put("text", name);
			item.put("parentid", String.valueOf(parentid));
			item.put("sequence", sequence);
			item.put("type", 0);
			item.put("usable", "1");
			newItems.add(item);
		} else if (type == 2) {
			// A role is a Dept with no parent and isdept false. This parentless, non-dept shape is
			// what getRoleids and getRoletext select on.
			Dept dept = deptDao.newEntity();
			Long id = idService.getDeptid();
			Integer sequenceObj = (Integer) values.get("sequence");
			Short sequence = Short.valueOf(String.valueOf(sequenceObj));
			String name = (String) values.get("name");
			String desc = (String) values.get("desc");
			String userids = (String) values.get("userids");

			dept.setId(id);
			dept.setSequence(sequence);
			dept.setName(name);
			dept.setMdescription(desc);
			dept.setParenttext(null);
			dept.setParentDept(null);
			dept.setIsdept(false);
			dept.setUsable(true);
			dept.setCode(id);
			deptDao.save(dept);

			idStr = String.valueOf(id);
			Map item = new HashMap();
			item.put("id", idStr);
			item.put("text", name);
			item.put("parentid", null);
			item.put("sequence", sequence);
			// The tree type is 0, matching how getOrganiz reports non-dept rows.
			item.put("type", 0);
			item.put("usable", "1");
			newItems.add(item);
			// userids holds colon-joined membership ids chosen in the tree. Each id is resolved to
			// its user, and that user gets a new membership in the role. An empty string creates a
			// role with no members.
			if(!userids.equals("")) {
				String[] arr = userids.split(":");
				for (int i = 0; i < arr.length; i++) {
					String nid = arr[i];
					User user = deptuserDao.get(nid).getUser();
					Deptuser du = deptuserDao.newEntity();
					du.setDept(dept);
					du.setUser(user);
					du.setDeptcode(id);
					du.setUsable(true);
					String duid = (String) deptuserDao.save(du);
					item = new HashMap();
					item.put("id", duid);
					item.put("text", user.getName());
					item.put("userid", String.valueOf(user.getId()));
					item.put("parentid", String.valueOf(id));
					item.put("sequence", user.getSequence());
					item.put("type", -1);
					item.put("usable", user.getUsable());
					newItems.add(item);
				}
			}
		} else if (type == -1) {
			// Adding an active user is refused with code 401 once the count of active users has
			// reached the limit from verifyUser111.
			if (!verifyUser111()) {
				result.put("code", 401);
				return result;
			}
			Integer sequenceObj = (Integer) values.get("sequence");
			Short sequence = Short.valueOf(String.valueOf(sequenceObj));
			String name = (String) values.get("name");
			String phone = (String) values.get("phone");
			String mobile = (String) values.get("mobile");
			String desc = (String) values.get("desc");
			boolean isallowmail = (Boolean) values.get("isallowmail");
			String password = (String) values.get("password");
			// Only the value returned by Encry.encryPassword is stored, never the submitted
			// password text.
			password = Encry.encryPassword(password);
			String shortname = (String) values.get("shortname");
			String positionids = (String) values.get("positionids");
			String roleids = (String) values.get("roleids");

			// Reject duplicate login name or user name among non-deleted users
			String hql = "from com.ralnozo.oa.organiz.model.User u where cast(u.id as string) like ? and (u.shortname=? or u.name=?) and u.usable<>'0'";
			String accountId = SysContext.getAccountId();
			// A match on either the login name or the display name among the account's non-deleted
			// users rejects the add with code 50.
			List list = userDao.find(hql, accountId + "%", shortname,name);
			if (list.size() != 0) {
				result.put("code", 50);
				return result;
			}

			User user = userDao.newEntity();
			Long id = idService.getUserid();
			user.setId(id);
			user.setSequence(sequence);
			user.setName(name);
			user.setShortname(shortname);
			user.setPhone(phone);
			user.setMobile(mobile);
			user.setMdescription(desc);
			user.setIsallowmail(isallowmail);
			user.setPassword(password);
			user.setUsable("1");

			Date now = new Date();
			user.setCreatetime(now);

			// The user row is saved before its memberships are created, and positiontext is
			// written afterwards with a second update once all posts are known.
			userDao.save(user);

			String positiontext = "";
			// positionids must contain at least one post id. Each id becomes one membership and
			// one tree entry under that post.
			String[] arr = positionids.split(":");
			for (int i = 0; i < arr.length; i++) {
				String nid = arr[i];
				Dept dept = deptDao.get(Long.valueOf(nid));

				Deptuser du = deptuserDao.newEntity();
				du.setDept(dept);
				du.setUser(user);
				du.setDeptcode(Long.valueOf(nid));
				du.setUsable(true);
				String duid = (String) deptuserDao.save(du);
				// The first post's membership id is returned as the id for the client to select.
				if (i == 0)
					idStr = duid;

				if (i != 0)
					positiontext += ",";
				// Example: a post named "Clerk" whose parenttext is "Root\Sales" adds
				// "Root\Sales\Clerk". Entries are joined by commas, and getUserInfo reads back the
				// first one.
				positiontext += dept.getParenttext()+"\\"+dept.getName();

				Map item = new HashMap();
				item.put("id", duid);
				item.put("text", user.getName());
				item.put("userid", String.valueOf(user.getId()));
				item.put("parentid", nid);
				item.put("sequence", user.getSequence());
				item.put("type", -1);
				item.put("usable", "1");
				newItems.add(item);
			}
			user.setPositiontext(positiontext);
			userDao.update(user);

			// Role memberships are created only when the administrator adds the user. Role ids
			// sent by a dept manager are ignored.
			if (isAdmin && !roleids.equals("")) {
				arr = roleids.split(":");
				for (int i = 0; i < arr.length; i++) {
					String nid = arr[i];
					Dept dept = deptDao.get(Long.valueOf(nid));

					Deptuser du = deptuserDao.newEntity();
					du.setDept(dept);
					du.setUser(user);
					du.setDeptcode(Long.valueOf(nid));
					du.setUsable(true);

					String duid = (String) deptuserDao.save(du);

					Map item = new HashMap();
					item.put("id", duid);
					item.put("text", user.getName());
					item.put("userid", String.valueOf(user.getId()));
					item.put("parentid", nid);
					item.put("sequence", user.getSequence());
					item.put("type", -1);
					item.put("usable", "1");
					newItems.add(item);
				}
			}
		}

		result.put("newItems", newItems);
		result.put("id", idStr);
		result.put("code", 100);
		return result;
	}

	/**
	 * Applies changes for the keys present in values to one node. It returns code 100 plus any
	 * newItems, modifyItems and deleteIds, code 0 when denied, or code 50 when a login name is
	 * already taken. For a user, the returned id can change when the membership being edited is
	 * removed.
	 */
	public Map updateOrganizItem(String idStr, int type, Map values) {
		Map result = new HashMap();
		String deleteIds = "";
		List newItems = new ArrayList();
		List modifyItems = new ArrayList();

		boolean isAdmin = isAdministrator();
		boolean isManagerOfItem = isManagerOfItem(idStr, type);
		// The self check runs only for user nodes, because it resolves idStr as a membership id.
		boolean isSelf = type == -1 && isSelf(idStr);
		if (!isAdmin && !isManagerOfItem && !isSelf) {
			result.put("code", 0);
			return result;
		}
		// A non-administrator manager may move a user only into posts that fall under depts they
		// manage.
		if (!isAdmin && isManagerOfItem) {
			if (values.containsKey("positionids")) {
				String pid = (String) values.get("positionids");
				if (!isManagerIds(pid)) {
					result.put("code", 0);
					return result;
				}
			}
		}

		if (type == 1) {
			Long id = Long.valueOf(idStr);
			Dept dept = deptDao.get(id);
			// Root node
			if (dept.getParentDept() == null) {
				if (values.containsKey("name")) {
					String value = (String) values.get("name");
					dept.setName(value);
					result.put("isRoot", true);
					result.put("rootText", value);
				}
				if (values.containsKey("phone")) {
					String value = (String) values.get("phone");
					dept.setMphone(value);
				}
				if (values.containsKey("fax")) {
					String value = (String) values.get("fax");
					dept.setMfax(value);
				}
				if (values.containsKey("email")) {
					String value = (String) values.get("email");
					dept.setMemail(value);
				}
				if (values.containsKey("desc")) {
					String value = (String) values.get("desc");
					dept.setMdescription(value);
				}
			} else {
				if (values.containsKey("sequence")) {
					Integer sequenceObj = (Integer) values.get("sequence");
					Short value = Short.valueOf(String.valueOf(sequenceObj));
					dept.setSequence(value);

					// A sequence change is sent back in modifyItems so the client can re-sort the
					// node.
					Map item = new HashMap();
					item.put("id", idStr);
					item.put("sequence", value);
					modifyItems.add(item);
				}
				if (values.containsKey("phone")) {
					String value = (String) values.get("phone");
					dept.setMphone(value);
				}
				if (values.containsKey("fax")) {
					String value = (String) values.get("fax");
					dept.setMfax(value);
				}
				if (values.containsKey("email")) {
					String value = (String) values.get("email");
					dept.setMemail(value);
				}
				if (values.containsKey("desc")) {
					String value = (String) values.get("desc");
					dept.setMdescription(value);
				}
				// Only top-level depts directly below the root have a dept manager
				if (dept.getParentDept().getParentDept() == null && values.containsKey("deptManagerid")) {
					// An empty deptManagerid removes the current assignment. Any other value is a
					// membership id that is resolved to its user id, which then updates the
					// existing DeptManager row or fills a new one.
					String hql = "from com.ralnozo.oa.organiz.model.DeptManager as dm where dm.deptid=?";
					DeptManager dm = deptManagerDao.findUnique(hql, id);
					String duid = (String) values.get("deptManagerid");
					if(duid.equals("")){
						if(dm != null)
							deptManagerDao.delete(dm.getId());
					} else {
						Long userid = deptuserDao.get(duid).getUser().getId();
						if(dm != null){
							dm.setUserid(userid);
							deptManagerDao.update(dm);
						} else {
							dm = deptManagerDao.newEntity();
							dm.setDeptid(id);
							dm.setUserid(userid);
							deptManagerDao.save(dm);
						}
					}
				}
			}

			deptDao.update(dept);

		} else if (type == 0) {
			Long id = Long.valueOf(idStr);
			Dept dept = deptDao.get(id);
			if (values.containsKey("sequence")) {
				Integer sequenceObj = (Integer) values.get("sequence");
				Short value = Short.valueOf(String.valueOf(sequenceObj));
				dept.setSequence(value);

				Map item = new HashMap();
				item.put("id", idStr);
				item.put("sequence", value);
				modifyItems.add(item);
			}
			if (values.containsKey("desc")) {
				String value = (String) values.get("desc");
				dept.setMdescription(value);
			}

			deptDao.update(dept);
		} else if (type == -1) {
			User user = deptuserDao.get(idStr).getUser();
			// Stopped and deleted users cannot be edited, and the request returns code 0.
			if (!user.getUsable().equals("1")) {
				result.put("code", 0);
				return result;
			}

			if (values.containsKey("phone")) {
				String value = (String) values.get("phone");
				user.setPhone(value);
			}
			if (values.containsKey("mobile")) {
				String value = (String) values.get("mobile");
				user.setMobile(value);
			}
			if (values.containsKey("desc")) {
				String value = (String) values.get("desc");
				user.setMdescription(value);
			}
			if (values.containsKey("shortname")) {
				String value = (String) values.get("shortname");
				// Reject a login name that is already taken
				String hql = "from com.ralnozo.oa.organiz.model.User u where cast(u.id as string) like ? and u.shortname=?";
				String accountId = SysContext.getAccountId();
				List list = userDao.find(hql, accountId + "%", value);
				if (list.size() != 0) {
					// The rollback-only mark keeps changes already made in this call, such as a
					// new phone number, from being committed, while the method still returns a
					// normal result map with code 50.
					TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
					result.put("code", 50);
					return result;
				}

				user.setShortname(value);
			}

			// A user editing only their own entry can change phone, mobile, description and login
			// name. The fields below need the administrator or the item's manager.
			if (isAdmin || isManagerOfItem) {
				if (values.containsKey("sequence")) {
					Integer sequenceObj = (Integer) values.get("sequence");
					Short value = Short.valueOf(String.valueOf(sequenceObj));
					user.setSequence(value);
				}
				if (values.containsKey("password")) {
					String value = (String) values.get("password");
					String enPassword = Encry.encryPassword(value);
					user.setPassword(enPassword);
				}
				if (values.containsKey("isallowmail")) {
					Boolean value = (Boolean) values.get("isallowmail");
					user.setIsallowmail(value);
				}

				if (values.containsKey("positiontext")) {
					String value = (String) values.get("positiontext");
					user.setPositiontext(value);
				}

				userDao.update(user);
				// idStr1 follows the membership that still represents this user, for use when
				// idStr itself is removed below.
				String idStr1 = idStr;
				// Sync the user's posts: add new ones, remove dropped ones
				if (values.containsKey("positionids")) {
					String newIds = (String) values.get("positionids");
					// A set difference is used. For example, with old posts {11, 12} and new
					// "12:13", 12 is kept, 13 gets a new membership, and 11 is left in oldSet and
					// deleted below.
					String oldIds = getPositionids(user);
					String[] arr = oldIds.split(":");
					Set<Long> oldSet = new HashSet();
					for (int i = 0; i < arr.length; i++) {
						oldSet.add(Long.valueOf(arr[i]));
					}

					arr = newIds.split(":");
					for (int i = 0; i < arr.length; i++) {
						Long nid = Long.valueOf(arr[i]);
						if (oldSet.contains(nid)) {
							oldSet.remove(nid);
						} else {
							Dept dept = deptDao.get(nid);

							Deptuser du = deptuserDao.newEntity();
							du.setDept(dept);
							du.setUser(user);
							du.setDeptcode(nid);
							du.setUsable(true);
							String duid = (String) deptuserDao.save(du);

							Map item = new HashMap();
							item.put("id", duid);
							item.put("text", user.getName());
							item.put("userid", String.valueOf(user.getId()));
							item.put("parentid", String.valueOf(nid));
							item.put("sequence", user.getSequence());
							item.put("type", -1);
							item.put("usable", "1");
							newItems.add(item);
						}
					}

					// Whatever is left in oldSet was dropped
					if (!oldSet.isEmpty()) {
						String hql = "from com.ralnozo.oa.organiz.model.Deptuser du where du.dept.id in (:oldSet) and du.user.id=:userid";
						Map params = new HashMap();
						params.put("oldSet", oldSet);
						params.put("userid", user.getId());
						List<Deptuser> list = deptuserDao.findByNamedParams(hql, params);
						for (int i = 0; i < list.size(); i++) {
							String duid = list.get(i).getId();
							deptuserDao.delete(duid);
							if (deleteIds.length() != 0)
								deleteIds += ":";
							deleteIds += duid;
						}
					}
					// If the deleted ids contain the opened membership, the first remaining
					// non-role membership becomes the id returned to the client. The check is a
					// text search in the colon-joined deleteIds.
					if (deleteIds.indexOf(idStr) >= 0) {
						String hql = "from com.ralnozo.oa.organiz.model.Deptuser du where du.user.id=? and du.dept.parentDept is not null order by du.user.sequence";
						List<Deptuser> list = deptuserDao.find(hql, user.getId());
						idStr1 = list.get(0).getId();
						result.put("id", idStr1);
					}
				}

				// The sequence entry targets idStr1 so that it refers to a membership that still
				// exists after the post sync.
				if (values.containsKey("sequence")) {
					Integer sequenceObj = (Integer) values.get("sequence");
					Short value = Short.valueOf(String.valueOf(sequenceObj));

					Map item = new HashMap();
					item.put("id", idStr1);
					item.put("sequence", value);
					modifyItems.add(item);
				}

				// Sync the user's roles (admin only)
				if (isAdmin && values.containsKey("roleids")) {
					String newIds = (String) values.get("roleids");
					String oldIds = getRoleids(user);
					String[] arr;
					Set<Long> oldSet = new HashSet();
					// Empty role lists are turned into empty arrays here, since Long.valueOf
					// cannot parse the single empty element that split would give.
					arr = new String[0];
					if(!oldIds.equals(""))
						arr = oldIds.split(":");
					for (int i = 0; i < arr.length; i++) {
						oldSet.add(Long.valueOf(arr[i]));
					}

					arr = new String[0];
					if(!newIds.equals(""))
						arr = newIds.split(":");

					for (int i = 0; i < arr.length; i++) {
						Long nid = Long.valueOf(arr[i]);
						if (oldSet.contains(nid)) {
							oldSet.remove(nid);
						} else {
							Dept dept = deptDao.get(nid);

							Deptuser du = deptuserDao.newEntity();
							du.setDept(dept);
							du.setUser(user);
							du.setDeptcode(nid);
							du.setUsable(true);
							String duid = (String) deptuserDao.save(du);

							Map item = new HashMap();
							item.put("id", duid);
							item.put("text", user.getName());
							item.put("userid", String.valueOf(user.getId()));
							item.put("parentid", String.valueOf(nid));
							item.put("sequence", user.getSequence());
							item.put("type", -1);
							item.put("usable", user.getUsable());
							newItems.add(item);
						}
					}

					if (!oldSet.isEmpty()) {
						String hql = "from com.ralnozo.oa.organiz.model.Deptuser du where du.dept.id in (:oldSet) and du.user.id=:userid";
						Map params = new HashMap();
						params.put("oldSet", oldSet);
						params.put("userid", user.getId());
						List<Deptuser> list = deptuserDao.findByNamedParams(hql, params);
						for (int i = 0; i < list.size(); i++) {
							String duid = list.get(i).getId();
							deptuserDao.delete(duid);
							if (deleteIds.length() != 0)
								deleteIds += ":";
							deleteIds += duid;
						}
					}

				}
			}

		} else if (type == 2) {
			Long id = Long.valueOf(idStr);
			Dept dept = deptDao.get(id);
			if (values.containsKey("sequence")) {
				Integer sequenceObj = (Integer) values.get("sequence");
				Short value = Short.valueOf(String.valueOf(sequenceObj));
				dept.setSequence(value);

				Map item = new HashMap();
				item.put("id", idStr);
				item.put("sequence", value);
				modifyItems.add(item);
			}
			if (values.containsKey("desc")) {
				String value = (String) values.get("desc");
				dept.setMdescription(value);
			}

			deptDao.update(dept);

			if (values.containsKey("userids")) {
				String newIds = (String) values.get("userids");
				// Old and new ids are both membership ids, compared as strings. A new id that
				// matches an existing membership of this role is kept. Any other new id is
				// resolved to its user and gets a fresh membership. Old memberships that were not
				// sent are deleted directly by id.
				String oldIds = getDeptuserByRole(id);
				String[] arr;
				arr = new String[0];
				if(!oldIds.equals(""))
					arr = oldIds.split(":");
				Set<String> oldSet = new HashSet();
				for (int i = 0; i < arr.length; i++) {
					oldSet.add(arr[i]);
				}

				arr = new String[0];
				if(!newIds.equals(""))
					arr = newIds.split(":");
				for (int i = 0; i < arr.length; i++) {
					String nid = arr[i];
					if (oldSet.contains(nid)) {
						oldSet.remove(nid);
					} else {
						User user = deptuserDao.get(nid).getUser();

						Deptuser du = deptuserDao.newEntity();
						du.setDept(dept);
						du.setUser(user);
						du.setDeptcode(id);
						du.setUsable(true);
						String duid = (String) deptuserDao.save(du);

						Map item = new HashMap();
						item.put("id", duid);
						item.put("text", user.getName());
						item.put("userid", String.valueOf(user.getId()));
						item.put("parentid", String.valueOf(id));
						item.put("sequence", user.getSequence());
						item.put("type", -1);
						item.put("usable", user.getUsable());
						newItems.add(item);
					}
				}

				// Whatever is left in oldSet was dropped
				if (!oldSet.isEmpty()) {
					for (String duid : oldSet) {
						deptuserDao.delete(duid);
						if (deleteIds.length() != 0)
							deleteIds += ":";
						deleteIds += duid;
					}
				}
			}
		}

		// Each key is added to the result only when it has content, so the client can test whether
		// the key is present.
		if (newItems.size() != 0) {
			result.put("newItems", newItems);
		}
		if (modifyItems.size() != 0) {
			result.put("modifyItems", modifyItems);
		}
		if (deleteIds.length() != 0) {
			result.put("deleteIds", deleteIds);
		}
		result.put("code", 100);
		return result;
	}

	/**
	 * Removes one node, mostly as a soft delete through the usable flags, and returns the removed
	 * ids as colon-joined deleteIds. Code 0 means access was denied or the node was not empty.
	 * Since isManagerOfItem is false for roles, only the administrator can delete a role.
	 */
	public Map deleteOrganizItem(String idStr, int type) {
		Map result = new HashMap();
		String deleteIds = "";

		boolean isAdmin = isAdministrator();
		boolean isManagerOfItem = isManagerOfItem(idStr, type);
		if (!isAdmin && !isManagerOfItem) {
			result.put("code", 0);
			return result;
		}

		if (type == 1) {
			Long id = Long.valueOf(idStr);
			// A dept that still has usable sub-depts or posts cannot be removed.
			String hql = "from com.ralnozo.oa.organiz.model.Dept d where d.parentDept.id=? and d.usable=1";
			List<Dept> list = deptDao.find(hql, id);
			if (list.size() != 0) {
				result.put("code", 0);
				return result;
			}
			// Drop the dept manager assignment as well
			String hql1 = "from com.ralnozo.oa.organiz.model.DeptManager dm where dm.deptid=?";
			DeptManager dm = deptManagerDao.findUnique(hql1, id);
			if(dm != null)
				deptManagerDao.delete(dm.getId());

			Dept dept = deptDao.get(id);
			// The dept row stays in place with usable false, so getOrganiz and getPosts skip it.
			dept.setUsable(false);
			deptDao.update(dept);
			deleteIds += idStr;
		} else if (type == 0) {
			Long id = Long.valueOf(idStr);
			// A post cannot be removed while it still has active memberships.
			String hql = "from com.ralnozo.oa.organiz.model.Deptuser du where du.dept.id=? and du.usable=1";
			List<Deptuser> list = deptuserDao.find(hql, id);
			if (list.size() != 0) {
				result.put("code", 0);
				return result;
			}
			Dept dept = deptDao.get(id);
			dept.setUsable(false);
			deptDao.update(dept);
			deleteIds += idStr;
		} else if (type == 2) {
			Long id = Long.valueOf(idStr);
			Dept dept = deptDao.get(id);
			// Type 2 accepts only a parentless dept. Its memberships are then disabled, and their
			// ids follow the role id in deleteIds.
			if (dept.getParentDept() != null) {
				result.put("code", 0);
				return result;
			}
			dept.setUsable(false);
			deptDao.update(dept);
			deleteIds += idStr;

			String hql = "from com.ralnozo.oa.organiz.model.Deptuser du where du.dept.id=?";
			List<Deptuser> list = deptuserDao.find(hql, id);
			if (list.size() != 0) {
				for(int i=0; i<list.size(); i++){
					Deptuser du = list.get(i);
					du.setUsable(false);
					deptuserDao.update(du);
					deleteIds += ":" + du.getId();
				}
			}
		} else if (type == -1) {
			User user = deptuserDao.get(idStr).getUser();
			Long id = user.getId();
			// Only a stopped user (usable "2") can be deleted, so stopUser must run first.
			if (!user.getUsable().equals("2")) {
				result.put("code", 0);
				return result;
			}
			String hql = "from com.ralnozo.oa.organiz.model.Deptuser du where du.user.id=?";
			List<Deptuser> list = deptuserDao.find(hql, id);
			if (list.size() != 0) {
				for(int i=0; i<list.size(); i++){
					Deptuser du = list.get(i);
					du.setUsable(false);
					deptuserDao.update(du);
					if(i != 0)
						deleteIds += ":";
					deleteIds += du.getId();
				}

			}
			// Drop any dept manager assignments of this user
			String hql1 = "from com.ralnozo.oa.organiz.model.DeptManager dm where dm.userid=?";
			List<DeptManager> list1 = deptManagerDao.find(hql1,id);
			if(list1.size() != 0) {
				for(int i=0; i<list1.size(); i++){
					DeptManager dm = list1.get(i);
					deptManagerDao.delete(dm.getId());
				}
			}

			// The status "0" marks the user as deleted, which drops them from the getOrganiz and
			// duplicate-name queries.
			user.setUsable("0");
			userDao.update(user);
		}

		if (deleteIds.length() != 0) {
			result.put("deleteIds", deleteIds);
		}
		result.put("code", 100);
		return result;
	}

	/**
	 * Moves an active user ("1") to stopped ("2"). It sends back one modifyItems entry per usable
	 * membership, so every place the user appears in the tree is updated. Any other status returns
	 * code 0.
	 */
	public Map stopUser(String idStr) {
		Map result = new HashMap();
		List modifyItems = new ArrayList();

		boolean isAdmin = isAdministrator();
		boolean isManagerOfItem = isManagerOfItem(idStr, -1);
		if (!isAdmin && !isManagerOfItem) {
			result.put("code", 0);
			return result;
		}

		User user = deptuserDao.get(idStr).getUser();
		Long id = user.getId();
		if (!user.getUsable().equals("1")) {
			result.put("code", 0);
			return result;
		}

		user.setUsable("2");
		userDao.update(user);

		String hql = "from com.ralnozo.oa.organiz.model.Deptuser du where du.user.id=? and du.usable=1";
		List<Deptuser> list = deptuserDao.find(hql, id);
		if (list.size() != 0) {
			for(int i=0; i<list.size(); i++){
				Deptuser du = list.get(i);
				Map item = new HashMap();
				item.put("id", du.getId());
				item.put("usable", "2");
				modifyItems.add(item);
			}
		}

		if (modifyItems.size() != 0) {
			result.put("modifyItems", modifyItems);
		}
		result.put("code", 100);
		return result;
	}

	/**
	 * Moves a stopped user ("2") back to active ("1"). The user-limit check comes before the
	 * access check, so an over-limit account gets 401 even from the administrator.
	 */
	public Map startUser(String idStr) {

		Map result = new HashMap();

		if (!verifyUser111()) {
			result.put("code", 401);
			return result;
		}

		List modifyItems = new ArrayList();

		boolean isAdmin = isAdministrator();
		boolean isManagerOfItem = isManagerOfItem(idStr, -1);
		if (!isAdmin && !isManagerOfItem) {
			result.put("code", 0);
			return result;
		}

		User user = deptuserDao.get(idStr).getUser();
		Long id = user.getId();
		if (!user.getUsable().equals("2")) {
			result.put("code", 0);
			return result;
		}

		user.setUsable("1");
		userDao.update(user);

		String hql = "from com.ralnozo.oa.organiz.model.Deptuser du where du.user.id=? and du.usable=1";
		List<Deptuser> list = deptuserDao.find(hql, id);
		if (list.size() != 0) {
			for(int i=0; i<list.size(); i++){
				Deptuser du = list.get(i);
				Map item = new HashMap();
				item.put("id", du.getId());
				item.put("usable", "1");
				modifyItems.add(item);
			}
		}

		if (modifyItems.size() != 0) {
			result.put("modifyItems", modifyItems);
		}
		result.put("code", 100);
		return result;
	}

	/**
	 * Lists the dept name, sequence and manager name for every DeptManager row in the account.
	 */
	public Map listDeptManager() {
		Map result = new HashMap();

		String hql = "from com.ralnozo.oa.organiz.model.DeptManager dm where cast(dm.deptid as string) like ? ";
		String accountId = SysContext.getAccountId();

		List<DeptManager> list = deptManagerDao.find(hql,accountId+"%");
		List managers = new ArrayList();
		for (int i=0; i<list.size(); i++){
			DeptManager dm = list.get(i);
			Long deptid = dm.getDeptid();
			Dept dept = deptDao.get(deptid);
			Long userid = dm.getUserid();
			User user = userDao.get(userid);
			// When the dept or user lookup returns null, the stale manager row is deleted during
			// the listing instead of being shown.
			if(dept == null || user == null) {
				deptManagerDao.delete(dm.getId());
			} else {
				Map item = new HashMap();
				item.put("sequence", dept.getSequence());
				item.put("dept", dept.getName());
				item.put("manager", user.getName());
				managers.add(item);
			}
		}

		result.put("managers",managers);
		result.put("code", 100);
		return result;
	}

	/**
	 * Colon-joins the ids of every dept with a parent that the user is linked to, without checking
	 * the membership or dept usable flags. For example, posts 11 and 12 give "11:12" in the set's
	 * iteration order.
	 */
	private String getPositionids(User user) {
		String ids = "";

		Set<Deptuser> dus = user.getDeptusers();
		for (Deptuser du : dus) {
			Dept dept = du.getDept();
			if (dept.getParentDept() != null) {
				if (ids.length() != 0)
					ids += ":";
				ids += dept.getId();
			}
		}
		return ids;
	}

	/**
	 * Colon-joins the ids of the user's usable parentless depts, which are roles. It is the
	 * counterpart of getPositionids and returns "" when the user has no roles.
	 */
	private String getRoleids(User user) {
		String ids = "";

		Set<Deptuser> dus = user.getDeptusers();
		for (Deptuser du : dus) {
			Dept dept = du.getDept();
			if ((dept.getParentDept() == null) && dept.getUsable()) {
				if (ids.length() != 0)
					ids += ":";
				ids += dept.getId();
			}
		}
		return ids;
	}

	/**
	 * Gives the same selection as getRoleids, but as comma-joined names, for display in
	 * openOrganizNode.
	 */
	private String getRoletext(User user) {
		String text = "";

		Set<Deptuser> dus = user.getDeptusers();
		for (Deptuser du : dus) {
			Dept dept = du.getDept();
			if ((dept.getParentDept() == null) && dept.getUsable()) {
				if (text.length() != 0)
					text += ",";
				text += dept.getName();
			}
		}
		return text;
	}

	/**
	 * Colon-joins the ids of every membership in the given dept, usable or not. updateOrganizItem
	 * compares this list against the role members sent by the client.
	 */
	private String getDeptuserByRole(Long deptid) {
		String duids = "";

		String hql = "from com.ralnozo.oa.organiz.model.Deptuser du where du.dept.id=?";
		List<Deptuser> list = deptuserDao.find(hql, deptid);
		for (int i = 0; i < list.size(); i++) {
			if (duids.length() != 0)
				duids += ":";
			duids += list.get(i).getId();
		}
		return duids;
	}

	/**
	 * Looks up an active user by login name under the fixed account prefix "1000001", not the
	 * session account, so it can run before any account is in the session.
	 */
	public User findUser(String username) {
		String accountId = "1000001";
		String hql = "from com.ralnozo.oa.organiz.model.User u where cast(u.id as string) like ? and u.shortname=? and u.usable='1'";
		User user = userDao.findUnique(hql, accountId + "%", username);

		return user;
	}

	/**
	 * Returns one colon-joined ancestor chain per usable non-role membership. The chain starts at
	 * the post's parent and stops below the root.
	 */
	public List<String> getDeptChain(Long userid) {
		String hql = "from com.ralnozo.oa.organiz.model.Deptuser du where du.user.id=? and du.usable=1";
		List<Deptuser> dus = deptuserDao.find(hql, userid);
		List<String> list = new ArrayList();

		for (int i = 0; i < dus.size(); i++) {
			Dept dept0 = dus.get(i).getDept();
			if (dept0.getParentDept() == null)
				continue;
			Dept dept = dept0.getParentDept();
			String deptChain = String.valueOf(dept.getId());
			// Example: for root R, then A, then B, then post P, the chain starts as "B". The loop
			// then adds A, moves to R, whose parent is null, and stops, giving "B:A".
			while (true) {
				dept = dept.getParentDept();
				if (dept.getParentDept() == null)
					break;
				deptChain += ":" + String.valueOf(dept.getId());
			}
			list.add(deptChain);
		}
		return list;
	}

	/**
	 * Resolves an organization selection (dept, user or deptuser ids) to user ids.
	 */
	public Set<Long> getUsersByOrganizSelect(String selectValue) {
		// Selections may be separated by colons or commas, in any mix.
		String[] sels = selectValue.split(":|,");

		String accountId = SysContext.getAccountId();
		Set<Long> userSet = new HashSet();
		for (int i = 0; i < sels.length; i++) {
			String sel = sels[i];
			// This assumes a seven-character account prefix and 19-digit ids. For example,
			// 1000001000001000000 ends in "000000" at index 13 and is treated as a dept, while
			// 1000001000001000001 ends in "000001" and is treated as a user.
			if (sel.substring(0, 7).equals(accountId)) {
				Long id = Long.valueOf(sel);
				if (sel.substring(13).equals("000000")) {
					// Dept id: collect all users below it
					Set us = getUsersByDept(id);
					userSet.addAll(us);
				} else {
					// User id
					userSet.add(id);
				}
			} else {
				// Anything without the account prefix is taken as a membership id. A missing
				// membership, or one whose user id does not start with the account id, throws
				// BusinessException with code "B020".
				Deptuser du = deptuserDao.get(sel);
				if (du == null)
					throw new BusinessException("B020");
				Long userid = du.getUser().getId();
				if (String.valueOf(userid).indexOf(accountId) != 0)
					throw new BusinessException("B020");
				userSet.add(userid);
			}
		}
		return userSet;

	}

	/**
	 * Expands a dept into all its usable posts, then collects the ids of the active users in each
	 * post. The set removes users who hold several of those posts.
	 */
	public Set<Long> getUsersByDept(Long deptid) {
		Set<Long> userSet = new HashSet();
		List<Long> postList = getPostsByDept(deptid);
		for (int i = 0; i < postList.size(); i++) {
			String hql = "from com.ralnozo.oa.organiz.model.Deptuser du where du.dept.id=? and  du.user.usable='1'";
			List<Deptuser> list = deptuserDao.find(hql, postList.get(i));
			for (int j = 0; j < list.size(); j++) {
				userSet.add(list.get(j).getUser().getId());
			}
		}
		return userSet;
	}
	
	/**
	 * Returns null when the membership id is unknown, instead of throwing.
	 */
	public User getUsersByDuId(String duid) {
		Deptuser du = deptuserDao.get(duid);
		User user = null;
		if(du != null)
			user = du.getUser();
		return user;
	}

	/**
	 * Returns the ids of all usable posts below the given dept.
	 */
	public List<Long> getPostsByDept(Long deptid) {
		// The list is filled in depth-first order by getPosts.
		List<Long> postList = new ArrayList();

		getPosts(deptid, postList);

		return postList;
	}

	/**
	 * A dept recurses into its usable children, and any non-dept node adds itself. So passing a
	 * post or a role directly returns just that id.
	 */
	private void getPosts(Long deptid, List<Long> postList) {
		if (deptDao.get(deptid).getIsdept()) {
			String hql = "from com.ralnozo.oa.organiz.model.Dept d where d.usable=true and d.parentDept.id=?";
			List<Dept> list = deptDao.find(hql, deptid);
			for (int i = 0; i < list.size(); i++) {
				Long subdeptid = list.get(i).getId();
				getPosts(subdeptid, postList);
			}
		} else {
			postList.add(deptid);
		}
	}

	/**
	 * Collects the operate ids granted to the session user. It searches Power rows whose roleid is
	 * the user's own id, any dept they are linked to, or any ancestor of those depts.
	 */
	public List<Long> getCurrentUserAllPowerid() {

		Long userid = SysContext.getUser().getId();

		List roleids = getRoleid(userid);

		String hql = "select p.operateid from com.ralnozo.oa.base.model.Power p where p.roleid in (:roleids)";
		List operateids = powerDao.findByNamedParam(hql, "roleids", roleids);

		return operateids;
	}

	/**
	 * The list starts with the user id and then adds each usable membership's dept followed by all
	 * its ancestors up to the root. Shared ancestors appear more than once, which does not affect
	 * the in query that uses the list.
	 */
	public List<Long> getRoleid(Long userid) {

		List<Long> roleidList = new ArrayList();

		roleidList.add(userid);

		String hql = "from com.ralnozo.oa.organiz.model.Deptuser du where du.user.id=? and du.usable=1";
		List dus = deptuserDao.find(hql, userid);
		Iterator it = dus.iterator();
		while (it.hasNext()) {
			Deptuser deptuser = (Deptuser) it.next();
			Dept dept = deptuser.getDept();
			roleidList.add(dept.getId());
			// Add every ancestor up to the root
			while (dept.getParentDept() != null) {
				roleidList.add(dept.getParentDept().getId());
				dept = dept.getParentDept();
			}
		}

		return roleidList;
	}

	/**
	 * The administrator is recognised by a fixed id (account id followed by 000001000001, the id
	 * that initSystem assigns) combined with the login name "admin". Both must match.
	 */
	public boolean isAdministrator() {
		boolean isAdmin = false;

		User user = SysContext.getUser();
		String accountId = SysContext.getAccountId();
		if (String.valueOf(user.getId()).equals(accountId + "000001000001")
				&& user.getShortname().equals("admin")) {
			isAdmin = true;
		}

		return isAdmin;
	}

	/**
	 * True when at least one DeptManager row names the session user.
	 */
	public boolean isDeptManager() {
		boolean isDeptManager = false;

		User user = SysContext.getUser();
		String hql = "from com.ralnozo.oa.organiz.model.DeptManager as dm where dm.userid=?";
		List list = deptManagerDao.find(hql,user.getId());

		if (list.size() != 0) {
			isDeptManager = true;
		}
		return isDeptManager;
	}
	
	/**
	 * Returns null when the user manages nothing, and callers treat null as "not a manager".
	 * Otherwise it returns colon-joined dept ids in query order.
	 */
	private String getManagerDeptidStr() {
		String managerDeptid = null;

		User user = SysContext.getUser();
		String hql = "from com.ralnozo.oa.organiz.model.DeptManager as dm where dm.userid=?";
		List list = deptManagerDao.find(hql,user.getId());

		if (list.size() != 0) {
			// Colon-separated ids of all depts managed by the current user
			managerDeptid="";
			for(int i = 0; i < list.size(); i++){
				DeptManager dm = (DeptManager)list.get(i);
				if (i != 0) 
					managerDeptid += ":";
				managerDeptid += dm.getDeptid();
			}
		}
		return managerDeptid;
	}

	/**
	 * When the user manages several depts, the first row from the query decides the result.
	 */
	public Long getManagerDeptid() {
		Long managerDeptid = null;

		User user = SysContext.getUser();
		String hql = "from com.ralnozo.oa.organiz.model.DeptManager as dm where dm.userid=?";
		List list = deptManagerDao.find(hql,user.getId());

		if (list.size() != 0) {
			DeptManager dm = (DeptManager) list.get(0);
			managerDeptid = dm.getDeptid();
		}
		return managerDeptid;
	}

	/**
	 * Expects at most one manager row per dept, since findUnique is used.
	 */
	private Long getDeptManagerid(Long deptid) {
		Long userid = null;

		String hql = "from com.ralnozo.oa.organiz.model.DeptManager as dm where dm.deptid=?";
		DeptManager dm = deptManagerDao.findUnique(hql,deptid);

		if (dm != null) {
			userid = dm.getUserid();
		}
		return userid;
	}

	/**
	 * Converts a list of deptuser ids and role ids into a comma-separated list of user and role ids.
	 */
	public String convertIds(String ids) {
		String ids111 = "";
		if (ids == null || ids.length() == 0)
			return ids111;

		String[] arr = ids.split(":|,");
		String accountId = SysContext.getAccountId();
		for (int i = 0; i < arr.length; i++) {
			String idStr = arr[i];
			Long id = null;
			// Example with account 1000001: the id "1000001000001000001" is kept as it is, while a
			// membership id without that prefix is replaced by its user's id. The two inputs
			// "a:1000001000002000000" give "<user of a>,1000001000002000000".
			if (!idStr.substring(0, 7).equals(accountId)) {
				// duid
				id = deptuserDao.get(idStr).getUser().getId();
			} else {
				// roleid
				id = Long.valueOf(idStr);
			}
			if (ids111.length() != 0)
				ids111 += ",";
			ids111 += String.valueOf(id);
		}
		return ids111;
	}

	/**
	 * Seeds an empty system with a corp, a root dept, one dept, one post, an administrator user
	 * and that user's membership, then logs the user in through the session. It returns false
	 * without changes if any user or dept already exists.
	 */
	public boolean initSystem(HttpSession session) {
		String hql = "from com.ralnozo.oa.organiz.model.User u";
		int total = userDao.getTotal(hql);
		if (total != 0) {
			return false;
		}
		hql = "from com.ralnozo.oa.organiz.model.Dept d";
		total = deptDao.getTotal(hql);
		if (total != 0) {
			return false;
		}

		String accountId = "1000001";
		// Ids are the account id followed by 12 digits. The root ends in twelve zeros, the first
		// dept in 000001000000, the post in 000002000000, and the administrator in 000001000001,
		// which isAdministrator checks for.
		Long deptId0 = Long.valueOf(accountId + "000000000000");
		Long deptId1 = Long.valueOf(accountId + "000001000000");
		Long deptId2 = Long.valueOf(accountId + "000002000000");
		String userIdStr = accountId + "000001000001";
		Long userId = Long.valueOf(userIdStr);

		Corp corp = corpDao.newEntity();
		corp.setId(accountId);
		corp.setManager(userIdStr);
		corp.setUsable(true);
		corpDao.save(corp);

		Dept dept0 = deptDao.newEntity();
		dept0.setId(deptId0);
		dept0.setCode(deptId0);
		dept0.setName("\u5355\u4f4d");
		dept0.setParentDept(null);
		dept0.setParenttext(null);
		dept0.setIsdept(true);
		dept0.setSequence((short) 1);
		dept0.setUsable(true);
		deptDao.save(dept0);

		Dept dept1 = deptDao.newEntity();
		dept1.setId(deptId1);
		dept1.setCode(deptId1);
		dept1.setName("\u7cfb\u7edf\u7ba1\u7406");
		dept1.setParentDept(dept0);
		dept1.setParenttext(dept0.getName());
		dept1.setIsdept(true);
		dept1.setSequence((short) 1);
		dept1.setUsable(true);
		deptDao.save(dept1);

		Dept dept2 = deptDao.newEntity();
		dept2.setId(deptId2);
		dept2.setCode(deptId2);
		dept2.setName("\u7cfb\u7edf\u7ba1\u7406\u5458");
		dept2.setParentDept(dept1);
		dept2.setParenttext(dept1.getParenttext()+"\\"+dept1.getName());
		dept2.setIsdept(false);
		dept2.setSequence((short) 1);
		dept2.setUsable(true);
		deptDao.save(dept2);

		User user = userDao.newEntity();
		user.setId(userId);
		user.setName("admin");
		user.setShortname("admin");
		// The initial password is a fixed value, stored only in the form returned by
		// Encry.encryPassword.
		user.setPassword(Encry.encryPassword("123456"));
		user.setUsable("1");
		user.setSequence((short) 1);
		user.setPositiontext(dept2.getParenttext()+"\\"+dept2.getName());
		user.setCreatetime(new Date());
		user.setIsallowmail(false);
		userDao.save(user);

		Deptuser du = deptuserDao.newEntity();
		du.setDept(dept2);
		du.setUser(user);
		du.setUsable(true);
		du.setDeptcode(dept2.getId());
		deptuserDao.save(du);

		// Putting the new user and the account id in the session logs the administrator in
		// straight away.
		session.setAttribute("user", user);
		session.setAttribute("accountId", accountId);

		return true;
	}

	/**
	 * True when the number of active users (usable '1') is at most userLimit, counted across all
	 * accounts because the query has no account filter.
	 */
	public boolean verifyUser(int userLimit) {
		String hql = "from com.ralnozo.oa.organiz.model.User u where u.usable='1'";
		int count = userDao.getTotal(hql);
		if (count <= userLimit)
			return true;
		else
			return false;
	}

	/**
	 * Uses a limit of 50 unless SSUtil.getInfo reports the dog flag, in which case its userLimit
	 * replaces it. Passing limit minus one keeps the count strictly below the limit. For example,
	 * with a limit of 50, 49 active users pass and 50 fail.
	 */
	public boolean verifyUser111() {
		int userLimit = 50;

		Map map = SSUtil.getInfo();
		boolean dog = (Boolean) map.get("dog");
		if (dog) {
			userLimit = (Integer) map.get("userLimit");
		}

		// Leave room for the user about to be activated or added
		return verifyUser(userLimit-1);
	}

}
