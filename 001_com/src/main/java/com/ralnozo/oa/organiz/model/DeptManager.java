/*
 * Links one department to one manager by numeric ids, so a department with two managers needs two
 * instances.
 */
package com.ralnozo.oa.organiz.model;

import com.ralnozo.oa.base.baseDao.Entity;

/**
 * 描述:部门主管
 */
public class DeptManager extends Entity {

	private Long id;
	private Long deptid;	//部门id
	private Long userid;	//主管人员id

	public DeptManager() {
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getDeptid() {
		return deptid;
	}

	public void setDeptid(Long deptid) {
		this.deptid = deptid;
	}

	public Long getUserid() {
		return userid;
	}

	public void setUserid(Long userid) {
		this.userid = userid;
	}

}
