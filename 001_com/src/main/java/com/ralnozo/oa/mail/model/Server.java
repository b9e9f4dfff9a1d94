/*
 * Settings for one user's external mail account: the address used to log in, its password,
 * incoming and outgoing hosts with their ports and SSL flags, the receive protocol, and whether
 * fetched mail is removed from the host.
 */
package com.ralnozo.oa.mail.model;

import com.ralnozo.oa.base.baseDao.Entity;

/**
 * 描述:外部邮件帐户
 */
public class Server extends Entity {

	private Long id;
	/**
	 * A String owner id, while Mailuid stores its userid as a Long for the same kind of link.
	 */
	private String userid;	//所属人员id
	/**
	 * Boxed Boolean, so it can be null as well as true or false, and must be checked before
	 * unboxing.
	 */
	private Boolean isdefault;	//默认帐户
	private String username;	//显示名
	private String srcfrom;	//邮件地址，也是登录名
	private String password;
	private String pop;	//收信服务器
	/**
	 * Ports are Strings, so they are parsed to a number only where used, and a non-numeric value
	 * fails at that point.
	 */
	private String popport;
	/**
	 * popssl and smtpssl are set separately, so incoming and outgoing connections can use
	 * different settings.
	 */
	private Boolean popssl;
	private String smtp;	//发信服务器
	private String smtpport;
	private Boolean smtpssl;
	private String server;	//pop3或imap
	/**
	 * Boxed Boolean like the other flags here, so null is a possible third state.
	 */
	private Boolean isdelete;	//收信后从服务器删除

	public Server() {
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

	public Boolean getIsdefault() {
		return isdefault;
	}

	public void setIsdefault(Boolean isdefault) {
		this.isdefault = isdefault;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getSrcfrom() {
		return srcfrom;
	}

	public void setSrcfrom(String srcfrom) {
		this.srcfrom = srcfrom;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPop() {
		return pop;
	}

	public void setPop(String pop) {
		this.pop = pop;
	}

	public String getPopport() {
		return popport;
	}

	public void setPopport(String popport) {
		this.popport = popport;
	}

	public Boolean getPopssl() {
		return popssl;
	}

	public void setPopssl(Boolean popssl) {
		this.popssl = popssl;
	}

	public String getSmtp() {
		return smtp;
	}

	public void setSmtp(String smtp) {
		this.smtp = smtp;
	}

	public String getSmtpport() {
		return smtpport;
	}

	public void setSmtpport(String smtpport) {
		this.smtpport = smtpport;
	}

	public Boolean getSmtpssl() {
		return smtpssl;
	}

	public void setSmtpssl(Boolean smtpssl) {
		this.smtpssl = smtpssl;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public Boolean getIsdelete() {
		return isdelete;
	}

	public void setIsdelete(Boolean isdelete) {
		this.isdelete = isdelete;
	}

}
