/*
 * Entity for a company account row holding its id, the user id of its manager and a usable flag,
 * exposed only through plain accessors.
 */
package com.ralnozo.oa.base.model;

import com.ralnozo.oa.base.baseDao.Entity;

/**
 * 描述:单位帐号
 */
public class Corp extends Entity {

	private String id;	//单位帐号，7位
	private String manager;	//管理员id
	/**
	 * Boxed, so a new instance reads null until set.
	 */
	private Boolean usable;	//是否可用

	public Corp() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getManager() {
		return manager;
	}

	public void setManager(String manager) {
		this.manager = manager;
	}

	public Boolean getUsable() {
		return usable;
	}

	public void setUsable(Boolean usable) {
		this.usable = usable;
	}

}
