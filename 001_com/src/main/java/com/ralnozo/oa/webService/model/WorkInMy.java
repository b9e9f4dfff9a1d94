/*
 * Joins a workflow instance started from another module to the module record that started it,
 * recording who started it, the flow name, and the creation and end times.
 */
package com.ralnozo.oa.webService.model;

import com.ralnozo.oa.base.baseDao.Entity;

import java.util.Date;

/**
 * 描述:内部模块发起的流程（如物品申领），记录工作id与模块记录id
 */
public class WorkInMy extends Entity {

	/**
	 * Assigned by the caller; the constructor leaves it null.
	 */
	private String id;	//UUID
	private Long workid;
	private String accountId;
	private String userName;
	private String flowName;
	/**
	 * isEnd and endTime are set separately and nothing here keeps them in step; isEnd is a boxed
	 * Boolean and may be null.
	 */
	private Boolean isEnd;
	private Date endTime;
	private Date createTime;
	/**
	 * module and mid together name the source record, since mid alone is only a record id within
	 * one module.
	 */
	private String module;	//模块名，如goodsApply
	/**
	 * A String, so a numeric record id has to be turned into text before it is stored.
	 */
	private String mid;	//模块记录id

	public WorkInMy() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Long getWorkid() {
		return workid;
	}

	public void setWorkid(Long workid) {
		this.workid = workid;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getFlowName() {
		return flowName;
	}

	public void setFlowName(String flowName) {
		this.flowName = flowName;
	}

	public Boolean getIsEnd() {
		return isEnd;
	}

	public void setIsEnd(Boolean isEnd) {
		this.isEnd = isEnd;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}

	public String getMid() {
		return mid;
	}

	public void setMid(String mid) {
		this.mid = mid;
	}

}
