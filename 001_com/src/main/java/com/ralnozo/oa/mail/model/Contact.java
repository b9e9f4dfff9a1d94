/*
 * One address-book entry owned by a user, holding a name, email, organisation details and several
 * phone numbers, with a getter and setter for each.
 */
package com.ralnozo.oa.mail.model;

import com.ralnozo.oa.base.baseDao.Entity;

/**
 * 描述:通讯录联系人
 */
public class Contact extends Entity {

	private Long id;
	/**
	 * The owner id is a String, while User.getId returns a Long, so matching a contact to its user
	 * needs a conversion.
	 */
	private String userid;	//所属人员id
	private String name;
	private String email;
	private String unit;
	private String post;
	private String addr;
	/**
	 * mobile, phone and fax are separate free-text strings with no format checks.
	 */
	private String mobile;
	private String phone;
	private String fax;
	/**
	 * Free-form string; this class defines no allowed values.
	 */
	private String type;

	public Contact() {
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public String getPost() {
		return post;
	}

	public void setPost(String post) {
		this.post = post;
	}

	public String getAddr() {
		return addr;
	}

	public void setAddr(String addr) {
		this.addr = addr;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getFax() {
		return fax;
	}

	public void setFax(String fax) {
		this.fax = fax;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

}
