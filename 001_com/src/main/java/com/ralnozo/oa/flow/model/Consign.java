/*
 * Holds one consign record as a mutable Entity bean: two User references, on/off flags, text
 * fields, a date range and a creation time. Every value is read and written through plain getters
 * and setters. Each field is an object type, so it stays null until set, and no setter checks or
 * converts its argument. Unlike Flow and Step, the identifier is a String, which can be given
 * through the one-argument constructor or through setId.
 */
package com.ralnozo.oa.flow.model;

import com.ralnozo.oa.base.baseDao.Entity;
import com.ralnozo.oa.organiz.model.User;

import java.util.Date;

public class Consign extends Entity {
	private String id;
	/**
	 * consigner and assignee are separate User references, and nothing here stops either from
	 * being null or both from being the same object.
	 */
	private User consigner;
	private User assignee;
	private Boolean status;
	private Boolean trustAll;
	private String trustFlows;
	private String trustFlowNames;
	private String other;
	/**
	 * startDate and endDate are set independently, and nothing here checks that either is present
	 * or that startDate comes before endDate.
	 */
	private Date startDate;
	private Date endDate;
	/**
	 * instantScope is a nullable Integer with no range enforced, so it can hold any int value or
	 * null.
	 */
	private Integer instantScope;
	private Date createTime;

	/**
	 * Leaves every field null, including id.
	 */
	public Consign() {

	}

	/**
	 * Sets only the id, so the User references and every other field stay null until their setters
	 * are called.
	 */
	public Consign(String id) {
		this.id = id;
	}

	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public User getConsigner() {
		return this.consigner;
	}

	public void setConsigner(User consigner) {
		this.consigner = consigner;
	}

	public User getAssignee() {
		return this.assignee;
	}

	public void setAssignee(User assignee) {
		this.assignee = assignee;
	}

	public Boolean getStatus() {
		return this.status;
	}

	public void setStatus(Boolean status) {
		this.status = status;
	}

	public Boolean getTrustAll() {
		return this.trustAll;
	}

	public void setTrustAll(Boolean trustAll) {
		this.trustAll = trustAll;
	}

	public String getTrustFlows() {
		return this.trustFlows;
	}

	public void setTrustFlows(String trustFlows) {
		this.trustFlows = trustFlows;
	}

	public String getTrustFlowNames() {
		return this.trustFlowNames;
	}

	public void setTrustFlowNames(String trustFlowNames) {
		this.trustFlowNames = trustFlowNames;
	}

	public String getOther() {
		return this.other;
	}

	public void setOther(String other) {
		this.other = other;
	}

	public Date getStartDate() {
		return this.startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return this.endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public Integer getInstantScope() {
		return this.instantScope;
	}

	public void setInstantScope(Integer instantScope) {
		this.instantScope = instantScope;
	}

	public Date getCreateTime() {
		return this.createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}


}
