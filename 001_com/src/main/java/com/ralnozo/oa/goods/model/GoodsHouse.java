/*
 * A storage location for office goods, holding its number, name, description and the people who
 * manage and monitor it, with plain getters and setters.
 */
package com.ralnozo.oa.goods.model;

import com.ralnozo.oa.base.baseDao.Entity;

/**
 * 描述:物品仓库
 */
public class GoodsHouse extends Entity {

	private Long id;
	private String accountId;
	private String number;	//编号
	private String name;
	/**
	 * One comma-separated string rather than a list, so callers split it themselves; this class
	 * does not check its format or drop repeated ids.
	 */
	private String managerids;	//管理员id，逗号分隔
	/**
	 * Kept in the same comma-separated form as managerids and set independently of it.
	 */
	private String monitorids;	//监督员id，逗号分隔
	private String descr;

	public GoodsHouse() {
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getManagerids() {
		return managerids;
	}

	public void setManagerids(String managerids) {
		this.managerids = managerids;
	}

	public String getMonitorids() {
		return monitorids;
	}

	public void setMonitorids(String monitorids) {
		this.monitorids = monitorids;
	}

	public String getDescr() {
		return descr;
	}

	public void setDescr(String descr) {
		this.descr = descr;
	}

}
