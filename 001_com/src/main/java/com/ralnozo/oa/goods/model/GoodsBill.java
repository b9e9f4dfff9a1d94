/*
 * Holds one bill row for a good: number, name, unit, sort and house names, the integer counts
 * in000, out000 and storage, a price, two linked ids, and who handled it. It is a plain bean
 * extending Entity and persisted through GoodsBillDao. Its accessors only get and set fields, with
 * no checks and no derived values.
 */
package com.ralnozo.oa.goods.model;

import com.ralnozo.oa.base.baseDao.Entity;

import java.util.Date;

public class GoodsBill extends Entity  {
	private Long id;
	private String accountId;
	private String fullNumber;
	private String goodsName;
	private String unit;
	/**
	 * type is a boxed Integer whose values are not defined in this class, and it is null when
	 * unset.
	 */
	private Integer type;
	/**
	 * in000, out000 and storage are all boxed Integer, so each may be null and any arithmetic on
	 * them must guard against unboxing null.
	 */
	private Integer in000;
	private Integer out000;
	/**
	 * price is a Float, so totals built from it carry binary rounding; for example 0.1f cannot be
	 * stored exactly.
	 */
	private Float price;
	private Integer storage;
	/**
	 * entryid and applyid are Long, the same type as the id fields of GoodsEntry and GoodsApply.
	 */
	private Long entryid;
	private Long applyid;
	private String user;
	private String dept;
	private String descr;
	private String manager;
	/**
	 * houseName and sortName are kept as plain strings on the bill itself rather than as object
	 * references.
	 */
	private String houseName;
	private String sortName;
	/**
	 * date000 is a mutable java.util.Date, and the getter and setter pass the same object through
	 * without copying it.
	 */
	private Date date000;
	
	public Long getId() {
		return id;
	}
	public String getAccountId() {
		return accountId;
	}
	public Integer getType() {
		return type;
	}
	public Float getPrice() {
		return price;
	}
	public Integer getStorage() {
		return storage;
	}
	public Long getEntryid() {
		return entryid;
	}
	public Long getApplyid() {
		return applyid;
	}
	public String getUser() {
		return user;
	}
	public String getDept() {
		return dept;
	}
	public String getDescr() {
		return descr;
	}
	public String getManager() {
		return manager;
	}
	public String getHouseName() {
		return houseName;
	}
	public String getSortName() {
		return sortName;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}
	public void setType(Integer type) {
		this.type = type;
	}
	public void setPrice(Float price) {
		this.price = price;
	}
	public void setStorage(Integer storage) {
		this.storage = storage;
	}
	public void setEntryid(Long entryid) {
		this.entryid = entryid;
	}
	public void setApplyid(Long applyid) {
		this.applyid = applyid;
	}
	public void setUser(String user) {
		this.user = user;
	}
	public void setDept(String dept) {
		this.dept = dept;
	}
	public void setDescr(String descr) {
		this.descr = descr;
	}
	public void setManager(String manager) {
		this.manager = manager;
	}
	public void setHouseName(String houseName) {
		this.houseName = houseName;
	}
	
	public void setSortName(String sortName) {
		this.sortName = sortName;
	}
	public Date getDate000() {
		return date000;
	}
	public void setDate000(Date date000) {
		this.date000 = date000;
	}
	public Integer getIn000() {
		return in000;
	}
	public Integer getOut000() {
		return out000;
	}
	public void setIn000(Integer in000) {
		this.in000 = in000;
	}
	public void setOut000(Integer out000) {
		this.out000 = out000;
	}
	public String getUnit() {
		return unit;
	}
	public void setUnit(String unit) {
		this.unit = unit;
	}
	public String getFullNumber() {
		return fullNumber;
	}
	public String getGoodsName() {
		return goodsName;
	}
	public void setFullNumber(String fullNumber) {
		this.fullNumber = fullNumber;
	}
	public void setGoodsName(String goodsName) {
		this.goodsName = goodsName;
	}
}
