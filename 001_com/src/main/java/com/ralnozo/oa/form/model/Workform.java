/*
 * Holds one custom document definition: its directory, name, version, template, title, usable and
 * urgency flags, the field, formula and statistic strings, an automatic flow setting, a change
 * time and the full form JSON. Getters and setters only read and write the fields. Nothing checks
 * lengths or nulls, so the size and not-null notes beside the fields are not enforced by this
 * class.
 */
package com.ralnozo.oa.form.model;

import com.ralnozo.oa.base.baseDao.Entity;

import java.util.Date;

/**  
 * 自定义固化单据
 */
@SuppressWarnings("serial")
public class Workform extends Entity{
	// Fields    
	 private Long id;// 主键ID
	 private Long confine;//(cabinetid) 所属目录
	 private String name;//(string 10 notnull) 单据名称
	 /**
	  * version is an Integer and stays null until set. Arithmetic on it unboxes and throws
	  * NullPointerException when it is unset.
	  */
	 private Integer version;//(int notnull) 单据版本号
	 private String template;//(string 512) 单据模板
	 private String title;//(string 512 notnull) 单据标题
	 private Boolean usable;//(boolean notnull) 可用否
	 private Boolean isjunk;//(boolean notnull) 紧急程度
	 /**
	  * These field lists are each a single String. Any splitting into separate field names happens
	  * outside this class.
	  */
	 private String cabeditflds;//(string 2000) 可编辑字段串
	 private String allflds;//(string 2000) 所有字段串
	 private String formulas;//(string 2000) 公式字段串
	 private String markfld;//(string 200) 统计字段串
	 private String autowater;//(string 40) 自动流程
	 private Date timemark;//(time) 时间变更
	 private String formjson;//(string 65535) 表单json
	
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public Long getConfine() {
		return confine;
	}
	public void setConfine(Long confine) {
		this.confine = confine;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Integer getVersion() {
		return version;
	}
	public void setVersion(Integer version) {
		this.version = version;
	}
	public String getTemplate() {
		return template;
	}
	public void setTemplate(String template) {
		this.template = template;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public Boolean getUsable() {
		return usable;
	}
	public void setUsable(Boolean usable) {
		this.usable = usable;
	}
	public Boolean getIsjunk() {
		return isjunk;
	}
	public void setIsjunk(Boolean isjunk) {
		this.isjunk = isjunk;
	}
	public String getCabeditflds() {
		return cabeditflds;
	}
	public void setCabeditflds(String cabeditflds) {
		this.cabeditflds = cabeditflds;
	}
	public String getAllflds() {
		return allflds;
	}
	public void setAllflds(String allflds) {
		this.allflds = allflds;
	}
	public String getFormulas() {
		return formulas;
	}
	public void setFormulas(String formulas) {
		this.formulas = formulas;
	}
	public String getMarkfld() {
		return markfld;
	}
	public void setMarkfld(String markfld) {
		this.markfld = markfld;
	}
	public String getAutowater() {
		return autowater;
	}
	public void setAutowater(String autowater) {
		this.autowater = autowater;
	}
	public Date getTimemark() {
		// Returns the stored Date object itself, so changing the returned object changes this
		// entity's timemark. The setter likewise keeps the caller's object rather than a copy.
		return timemark;
	}
	public void setTimemark(Date timemark) {
		this.timemark = timemark;
	}
	public String getFormjson() {
		// The form JSON is kept as one raw String that nothing here parses or checks.
		return formjson;
	}
	public void setFormjson(String formjson) {
		this.formjson = formjson;
	}
	 
}
