/*
 * Mutable data holder for one bulletin record, extending Entity with a plain getter and setter for
 * each field and no checks or conversions.
 */
package com.ralnozo.oa.bulletin.model;

import com.ralnozo.oa.base.baseDao.Entity;

import java.util.Date;

public class Bulletin extends Entity{

	/**
	 * A primitive, so it reads 0 until set and can never be null, unlike the wrapper-typed numeric
	 * fields below.
	 */
	private long id;

	/**
	 * A wrapper type, so it stays null when no value was supplied.
	 */
	private  Integer datelimit;
	private String title;
	private String publicdep;
	private String resperson;
	private String body;
	/**
	 * The getter and setter pass this mutable Date by reference, so changing the returned object
	 * changes the bulletin's own value.
	 */
	private Date createtime;
	private Long operateid;
	private String xmlfile;
	private String imgdocid;
	/**
	 * Held as one string, not a collection, so any splitting or joining of ids is left to callers.
	 */
	private String hasreadids;
	private  Long pubmenid;
	
	public long getId() {
		return id;
	}
	/**
	 * Takes a primitive, so an id cannot be reset to null through this setter.
	 */
	public void setId(long id) {
		this.id = id;
	}


	
	public Integer getDatelimit() {
		return datelimit;
	}
	public void setDatelimit(Integer datelimit) {
		this.datelimit = datelimit;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getPublicdep() {
		return publicdep;
	}
	public void setPublicdep(String publicdep) {
		this.publicdep = publicdep;
	}
	public String getResperson() {
		return resperson;
	}
	public void setResperson(String resperson) {
		this.resperson = resperson;
	}
	public String getBody() {
		return body;
	}
	public void setBody(String body) {
		this.body = body;
	}
	public Date getCreatetime() {
		return createtime;
	}
	public void setCreatetime(Date createtime) {
		this.createtime = createtime;
	}
	public Long getOperateid() {
		return operateid;
	}
	public void setOperateid(Long operateid) {
		this.operateid = operateid;
	}
	public String getXmlfile() {
		return xmlfile;
	}
	public void setXmlfile(String xmlfile) {
		this.xmlfile = xmlfile;
	}
	public String getImgdocid() {
		return imgdocid;
	}
	public void setImgdocid(String imgdocid) {
		this.imgdocid = imgdocid;
	}
	public String getHasreadids() {
		return hasreadids;
	}
	public void setHasreadids(String hasreadids) {
		this.hasreadids = hasreadids;
	}
	public Long getPubmenid() {
		return this.pubmenid;
	}

	public void setPubmenid(Long pubmenid) {
		this.pubmenid = pubmenid;
	}
}
