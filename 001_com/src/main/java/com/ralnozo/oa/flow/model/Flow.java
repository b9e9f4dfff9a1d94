/*
 * Mutable Entity bean for a flow definition: scalar settings, notification flags, six title
 * strings and the set of Step objects that belong to it. Each Step points back through
 * Step.getFlow, but the two sides are linked independently, because setSteps and Step.setFlow each
 * change only their own reference. Most fields begin at their Java default, so the long id is 0
 * and the wrapper fields are null until set. The exceptions are notifymail, which starts true, and
 * steps, which starts as an empty HashSet.
 */
package com.ralnozo.oa.flow.model;

import com.ralnozo.oa.base.baseDao.Entity;

import java.util.HashSet;
import java.util.Set;

public class Flow extends Entity {
	/**
	 * Primitive long, so an unsaved Flow reports id 0 rather than null, and an unset id has to be
	 * recognised by comparing against 0.
	 */
	private long id;
	/**
	 * originid and replaceid are nullable Longs, so unlike id they can be absent.
	 */
	private Long originid;
	private Long replaceid;
	private String name;
	private String type;
	private Integer version;
	private String workform;
	private Long ephorsid;
	private Long usersid;
	private Boolean usable;
	private Boolean isfree;
	/**
	 * Defaults to true, so a Flow built without calling setNotifymail reports mail notification as
	 * on, while every other Boolean flag here starts null.
	 */
	private Boolean notifymail = true;
	private Integer notifyauth;
	private String notifyother;
	private String descr;
	private String snheader;
	private String formtype;
	private Integer verform;
	private Boolean notifysms;
	/**
	 * isouter is a nullable Byte rather than a Boolean, so it can hold any value from -128 to 127,
	 * or null.
	 */
	private Byte isouter;
	private Boolean archive;
	private String title1;
	private String title2;
	private String title3;
	private String title4;
	private String title5;
	private String title6;
	private String createrStep;
	/**
	 * Starts as an empty HashSet with initial capacity 0, so a fresh Flow never returns null from
	 * getSteps, although setSteps(null) can still make it null.
	 */
	private Set<Step> steps=new HashSet<Step>(0);
	/**
	 * encyclic is a String here, while Step declares a field of the same name as a Boolean.
	 */
	private String encyclic;
	private String centerjson;
	private Boolean modified;
	private String encyclic111;
	public Flow() {
	}

	/**
	 * Sets only the id; every other field keeps its default, including notifymail as true and
	 * steps as an empty set.
	 */
	public Flow(long id) {
		this.id = id;
	}

	public long getId() {
		return this.id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Long getOriginid() {
		return this.originid;
	}

	public void setOriginid(Long originid) {
		this.originid = originid;
	}

	public Long getReplaceid() {
		return this.replaceid;
	}

	public void setReplaceid(Long replaceid) {
		this.replaceid = replaceid;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return this.type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Integer getVersion() {
		return this.version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	public String getWorkform() {
		return this.workform;
	}

	public void setWorkform(String workform) {
		this.workform = workform;
	}

	public Long getEphorsid() {
		return this.ephorsid;
	}

	public void setEphorsid(Long ephorsid) {
		this.ephorsid = ephorsid;
	}

	public Long getUsersid() {
		return this.usersid;
	}

	public void setUsersid(Long usersid) {
		this.usersid = usersid;
	}

	public Boolean getUsable() {
		return this.usable;
	}

	public void setUsable(Boolean usable) {
		this.usable = usable;
	}

	public Boolean getIsfree() {
		return this.isfree;
	}

	public void setIsfree(Boolean isfree) {
		this.isfree = isfree;
	}

	public Boolean getNotifymail() {
		return this.notifymail;
	}

	public void setNotifymail(Boolean notifymail) {
		this.notifymail = notifymail;
	}

	public Integer getNotifyauth() {
		return this.notifyauth;
	}

	public void setNotifyauth(Integer notifyauth) {
		this.notifyauth = notifyauth;
	}

	public String getNotifyother() {
		return this.notifyother;
	}

	public void setNotifyother(String notifyother) {
		this.notifyother = notifyother;
	}

	public String getDescr() {
		return this.descr;
	}

	public void setDescr(String descr) {
		this.descr = descr;
	}

	public String getSnheader() {
		return this.snheader;
	}

	public void setSnheader(String snheader) {
		this.snheader = snheader;
	}

	public String getFormtype() {
		return formtype;
	}

	public void setFormtype(String formtype) {
		this.formtype = formtype;
		}

	public Integer getVerform() {
		return this.verform;
	}

	public void setVerform(Integer verform) {
		this.verform = verform;
	}

	public Boolean getNotifysms() {
		return this.notifysms;
	}

	public void setNotifysms(Boolean notifysms) {
		this.notifysms = notifysms;
	}

	public Byte getIsouter() {
		return this.isouter;
	}

	public void setIsouter(Byte isouter) {
		this.isouter = isouter;
	}

	public Boolean getArchive() {
		return archive;
	}

	public void setArchive(Boolean archive) {
		this.archive = archive;
	}

	public String getTitle1() {
		return title1;
	}

	public void setTitle1(String title1) {
		this.title1 = title1;
	}

	public String getTitle2() {
		return title2;
	}

	public void setTitle2(String title2) {
		this.title2 = title2;
	}

	public String getTitle3() {
		return title3;
	}

	public void setTitle3(String title3) {
		this.title3 = title3;
	}

	public String getTitle4() {
		return title4;
	}

	public void setTitle4(String title4) {
		this.title4 = title4;
	}

	public String getTitle5() {
		return title5;
	}

	public void setTitle5(String title5) {
		this.title5 = title5;
	}

	public String getTitle6() {
		return title6;
	}

	public void setTitle6(String title6) {
		this.title6 = title6;
	}

	public String getCreaterStep() {
		return this.createrStep;
	}

	public void setCreaterStep(String createrStep) {
		this.createrStep = createrStep;
	}

	/**
	 * Returns the live set rather than a copy, so adding or removing Steps through the result
	 * changes this Flow's steps directly.
	 */
	public Set<Step> getSteps() {
		return this.steps;
	}

	/**
	 * Replaces the whole set reference without copying it, and the Steps passed in are not updated
	 * to point at this Flow.
	 */
	public void setSteps(Set<Step> steps) {
		this.steps = steps;
	}

	public String getEncyclic() {
		return this.encyclic;
	}

	public void setEncyclic(String encyclic) {
		this.encyclic = encyclic;
	}

	public String getCenterjson() {
		return centerjson;
	}

	public void setCenterjson(String centerjson) {
		this.centerjson = centerjson;
	}

	public Boolean getModified() {
		return modified;
	}

	public void setModified(Boolean modified) {
		this.modified = modified;
	}

	public String getEncyclic111() {
		return encyclic111;
	}

	public void setEncyclic111(String encyclic111) {
		this.encyclic111 = encyclic111;
	}
}
