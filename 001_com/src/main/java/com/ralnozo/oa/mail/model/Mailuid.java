/*
 * Records one message uid already fetched for a user and an external mail account, together with
 * when it was fetched.
 */
package com.ralnozo.oa.mail.model;

import com.ralnozo.oa.base.baseDao.Entity;

import java.util.Date;

/**
 * 描述:已收取的外部邮件uid
 */
public class Mailuid extends Entity {

	private Long id;
	/**
	 * Stored beside userid and serverid; this class enforces no uniqueness across the three.
	 */
	private String uid;
	private Long userid;
	/**
	 * A Long, matching the type returned by Server.getId.
	 */
	private Long serverid;
	private Date date;	//收取时间

	public Mailuid() {
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public Long getUserid() {
		return userid;
	}

	public void setUserid(Long userid) {
		this.userid = userid;
	}

	public Long getServerid() {
		return serverid;
	}

	public void setServerid(Long serverid) {
		this.serverid = serverid;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

}
