/*
 * Holds one goods requisition: who applies, for which department and warehouse, what for, the
 * opinions recorded, an approval status and three dates. It is a plain bean extending Entity and
 * handled through GoodsApplyDao. Its setters store whatever they are given, null included, and
 * nothing checks the values.
 */
package com.ralnozo.oa.goods.model;

import com.ralnozo.oa.base.baseDao.Entity;

import java.util.Date;

public class GoodsApply extends Entity {

	/**
	 * id is a boxed Long and stays null until set, while accountId is a String.
	 */
	private Long id;
	private String accountId;
	private String user;//申领人
	private String dept;//部门
	private String descr;//用途
	private String notion; //领取人意见
	private String managerNotion;//审批意见
	/**
	 * status is a boxed Integer, so callers comparing it must handle null; its codes are not
	 * defined in this class.
	 */
	private Integer status; //审批状态
	private String manager;
	private String houseName;//仓库
	private Date applyDate;//申领日期
	private Date todoDate;
	private Date drawDate;//领取日期
	
	public Long getId() {
		return id;
	}
	public String getAccountId() {
		return accountId;
	}
	public String getUser() {
		return user;
	}
	public String getDept() {
		return dept;
	}
	public String getDescr() {
		return descr;
	}
	public String getManagerNotion() {
		return managerNotion;
	}
	public Integer getStatus() {
		return status;
	}
	public String getManager() {
		return manager;
	}
	public String getHouseName() {
		return houseName;
	}
	public Date getApplyDate() {
		return applyDate;
	}
	public Date getDrawDate() {
		return drawDate;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}
	public void setUser(String user) {
		this.user = user;
	}
	public void setDept(String dept) {
		this.dept = dept;
	}
	public void setDescr(String descr) {
		this.descr = descr;
	}
	public void setManagerNotion(String managerNotion) {
		this.managerNotion = managerNotion;
	}
	public void setStatus(Integer status) {
		this.status = status;
	}
	public void setManager(String manager) {
		this.manager = manager;
	}
	public void setHouseName(String houseName) {
		this.houseName = houseName;
	}
	public void setApplyDate(Date applyDate) {
		this.applyDate = applyDate;
	}
	public void setDrawDate(Date drawDate) {
		this.drawDate = drawDate;
	}
	public Date getTodoDate() {
		return todoDate;
	}
	public void setTodoDate(Date todoDate) {
		this.todoDate = todoDate;
	}
	public String getNotion() {
		return notion;
	}
	public void setNotion(String notion) {
		this.notion = notion;
	}

	
}
