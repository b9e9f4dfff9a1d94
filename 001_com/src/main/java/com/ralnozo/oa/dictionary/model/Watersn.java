/*
 * Plain bean for one serial-number rule, extending Entity. It has a getter and setter for each of
 * its fourteen fields and holds no logic. Category, type, year, digit count and current value are
 * kept together, so a single record describes one numbering sequence.
 */
package com.ralnozo.oa.dictionary.model;

import com.ralnozo.oa.base.baseDao.Entity;

import java.util.Date;

/**
 * 基础数据-流水号设置模型
 */
public class Watersn extends Entity{
	
	/**
	 * A Long wrapper, so it stays null until the record is given a key.
	 */
	private Long id;			//主键
	private String corpid;		//公司标识
	private String catesn;		//分类编码
	private String category;	//分类名称
	private String typesn;		//类型编码
	private String filetype;	//类型名称
	private String typicalcode;	//流水项目
	/**
	 * Year, digit count and current value are all kept as strings, so any numeric parsing or
	 * padding happens outside this class.
	 */
	private String year;		//流水年度
	private String serialno;	//流水位数
	private String currentval;	//当前值
	/**
	 * Several user ids packed into one string. Its separator and format are not checked here.
	 */
	private String userids;		//使用人员
	private Long creatorid;		//录入人
	private Date createtime;	//录入日期
	/**
	 * The flag is stored as a String, not a boolean, and its accepted values are not fixed by this
	 * class.
	 */
	private String autowater;	//是否自动流水
	
	/**
	 * The accessors store and return fields as they are, with no checks or conversions. The
	 * createtime Date is shared by reference, so changing it after a get also changes the bean.
	 */
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	
	public String getCorpid() {
		return corpid;
	}
	public void setCorpid(String corpid) {
		this.corpid = corpid;
	}
	public String getCategory() {
		return category;
	}
	public void setCategory(String category) {
		this.category = category;
	}
	public String getCatesn() {
		return catesn;
	}
	public void setCatesn(String catesn) {
		this.catesn = catesn;
	}
	public String getFiletype() {
		return filetype;
	}
	public void setFiletype(String filetype) {
		this.filetype = filetype;
	}
	public String getTypesn() {
		return typesn;
	}
	public void setTypesn(String typesn) {
		this.typesn = typesn;
	}
	public String getTypicalcode() {
		return typicalcode;
	}
	public void setTypicalcode(String typicalcode) {
		this.typicalcode = typicalcode;
	}
	public String getYear() {
		return year;
	}
	public void setYear(String year) {
		this.year = year;
	}
	public String getSerialno() {
		return serialno;
	}
	public void setSerialno(String serialno) {
		this.serialno = serialno;
	}
	public String getCurrentval() {
		return currentval;
	}
	public void setCurrentval(String currentval) {
		this.currentval = currentval;
	}
	public String getUserids() {
		return userids;
	}
	public void setUserids(String userids) {
		this.userids = userids;
	}
	public Long getCreatorid() {
		return creatorid;
	}
	public void setCreatorid(Long creatorid) {
		this.creatorid = creatorid;
	}
	public Date getCreatetime() {
		return createtime;
	}
	public void setCreatetime(Date createtime) {
		this.createtime = createtime;
	}
	public String getAutowater() {
		return autowater;
	}
	public void setAutowater(String autowater) {
		this.autowater = autowater;
	}
}
