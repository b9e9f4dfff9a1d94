/*
 * Entity for a user-designed form. cellsjson holds the design, template holds a template class
 * name, and version, issued and modified together record its publication state. There are only
 * accessors, so callers must keep those three consistent, for example when a published form is
 * edited.
 */
package com.ralnozo.oa.form.model;

import com.ralnozo.oa.base.baseDao.Entity;

import java.util.Date;

/**
 * 描述:自定义表单（设计稿及发布状态）
 */
public class Customform extends Entity {

	private Long id;
	/**
	 * A Long here, while Corp and Itembook keep the company account as a String, so values need
	 * conversion when passed between them.
	 */
	private Long corpid;	//单位帐号
	private String name;
	private String alias;	//别名
	private String template;	//模板类名
	private Integer version;	//发布版本，0未发布
	private String cellsjson;	//设计json
	private Date createtime;
	private Date lastmodified;
	/**
	 * All flags and counters are boxed, so a new instance holds null rather than false or 0 until
	 * set.
	 */
	private Boolean issued;	//已发布
	private Boolean modified;	//发布后已修改
	private String deptid;	//所属部门id

	public Customform() {
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getCorpid() {
		return corpid;
	}

	public void setCorpid(Long corpid) {
		this.corpid = corpid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getTemplate() {
		return template;
	}

	public void setTemplate(String template) {
		this.template = template;
	}

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	public String getCellsjson() {
		return cellsjson;
	}

	public void setCellsjson(String cellsjson) {
		this.cellsjson = cellsjson;
	}

	public Date getCreatetime() {
		return createtime;
	}

	public void setCreatetime(Date createtime) {
		this.createtime = createtime;
	}

	public Date getLastmodified() {
		return lastmodified;
	}

	public void setLastmodified(Date lastmodified) {
		this.lastmodified = lastmodified;
	}

	public Boolean getIssued() {
		return issued;
	}

	public void setIssued(Boolean issued) {
		this.issued = issued;
	}

	public Boolean getModified() {
		return modified;
	}

	public void setModified(Boolean modified) {
		this.modified = modified;
	}

	public String getDeptid() {
		return deptid;
	}

	public void setDeptid(String deptid) {
		this.deptid = deptid;
	}

}
