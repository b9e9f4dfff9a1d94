/*
 * A goods category belonging to one warehouse through a direct GoodsHouse reference, exposed by
 * plain getters and setters.
 */
package com.ralnozo.oa.goods.model;

import com.ralnozo.oa.base.baseDao.Entity;

/**
 * 描述:物品类别
 */
public class GoodsSort extends Entity {

	private Long id;
	private String accountId;
	private String number;	//编号
	private String name;
	/**
	 * Null until set; a Goods item reaches its warehouse through this reference, so a null here
	 * breaks that path.
	 */
	private GoodsHouse goodsHouse;	//所属仓库

	public GoodsSort() {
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

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public GoodsHouse getGoodsHouse() {
		return goodsHouse;
	}

	public void setGoodsHouse(GoodsHouse goodsHouse) {
		this.goodsHouse = goodsHouse;
	}

}
