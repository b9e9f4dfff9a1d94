/*
 * Data holder for one bulletin publisher setting, keeping the pubmen ids as one string together
 * with its operateid.
 */
package com.ralnozo.oa.bulletin.model;

import com.ralnozo.oa.base.baseDao.Entity;

/**
 * 通告发布人
 */
public class Bulletset extends Entity{

	
	public Bulletset() {
	}
	
	/**
	 * Sets only the id, leaving pubmenids and operateid null.
	 */
	public Bulletset(long id) {
		this.id=id;
	}

	private long id;
	
	/**
	 * A single string, so callers must split and join the ids themselves.
	 */
	private String pubmenids;
	
	private Long operateid;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getPubmenids() {
		return pubmenids;
	}

	public void setPubmenids(String pubmenids) {
		this.pubmenids = pubmenids;
	}

	public Long getOperateid() {
		return operateid;
	}

	public void setOperateid(Long operateid) {
		this.operateid = operateid;
	}
	
	
}
