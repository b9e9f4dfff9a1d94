/*
 * A meeting room record with number, name, capacity, facilities and description, exposed through
 * plain getters and setters.
 */
package com.ralnozo.oa.meeting.model;

import com.ralnozo.oa.base.baseDao.Entity;

/**
 * 描述:会议室
 */
public class MeetingRoom extends Entity {

	private Long id;
	private String accountId;
	/**
	 * An Integer here, unlike the String numbers on goods records, so it compares numerically.
	 */
	private Integer number;	//编号
	private String name;
	/**
	 * Capacity is a String, so it is never checked as a number and must be parsed before any
	 * comparison.
	 */
	private String size;	//容纳人数
	private String facility;	//设施
	private String descr;

	public MeetingRoom() {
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

	public Integer getNumber() {
		return number;
	}

	public void setNumber(Integer number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getFacility() {
		return facility;
	}

	public void setFacility(String facility) {
		this.facility = facility;
	}

	public String getDescr() {
		return descr;
	}

	public void setDescr(String descr) {
		this.descr = descr;
	}

}
