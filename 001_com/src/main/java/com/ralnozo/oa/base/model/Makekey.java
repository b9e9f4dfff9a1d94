/*
 * Entity whose only state is an issued operation number, kept as its primary key.
 */
package com.ralnozo.oa.base.model;

import com.ralnozo.oa.base.baseDao.Entity;

/**
 * 描述:已发放的权限操作号，用于核对操作号是否重复
 */
public class Makekey extends Entity {

	private Long id;	//权限操作号

	public Makekey() {
	}

	public Makekey(Long id) {
		this.id = id;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

}
