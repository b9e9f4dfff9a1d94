/*
 * A staff member's account, status and contact details, plus the set of position and role links
 * that place them in the organisation.
 */
package com.ralnozo.oa.organiz.model;

import com.ralnozo.oa.base.baseDao.Entity;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * 描述:人员
 */
public class User extends Entity {

	private Long id;
	private String name;	//姓名
	private String shortname;	//登录帐号
	private String password;	//密码，SHA-1后Base64
	/**
	 * A String code, so it is compared by string equality, not as a number.
	 */
	private String usable;	//1可用，2停用，0删除
	/**
	 * A Short, so ordering values range from -32768 to 32767.
	 */
	private Short sequence;	//排序
	/**
	 * A text copy set independently of deptusers, so the two can differ.
	 */
	private String positiontext;	//所在职位，逗号分隔
	private Date createtime;
	/**
	 * Boxed Boolean; a null must be handled before it is treated as false.
	 */
	private Boolean isallowmail;	//允许收发外部邮件
	private String phone;
	private String mobile;
	private String email;
	private String mdescription;	//描述
	/**
	 * Starts as an empty HashSet with initial capacity 0, so a new User returns an empty set
	 * rather than null until setDeptusers replaces it.
	 */
	private Set<Deptuser> deptusers = new HashSet<Deptuser>(0);	//所在职位、角色

	public User() {
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getShortname() {
		return shortname;
	}

	public void setShortname(String shortname) {
		this.shortname = shortname;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUsable() {
		return usable;
	}

	public void setUsable(String usable) {
		this.usable = usable;
	}

	public Short getSequence() {
		return sequence;
	}

	public void setSequence(Short sequence) {
		this.sequence = sequence;
	}

	public String getPositiontext() {
		return positiontext;
	}

	public void setPositiontext(String positiontext) {
		this.positiontext = positiontext;
	}

	public Date getCreatetime() {
		return createtime;
	}

	public void setCreatetime(Date createtime) {
		this.createtime = createtime;
	}

	public Boolean getIsallowmail() {
		return isallowmail;
	}

	public void setIsallowmail(Boolean isallowmail) {
		this.isallowmail = isallowmail;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getMdescription() {
		return mdescription;
	}

	public void setMdescription(String mdescription) {
		this.mdescription = mdescription;
	}

	/**
	 * Returns the stored set itself, so adding to or removing from the result changes this User.
	 */
	public Set<Deptuser> getDeptusers() {
		return deptusers;
	}

	/**
	 * Keeps the caller's set by reference, so later changes by the caller show through here.
	 */
	public void setDeptusers(Set<Deptuser> deptusers) {
		this.deptusers = deptusers;
	}

}
