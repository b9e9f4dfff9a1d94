/*
 * Entity pairing a TablekeyId with the current number in currentid; the two-argument constructor
 * builds a row with its starting value.
 */
package com.ralnozo.oa.base.model;

import com.ralnozo.oa.base.baseDao.Entity;

/**
 * 描述:id取号表，每个单位每种号一行当前值
 */
public class Tablekey extends Entity {

	private TablekeyId id;	//单位基数+系统名
	private Long currentid;	//当前号

	public Tablekey() {
	}

	public Tablekey(TablekeyId id, Long currentid) {
		this.id = id;
		this.currentid = currentid;
	}

	public TablekeyId getId() {
		return id;
	}

	public void setId(TablekeyId id) {
		this.id = id;
	}

	public Long getCurrentid() {
		return currentid;
	}

	public void setCurrentid(Long currentid) {
		this.currentid = currentid;
	}

}
