/*
 * Holds one goods entry record: id, account, date, responsible manager, handling buyer, remarks
 * and warehouse name. It is a plain Entity bean persisted through GoodsEntryDao, with simple get
 * and set accessors and no validation.
 */
package com.ralnozo.oa.goods.model;

import com.ralnozo.oa.base.baseDao.Entity;

import java.util.Date;

public class GoodsEntry extends Entity {

	private Long id; //编号
	private String accountId;
	/**
	 * date is a mutable java.util.Date that is stored and returned by reference, not copied.
	 */
	private Date date; //日期
	private String manager; //负责人
	private String buyer; //经手人
	private String  descr;//说明
	private  String  houseName;//仓库
	
	public Long getId() {
		return id;
	}
	public String getAccountId() {
		return accountId;
	}
	public Date getDate() {
		return date;
	}
	public String getManager() {
		return manager;
	}
	public String getBuyer() {
		return buyer;
	}
	public String getDescr() {
		return descr;
	}
	public String getHouseName() {
		return houseName;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}
	public void setDate(Date date) {
		this.date = date;
	}
	public void setManager(String manager) {
		this.manager = manager;
	}
	public void setBuyer(String buyer) {
		this.buyer = buyer;
	}
	public void setDescr(String descr) {
		this.descr = descr;
	}
	public void setHouseName(String houseName) {
		this.houseName = houseName;
	}
	
}
