/*
 * Entity for one named word list belonging to a company account. data holds the entries and
 * editors the user ids that may maintain them, each kept as a single comma-separated string that
 * callers split and join themselves. Only plain accessors exist, so nothing here checks that
 * format or keeps lastmodified up to date.
 */
package com.ralnozo.oa.dictionary.model;

import com.ralnozo.oa.base.baseDao.Entity;

import java.util.Date;

/**
 * 描述:基础数据-词条本
 */
public class Itembook extends Entity {

	private Integer id;
	private String corpid;	//单位帐号
	private String cateid;	//编号
	private String title;	//名称
	private String data;	//词条，逗号分隔
	private String editors;	//维护人员id，逗号分隔
	private Date lastmodified;

	public Itembook() {
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getCorpid() {
		return corpid;
	}

	public void setCorpid(String corpid) {
		this.corpid = corpid;
	}

	public String getCateid() {
		return cateid;
	}

	public void setCateid(String cateid) {
		this.cateid = cateid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getEditors() {
		return editors;
	}

	public void setEditors(String editors) {
		this.editors = editors;
	}

	public Date getLastmodified() {
		return lastmodified;
	}

	public void setLastmodified(Date lastmodified) {
		this.lastmodified = lastmodified;
	}

}
