/*
 * Entity for a role's grant of a named authority; its whole identity is the composite AuthorityId
 * key.
 */
package com.ralnozo.oa.base.model;

import com.ralnozo.oa.base.baseDao.Entity;

/**
 * 描述:角色授权（收发文登记的管理者、查阅者）
 */
public class Authority extends Entity {

	private AuthorityId id;	//角色编号+权限名

	public Authority() {
	}

	public AuthorityId getId() {
		return id;
	}

	public void setId(AuthorityId id) {
		this.id = id;
	}

}
