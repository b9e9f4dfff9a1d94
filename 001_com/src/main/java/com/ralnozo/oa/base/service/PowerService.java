/*
 * Maintains permission groups: each group is a set of Power rows that share one operateid, and
 * each row holds the id of a user or a department. generatorPower allocates an operateid from
 * IdService and saves one row per token of a comma- or colon-separated list. getRoleids and
 * deletePower read or remove all rows of one operateid. getUsers expands a group into sorted,
 * de-duplicated ids of usable users, going down through departments with the recursive
 * getUseridsByDept. Class-level @Transactional puts the public methods in Spring transactions when
 * they are called through the bean, so a runtime exception partway through generatorPower rolls
 * back the rows it has already saved.
 */
package com.ralnozo.oa.base.service;

import com.ralnozo.oa.base.dao.PowerDao;
import com.ralnozo.oa.base.model.Power;
import com.ralnozo.oa.base.util.SysContext;
import com.ralnozo.oa.organiz.dao.DeptDao;
import com.ralnozo.oa.organiz.dao.DeptuserDao;
import com.ralnozo.oa.organiz.dao.UserDao;
import com.ralnozo.oa.organiz.model.Dept;
import com.ralnozo.oa.organiz.model.Deptuser;
import com.ralnozo.oa.organiz.model.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
public class PowerService {

	@Autowired
	private PowerDao powerDao;

	@Autowired
	private UserDao userDao;

	@Autowired
	private DeptDao deptDao;

	@Autowired
	private DeptuserDao deptuserDao;

	@Autowired
	private IdService idService;

	/**
	 * 产生一个新的权限
	 * 
	 * @param roleids
	 *            用逗号或冒号分隔的一组标志符串，如"roleid1,roleid2,deptid1"
	 * @return operateid 权限组合id，参数为空时返回1
	 */
	public Long generatorPower(String roleids) {
		// Null or empty input allocates no id and saves no rows.
		if (roleids == null || roleids.equals("")) {
			return 1L;
		}
		// The regex ":|," splits on either separator, so "a,b:c" gives three tokens.
		String[] arr = roleids.split(":|,");
		String accountId = SysContext.getAccountId();
		// One operateid is allocated for the whole call and is shared by every row saved in the
		// loop.
		Long operateid = idService.getPowerOperateid();
		for (int i = 0; i < arr.length; i++) {
			String ro = arr[i];
			Long roleid = null;
			// Each token needs at least seven characters. A token whose first seven characters
			// differ from the current account id is looked up as a Deptuser, and the id of that
			// deptuser's user is stored.
			if (!ro.substring(0, 7).equals(accountId)) {// 前缀不是当前账套：按部门用户查找
				Deptuser du = this.deptuserDao.get(ro);
				roleid = du.getUser().getId();
			} else {
				// Within the current account, the characters from index 13 on decide the kind:
				// "000000" means a department id and anything else a user id. Such tokens need at
				// least 13 characters and must parse as a Long.
				if (!ro.substring(13).equals("000000")) {// 用户
					User u = this.userDao.get(Long.valueOf(ro));
					roleid = u.getId();
				} else {// 部门
					Dept u = this.deptDao.get(Long.valueOf(ro));
					roleid = u.getId();
				}
			}
			// Duplicate tokens produce duplicate rows; getUsers later collapses them through its
			// set.
			Power power = powerDao.newEntity();
			power.setOperateid(operateid);
			power.setRoleid(roleid);
			powerDao.save(power);
		}
		return operateid;
	}

	/**
	 * 删除一个权限
	 * 
	 * @param operateid
	 *            权限组合id
	 */
	public void deletePower(Long operateid) {
		if (operateid == null) {
			return;
		}
		// Loads every row of the group and deletes each one by its own id.
		String hql = "from " + Power.class.getName() + " p where p.operateid=?";
		List<Power> list = this.powerDao.find(hql, operateid);
		for (int i = 0; i < list.size(); i++) {
			Power p = list.get(i);
			this.powerDao.delete(p.getId());
		}
	}

	/**
	 * 获取对应权限的组成标志串
	 * 
	 * @param operateid
	 *            权限组合id
	 * @return roleids 用逗号分隔的一组标志符串，如"roleid1,roleid2,deptid1"
	 */
	public String getRoleids(Long operateid) {
		// A group with no rows gives an empty string.
		String roleids = "";
		String hql = "select p.roleid from " + Power.class.getName()
				+ " as p where p.operateid=?";
		List<Long> list = this.powerDao.find(hql, operateid);
		for (int i = 0; i < list.size(); i++) {
			if (i != 0) {
				roleids += ",";
			}
			roleids += String.valueOf(list.get(i));
		}
		return roleids;
	}

	/**
	 * 获取对应权限的用户id组成id集合
	 * 
	 * @param operateid
	 *            权限组合id
	 * @return 权限中所有用户id组成id集合
	 */
	public List<Long> getUsers(Long operateid) {
		String hql = "from " + Power.class.getName() + " p where p.operateid=?";
		List<Power> powerList = this.powerDao.find(hql, operateid);

		// The HashSet drops users reached through more than one row or department.
		Set<Long> userids = new HashSet<Long>();
		for (int i = 0; i < powerList.size(); i++) {
			Power p = powerList.get(i);
			Long roleid = p.getRoleid();
			// Each roleid is tried as a department first, so a roleid that matches a department is
			// never looked up as a user.
			Dept d = this.deptDao.get(roleid);
			if (d != null) {// 为部门
				// Department usability is a boolean and user usability is the string "1". An
				// unusable department is skipped along with everything beneath it.
				if (d.getUsable()) {// 该部门有效
					getUseridsByDept(roleid, userids);
				}
			} else {
				User u = this.userDao.get(roleid);
				if (u != null && u.getUsable().equals("1")) {
					userids.add(roleid);
				}
			}
		}

		List<Long> allUserid = new ArrayList<Long>();
		allUserid.addAll(userids);
		// Sorts ascending by Long value, so the result order does not depend on HashSet iteration.
		Collections.sort(allUserid, new Comparator<Long>() {

			@Override
			public int compare(Long o1, Long o2) {
				return o1.compareTo(o2);
			}

		});
		return allUserid;
	}

	/**
	 * 针对部门id找出其下所有有效部门和用户的id。 只针对一个标志符被调用
	 * 
	 * @param deptid
	 *            部门id
	 * @param userids
	 *            目标集合，将为其添加对应的用户id
	 */
	public void getUseridsByDept(Long deptid, Set<Long> userids) {
		Dept d = this.deptDao.get(deptid);
		// An entry with isdept true is recursed through its usable child entries, and any other
		// entry is treated as a post that contributes its usable deptusers whose users are usable.
		// This method does not check the starting entry's own usable flag; getUsers checks it
		// before calling.
		if (d.getIsdept()) {// 是部门
			String hql = "select d.id from " + Dept.class.getName()
					+ " d where d.usable=true and d.parentDept.id=?";
			List<Long> childList = this.deptDao.find(hql, deptid);
			for (int i = 0; i < childList.size(); i++) {
				Long childid = childList.get(i);
				getUseridsByDept(childid, userids);
			}
		} else {// 是岗位

			String hql = "select du.user.id from "
					+ Deptuser.class.getName()
					+ " du where du.usable=true and du.user.usable='1' and du.dept.id=?";
			List<Long> list = this.deptuserDao.find(hql, deptid);

			userids.addAll(list);
		}
	}

}
