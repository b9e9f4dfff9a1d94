/*
 * Holds one reusable opinion phrase for a unit account, with its creator, sort sequence and scope.
 * WorkService reads these rows ordered by sequence, either as a creator's personal list, or, for
 * any row whose scope is not 0, as the unit's shared list.
 */
package com.ralnozo.oa.work.model;

import com.ralnozo.oa.base.baseDao.Entity;
import com.ralnozo.oa.organiz.model.User;

/**
 * 描述:常用意见
 */
public class Wordbook extends Entity {

	private Integer id;
	private Integer corpid;	//单位帐号
	private User creator;
	private String item;	//意见
	private Integer sequence;	//排序
	private Integer scope;	//范围

	public Wordbook() {
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getCorpid() {
		return corpid;
	}

	public void setCorpid(Integer corpid) {
		this.corpid = corpid;
	}

	public User getCreator() {
		return creator;
	}

	public void setCreator(User creator) {
		this.creator = creator;
	}

	public String getItem() {
		return item;
	}

	public void setItem(String item) {
		this.item = item;
	}

	public Integer getSequence() {
		return sequence;
	}

	public void setSequence(Integer sequence) {
		this.sequence = sequence;
	}

	public Integer getScope() {
		return scope;
	}

	public void setScope(Integer scope) {
		this.scope = scope;
	}

}
