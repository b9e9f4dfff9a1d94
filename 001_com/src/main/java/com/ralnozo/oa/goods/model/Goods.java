/*
 * Describes one stock item of office goods: its numbering, name, unit price and pricing mode,
 * stock counts and where it is kept, reachable through a plain getter and setter per field.
 */
package com.ralnozo.oa.goods.model;

import com.ralnozo.oa.base.baseDao.Entity;

/**
 * 描述:办公物品
 */
public class Goods extends Entity {

	private Long id;
	private String accountId;
	private String fullNumber;	//完整编号
	private String number;	//编号
	private String name;
	private String spec;	//规格
	private String unit;	//单位
	/**
	 * Float keeps about seven significant digits in binary, so a price such as 0.1 is stored only
	 * approximately and totals built from it carry that error.
	 */
	private Float price;	//单价
	/**
	 * Integer code whose allowed values are not defined in this class.
	 */
	private Integer mode;	//计价方式
	/**
	 * The lower bound is held apart from storage, and this class never compares the two.
	 */
	private Integer limit000;	//库存下限
	private Integer initnum;	//初始数量
	/**
	 * initnum and storage are independent; setting one does not change the other.
	 */
	private Integer storage;	//库存
	private String descr;
	/**
	 * houseNumber, houseName and sortNumber are plain strings set apart from goodsSort, so
	 * changing goodsSort leaves them as they were and the two can disagree.
	 */
	private String houseNumber;
	private String houseName;
	private String sortNumber;
	/**
	 * Held as an object rather than an id, giving the path from Goods to GoodsSort to GoodsHouse.
	 */
	private GoodsSort goodsSort;	//类别

	/**
	 * Leaves every field null, so unboxing getPrice or getStorage into a primitive throws
	 * NullPointerException until a value is set.
	 */
	public Goods() {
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

	public String getFullNumber() {
		return fullNumber;
	}

	public void setFullNumber(String fullNumber) {
		this.fullNumber = fullNumber;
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

	public String getSpec() {
		return spec;
	}

	public void setSpec(String spec) {
		this.spec = spec;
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

	public Integer getMode() {
		return mode;
	}

	public void setMode(Integer mode) {
		this.mode = mode;
	}

	public Integer getLimit000() {
		return limit000;
	}

	public void setLimit000(Integer limit000) {
		this.limit000 = limit000;
	}

	public Integer getInitnum() {
		return initnum;
	}

	public void setInitnum(Integer initnum) {
		this.initnum = initnum;
	}

	public Integer getStorage() {
		return storage;
	}

	public void setStorage(Integer storage) {
		this.storage = storage;
	}

	public String getDescr() {
		return descr;
	}

	public void setDescr(String descr) {
		this.descr = descr;
	}

	public String getHouseNumber() {
		return houseNumber;
	}

	public void setHouseNumber(String houseNumber) {
		this.houseNumber = houseNumber;
	}

	public String getHouseName() {
		return houseName;
	}

	public void setHouseName(String houseName) {
		this.houseName = houseName;
	}

	public String getSortNumber() {
		return sortNumber;
	}

	public void setSortNumber(String sortNumber) {
		this.sortNumber = sortNumber;
	}

	public GoodsSort getGoodsSort() {
		return goodsSort;
	}

	public void setGoodsSort(GoodsSort goodsSort) {
		this.goodsSort = goodsSort;
	}

}
