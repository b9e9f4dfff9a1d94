/*
 * Carries one outbox mail record as a mutable holder of fields with getters and setters and no
 * logic. Its fields match Draft's in name and type, though its status comment describes a send
 * state rather than a read flag. Each party has an address field and a separately set display
 * text.
 */
package com.ralnozo.oa.mail.model;

import com.ralnozo.oa.base.baseDao.Entity;

import java.util.Date;

/**
 * 发件箱
 */
public class Outbox extends Entity {
	/**
	 * A new Outbox has every field null, since all are reference or wrapper types and no
	 * constructor sets defaults.
	 */
	private String id; // 邮件id
	private Long userid; // 用户id
	private String subject; // 主题
	private String mtext; // 文本合集
	private String mfrom; // 邮件发件人
	private String fromtext; // from显示
	private String mto; // 邮件收件人
	private String totext; // to显示
	private String cc; // 抄送
	private String cctext; // cc 显示
	private String bcc; // 密送人
	private String bcctext; // 密送
	/**
	 * The getter returns the stored Date itself rather than a copy, so a caller that changes it
	 * changes this record.
	 */
	private Date mtime; // 邮件时间
	private Integer msize; // 邮件大小
	private Integer important; // 重要程度
	/**
	 * Integer, so code reading the status must handle null before unboxing.
	 */
	private Integer status; // 发送状态
	private Boolean hasattach; // 是否包含附件
	private Boolean useedit; // 是否使用编辑器
	/**
	 * type is a String with no check on its value in the setter.
	 */
	private String type; // 邮件类型
	/**
	 * Boolean wrappers for the flags; a null flag throws NullPointerException if it is unboxed in
	 * an if condition.
	 */
	private Boolean isreplysign; // 是否普通回复邮件
	private Boolean isouter; // 是否外部邮件

	public Outbox() {
		super();
	}

	/**
	 * Sets only id; the rest stay null.
	 */
	public Outbox(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Long getUserid() {
		return userid;
	}

	public void setUserid(Long userid) {
		this.userid = userid;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getMtext() {
		return mtext;
	}

	public void setMtext(String mtext) {
		this.mtext = mtext;
	}

	public String getMfrom() {
		return mfrom;
	}

	public void setMfrom(String mfrom) {
		this.mfrom = mfrom;
	}

	public String getFromtext() {
		return fromtext;
	}

	public void setFromtext(String fromtext) {
		this.fromtext = fromtext;
	}

	public String getMto() {
		return mto;
	}

	public void setMto(String mto) {
		this.mto = mto;
	}

	public String getTotext() {
		return totext;
	}

	public void setTotext(String totext) {
		this.totext = totext;
	}

	public String getCc() {
		return cc;
	}

	public void setCc(String cc) {
		this.cc = cc;
	}

	public String getCctext() {
		return cctext;
	}

	public void setCctext(String cctext) {
		this.cctext = cctext;
	}

	public String getBcc() {
		return bcc;
	}

	public void setBcc(String bcc) {
		this.bcc = bcc;
	}

	public String getBcctext() {
		return bcctext;
	}

	public void setBcctext(String bcctext) {
		this.bcctext = bcctext;
	}

	public Date getMtime() {
		return mtime;
	}

	public void setMtime(Date mtime) {
		this.mtime = mtime;
	}

	public Integer getMsize() {
		return msize;
	}

	public void setMsize(Integer msize) {
		this.msize = msize;
	}

	public Integer getImportant() {
		return important;
	}

	public void setImportant(Integer important) {
		this.important = important;
	}

	public Integer getStatus() {
		return status;
	}

	/**
	 * Stores any Integer, null included; no range is enforced.
	 */
	public void setStatus(Integer status) {
		this.status = status;
	}

	public Boolean getHasattach() {
		return hasattach;
	}

	public void setHasattach(Boolean hasattach) {
		this.hasattach = hasattach;
	}

	public Boolean getUseedit() {
		return useedit;
	}

	public void setUseedit(Boolean useedit) {
		this.useedit = useedit;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Boolean getIsreplysign() {
		return isreplysign;
	}

	public void setIsreplysign(Boolean isreplysign) {
		this.isreplysign = isreplysign;
	}

	public Boolean getIsouter() {
		return isouter;
	}

	public void setIsouter(Boolean isouter) {
		this.isouter = isouter;
	}

}
