/*
 * Holds one form reference entry: its Workform, the field names, description, type, formula,
 * default value and display flags such as read-only and capital form. The class has only plain
 * getters and setters with no checks. Values are therefore stored exactly as given, including
 * null, and the size and not-null notes beside the fields are not enforced here.
 */
package com.ralnozo.oa.form.model;

import com.ralnozo.oa.base.baseDao.Entity;

/**  
 * 表单引用
 */
@SuppressWarnings("serial")
public class Reference extends Entity{
	// Fields    
	private Long id;// 主键								
	/**
	 * Kept as a full Workform object next to workformName. The two setters are independent, so
	 * changing one never updates the other.
	 */
	private Workform workform;//(id workform) 涉及流程	
	private String workformName;//(string 100 nullable)			
	/**
	 * These flags are Boolean wrappers, so each can be null as well as true or false. Unboxing a
	 * null one into a boolean throws NullPointerException.
	 */
	private Boolean mindflag;//(cabinetrid cabinetfile) 引用元数据要不要拉				
	private Boolean infoflag;//(cabinetrid entityinfo)	引用info文件要不要拉			
	private String field;//(string 512) 中文名,英文名				
	private String descr;//(string 1024 notnull) 描述表单项针对元数据的说明				
	private Boolean readonly;//(boolean notnull) 在不同动作后，字段是否只读				
	private Boolean iscapital;//(boolean) 参考字段显示时的控制项：参考字段是不是显示大写形式的				
	private String formula;//(string 2048) 参考字段的计算公式				
	private String defaultval;//(string 512) 默认值或者初始化状态				
	/**
	 * type is a free String; nothing here limits it to the listed kinds.
	 */
	private String type;//(string 20) 表单项的类型：edit、text、date、radio、choice、checkbox、number、money、password、textarea……
	
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public Workform getWorkform() {
		return workform;
	}
	public void setWorkform(Workform workform) {
		this.workform = workform;
	}
	public String getWorkformName() {
		return workformName;
	}
	public void setWorkformName(String workformName) {
		this.workformName = workformName;
	}
	public Boolean getMindflag() {
		return mindflag;
	}
	public void setMindflag(Boolean mindflag) {
		this.mindflag = mindflag;
	}
	public Boolean getInfoflag() {
		return infoflag;
	}
	public void setInfoflag(Boolean infoflag) {
		this.infoflag = infoflag;
	}
	public String getField() {
		return field;
	}
	public void setField(String field) {
		this.field = field;
	}
	public String getDescr() {
		return descr;
	}
	public void setDescr(String descr) {
		this.descr = descr;
	}
	public Boolean getReadonly() {
		return readonly;
	}
	public void setReadonly(Boolean readonly) {
		this.readonly = readonly;
	}
	public Boolean getIscapital() {
		return iscapital;
	}
	public void setIscapital(Boolean iscapital) {
		this.iscapital = iscapital;
	}
	public String getFormula() {
		return formula;
	}
	public void setFormula(String formula) {
		this.formula = formula;
	}
	public String getDefaultval() {
		return defaultval;
	}
	public void setDefaultval(String defaultval) {
		this.defaultval = defaultval;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
}
