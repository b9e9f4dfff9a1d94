/*
 * Bean extending Entity that pairs an accountId with a managerids string and a days count, each
 * with a plain getter and setter.
 */
package com.ralnozo.oa.meeting.model;

import com.ralnozo.oa.base.baseDao.Entity;

public class MeetingSet extends Entity {
	private Long id;
	private String accountId;
	private String managerids;
	/**
	 * days is an Integer, so it may be null.
	 */
	private Integer days;

	public Long getId() {
		return id;
	}

	public String getAccountId() {
		return accountId;
	}

	public String getManagerids() {
		return managerids;
	}

	public Integer getDays() {
		return days;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public void setManagerids(String managerids) {
		this.managerids = managerids;
	}

	public void setDays(Integer days) {
		this.days = days;
	}
}
