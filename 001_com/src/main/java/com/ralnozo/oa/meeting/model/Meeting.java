/*
 * Holds one meeting record as a plain bean extending Entity: an id, accountId, date and timeStep,
 * starttime and endtime, room, subject and descr, the leader, compere, dept, conferee1 and
 * conferee2 values, and createtime and creator. Each getter and setter returns or stores the value
 * as given, with no checks, and Date values are kept by reference, so changing a Date after
 * passing it in also changes the bean.
 */
package com.ralnozo.oa.meeting.model;

import com.ralnozo.oa.base.baseDao.Entity;

import java.util.Date;

public class Meeting extends Entity {
	/**
	 * id is a Long, so it stays null until setId is called.
	 */
	private Long id;
	private String accountId;
	/**
	 * date, starttime and endtime are separate Date fields; nothing in the bean ties the times to
	 * the date or requires endtime to follow starttime.
	 */
	private Date date;
	private String timeStep;
	private Date starttime;
	private Date endtime;
	private String room;
	private String subject;
	private String descr;
	private String leader;
	private String compere;
	private String dept;
	/**
	 * conferee1 and conferee2 are two independent String fields with no format imposed here.
	 */
	private String conferee1;
	private String conferee2;
	private Date createtime;
	private String creator;
	public Long getId() {
		return id;
	}
	public String getAccountId() {
		return accountId;
	}
	public Date getDate() {
		return date;
	}
	public String getTimeStep() {
		return timeStep;
	}
	public Date getStarttime() {
		return starttime;
	}
	public Date getEndtime() {
		return endtime;
	}
	public String getRoom() {
		return room;
	}
	public String getSubject() {
		return subject;
	}
	public String getDescr() {
		return descr;
	}
	public String getLeader() {
		return leader;
	}
	public String getCompere() {
		return compere;
	}
	public String getDept() {
		return dept;
	}
	public String getConferee1() {
		return conferee1;
	}
	public String getConferee2() {
		return conferee2;
	}
	public Date getCreatetime() {
		return createtime;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}
	public void setDate(Date date) {
		this.date = date;
	}
	public void setTimeStep(String timeStep) {
		this.timeStep = timeStep;
	}
	public void setStarttime(Date starttime) {
		this.starttime = starttime;
	}
	public void setEndtime(Date endtime) {
		this.endtime = endtime;
	}
	public void setRoom(String room) {
		this.room = room;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public void setDescr(String descr) {
		this.descr = descr;
	}
	public void setLeader(String leader) {
		this.leader = leader;
	}
	public void setCompere(String compere) {
		this.compere = compere;
	}
	public void setDept(String dept) {
		this.dept = dept;
	}
	public void setConferee1(String conferee1) {
		this.conferee1 = conferee1;
	}
	public void setConferee2(String conferee2) {
		this.conferee2 = conferee2;
	}
	public void setCreatetime(Date createtime) {
		this.createtime = createtime;
	}
	public String getCreator() {
		return creator;
	}
	public void setCreator(String creator) {
		this.creator = creator;
	}
}
