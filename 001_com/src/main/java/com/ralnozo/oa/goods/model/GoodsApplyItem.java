/*
 * One line of a goods request, naming the request and the item by id, the quantity taken, and
 * copies of the item's number, name, unit and price.
 */
package com.ralnozo.oa.goods.model;

import com.ralnozo.oa.base.baseDao.Entity;

/**
 * 描述:物品申领明细
 */
public class GoodsApplyItem extends Entity {

	private Long id;
	private String accountId;
	/**
	 * Both links are numeric ids rather than objects, so no request or Goods object is reachable
	 * from this record.
	 */
	private Long applyid;	//申领单id
	private Long goodsid;	//物品id
	/**
	 * These copies are set on their own, apart from any Goods record, so a later change to the
	 * item's name or price does not alter them here.
	 */
	private String fullNumber;
	private String goodsName;
	private String unit;
	/**
	 * Float, so the copied price carries the same binary rounding as the Goods price.
	 */
	private Float price;
	private Integer out000;	//领取数量
	/**
	 * Integer code whose values are not defined in this class.
	 */
	private Integer status;

	public GoodsApplyItem() {
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public Long getApplyid() {
		return applyid;
	}

	public void setApplyid(Long applyid) {
		this.applyid = applyid;
	}

	public Long getGoodsid() {
		return goodsid;
	}

	public void setGoodsid(Long goodsid) {
		this.goodsid = goodsid;
	}

	public String getFullNumber() {
		return fullNumber;
	}

	public void setFullNumber(String fullNumber) {
		this.fullNumber = fullNumber;
	}

	public String getGoodsName() {
		return goodsName;
	}

	public void setGoodsName(String goodsName) {
		this.goodsName = goodsName;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public Float getPrice() {
		return price;
	}

	public void setPrice(Float price) {
		this.price = price;
	}

	public Integer getOut000() {
		return out000;
	}

	public void setOut000(Integer out000) {
		this.out000 = out000;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

}
