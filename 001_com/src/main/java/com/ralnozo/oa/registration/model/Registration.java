/*
 * Holds one entry of a register of received documents: a numeric key, the register it belongs to,
 * the receipt and sender numbers, the receipt and registration dates, title, sending unit,
 * classification, score, order number, importance, document kind and handler. It is a plain bean
 * with a no-argument constructor, an id constructor and a get/set pair per field, and
 * RegistrationDao names it as its BaseDao type parameter.
 */
package com.ralnozo.oa.registration.model;

import com.ralnozo.oa.base.baseDao.Entity;

import java.util.Date;

/**
 * 登记簿的实体类
 *
 */
public class Registration extends Entity {
    
	/**
	 * A primitive long, so a record made with the no-argument constructor has id 0 until setId or
	 * the id constructor assigns one.
	 */
	private long      id;//id
	/**
	 * Boxed Long, unlike id, so an unset register type stays null instead of 0.
	 */
	private Long      registrationtype;//登记簿类型
	private String    receivenum;//收文编号
	private Date      receivetime;//收文时间
	private String    messagenum;//来文编号
	private String    security;//密级
	private Date      registerdate;//登记日期
	private String    messagetitle;//来文标题
	private String 	  messagecompany;//来文单位
	/**
	 * Score and order number are kept as text, so any numeric comparison has to parse them first.
	 */
	private String    fraction;//分值
	private String	  ordernum;//顺序号
	private String 	  importance ;//重要性
	private String 	  messagetype; //来文类型
	private String 	  operator;//经办人
	private Integer   type;//流程中用到
	
	public Registration(){
		
	}
	/**
	 * Sets only the key; every other field keeps its default, which is null for all the object
	 * fields.
	 */
	public Registration(long id){
		this.id = id;
	}
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	
	public String getOrdernum() {
		return ordernum;
	}

	public void setOrdernum(String ordernum) {
		this.ordernum = ordernum;
	}

	public String getReceivenum() {
		return receivenum;
	}

	public void setReceivenum(String receivenum) {
		this.receivenum = receivenum;
	}

	public Date getRegisterdate() {
		return registerdate;
	}

	/**
	 * Stores the caller's Date object itself, so changing that object later also changes this
	 * record.
	 */
	public void setRegisterdate(Date registerdate) {
		this.registerdate = registerdate;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public String getMessagenum() {
		return messagenum;
	}

	public void setMessagenum(String messagenum) {
		this.messagenum = messagenum;
	}

	public String getMessagetitle() {
		return messagetitle;
	}

	public void setMessagetitle(String messagetitle) {
		this.messagetitle = messagetitle;
	}

	public String getMessagetype() {
		return messagetype;
	}

	public void setMessagetype(String messagetype) {
		this.messagetype = messagetype;
	}

	public String getMessagecompany() {
		return messagecompany;
	}

	public void setMessagecompany(String messagecompany) {
		this.messagecompany = messagecompany;
	}

	public String getSecurity() {
		return security;
	}

	public void setSecurity(String security) {
		this.security = security;
	}

	public Date getReceivetime() {
		return receivetime;
	}

	public void setReceivetime(Date receivetime) {
		this.receivetime = receivetime;
	}

	public String getImportance() {
		return importance;
	}

	public void setImportance(String importance) {
		this.importance = importance;
	}

	public String getFraction() {
		return fraction;
	}

	public void setFraction(String fraction) {
		this.fraction = fraction;
	}

	public Long getRegistrationtype() {
		return registrationtype;
	}

	public void setRegistrationtype(Long registrationtype) {
		this.registrationtype = registrationtype;
	}
	
	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}
	
}
