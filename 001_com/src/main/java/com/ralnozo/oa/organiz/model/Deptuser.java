/*
 * Ties one User to one Dept entry that stands for a position or role, with a numeric code and an
 * enabled flag.
 */
package com.ralnozo.oa.organiz.model;

import com.ralnozo.oa.base.baseDao.Entity;

/**
 * 描述:人员与职位、角色的对应
 */
public class Deptuser extends Entity {

	/**
	 * A String id, unlike the Long ids used by User and DeptManager.
	 */
	private String id;
	private User user;
	private Dept dept;	//职位或角色
	private Long deptcode;
	/**
	 * Boxed Boolean, so null is possible besides true and false.
	 */
	private Boolean usable;

	public Deptuser() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public Dept getDept() {
		return dept;
	}

	public void setDept(Dept dept) {
		this.dept = dept;
	}

	public Long getDeptcode() {
		return deptcode;
	}

	public void setDeptcode(Long deptcode) {
		this.deptcode = deptcode;
	}

	public Boolean getUsable() {
		return usable;
	}

	public void setUsable(Boolean usable) {
		this.usable = usable;
	}

}
