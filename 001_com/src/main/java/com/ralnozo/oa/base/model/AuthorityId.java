/*
 * Composite key of role id and authority name, compared by value in both equals and hashCode so it
 * can identify an Authority row.
 */
package com.ralnozo.oa.base.model;

import java.io.Serializable;

/**
 * 描述:角色授权复合主键类
 */
public class AuthorityId implements Serializable {

	private long roleid;	//角色编号
	private String authority;	//权限名

	public AuthorityId() {
	}

	public AuthorityId(long roleid, String authority) {
		this.roleid = roleid;
		this.authority = authority;
	}

	public long getRoleid() {
		return roleid;
	}

	public void setRoleid(long roleid) {
		this.roleid = roleid;
	}

	public String getAuthority() {
		return authority;
	}

	public void setAuthority(String authority) {
		this.authority = authority;
	}

	@Override
	public boolean equals(Object other) {
		// Both fields must match, and two null authority names count as equal.
		if (this == other)
			return true;
		if (!(other instanceof AuthorityId))
			return false;
		AuthorityId castOther = (AuthorityId) other;
		return this.roleid == castOther.roleid && (this.authority == null ? castOther.authority == null
				: this.authority.equals(castOther.authority));
	}

	@Override
	public int hashCode() {
		int result = 17;
		// The long id is narrowed to int. Example: roleid 2 with a null authority gives 37*17+2 =
		// 631, then 37*631+0 = 23347.
		result = 37 * result + (int) this.roleid;
		result = 37 * result + (this.authority == null ? 0 : this.authority.hashCode());
		return result;
	}

}
