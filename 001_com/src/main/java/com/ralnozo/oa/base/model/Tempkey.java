/*
 * Entity whose only state is an issued document number, stored as its key.
 */
package com.ralnozo.oa.base.model;

import com.ralnozo.oa.base.baseDao.Entity;

/**
 * 描述:已发放的文档号，用于核对文号是否重复
 */
public class Tempkey extends Entity {

	private Long id;	//文档号

	public Tempkey() {
	}

	public Tempkey(Long id) {
		this.id = id;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

}
