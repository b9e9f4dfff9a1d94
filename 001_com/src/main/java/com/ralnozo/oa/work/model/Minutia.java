/*
 * Records one participant's handling of a step of a work item: the work and step it belongs to,
 * the user, the notions filled in and submitted, sign-in and submit times, deadline and
 * elapsed-time counters, hold and circulation times, and added-signer details. It is a plain bean
 * with no behavior; every method reads or writes a single field, so any consistency between fields
 * rests with the code that fills them.
 */
package com.ralnozo.oa.work.model;

import com.ralnozo.oa.base.baseDao.Entity;
import com.ralnozo.oa.flow.model.Consign;
import com.ralnozo.oa.flow.model.Step;
import com.ralnozo.oa.organiz.model.User;

import java.util.Date;

public class Minutia extends Entity {

	/**
	 * Integer, unlike the Long identifiers it refers to, such as docid and stepid.
	 */
	private Integer id;
	/**
	 * Nothing here ties docid to the id of work, or stepid to the id of step, so callers must keep
	 * each pair consistent when they set one side.
	 */
	private Long docid;
	private Work work;
	private Long stepid;
	private Step step;
	private User user;
	private Consign consign;

	private String fillnotion;
	private String submitnotion;
	/**
	 * The Boolean flags here are wrappers, so an unset flag is null, and unboxing it, as in if
	 * (getSigned()), throws NullPointerException.
	 */
	private Boolean haschecked;
	private Boolean signed;
	/**
	 * Held as a raw Integer; nothing in this class limits it to the listed codes.
	 */
	private Integer expired;//0:正常1:预警 2超时3:预超时4:超出审批时间5:预超出审批时间
	private Date signintime;
	private Boolean submited;
	private Date submittime;
	private Date mergetimestamp;
	private Boolean idea;
	private String ops;
	private Boolean notifyflag;
	/**
	 * Its unit differs from usedtime's: a maxtime of 2 equals 2 × 3,600,000 = 7,200,000
	 * milliseconds, so a limit check must compare usedtime with maxtime multiplied by 3,600,000.
	 */
	private Long maxtime;//小时为单位的时间
	private Long usedtime;//毫秒为单位的时间
	private Date starttime;
	/**
	 * Days form a third unit beside maxtime's hours and usedtime's milliseconds, so one holdtime
	 * unit equals 24 maxtime units.
	 */
	private Long holdtime;//耗费的事件day
	private Date holdontime;
	private Boolean hold;
	private Boolean encyclic;//是否是循环意见
	private Date passtime;//传阅时间

	//加签字段
	private Boolean plusSign; //加签标示
	private Date plusTime;
	private User f_PSUser;
	private Integer plusType;


	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	public Long getDocid() {
		return docid;
	}
	public void setDocid(Long docid) {
		this.docid = docid;
	}
	public Work getWork() {
		return work;
	}
	public void setWork(Work work) {
		this.work = work;
	}
	public Step getStep() {
		return step;
	}
	public void setStep(Step step) {
		this.step = step;
	}
	public User getUser() {
		return user;
	}
	public void setUser(User user) {
		this.user = user;
	}
	public Consign getConsign() {
		return consign;
	}
	public void setConsign(Consign consign) {
		this.consign = consign;
	}

	public Long getStepid() {
		return stepid;
	}

	public void setStepid(Long stepid) {
		this.stepid = stepid;
	}

	public String getFillnotion() {
		return fillnotion;
	}
	public void setFillnotion(String fillnotion) {
		this.fillnotion = fillnotion;
	}
	public String getSubmitnotion() {
		return submitnotion;
	}
	public void setSubmitnotion(String submitnotion) {
		this.submitnotion = submitnotion;
	}
	public Boolean getHaschecked() {
		return haschecked;
	}
	public void setHaschecked(Boolean haschecked) {
		this.haschecked = haschecked;
	}
	public Boolean getSigned() {
		return signed;
	}
	public void setSigned(Boolean signed) {
		this.signed = signed;
	}
	public Integer getExpired() {
		return expired;
	}
	public void setExpired(Integer expired) {
		this.expired = expired;
	}
	public Date getSignintime() {
		return signintime;
	}
	public void setSignintime(Date signintime) {
		this.signintime = signintime;
	}
	public Boolean getSubmited() {
		return submited;
	}
	public void setSubmited(Boolean submited) {
		this.submited = submited;
	}
	public Date getSubmittime() {
		return submittime;
	}
	public void setSubmittime(Date submittime) {
		this.submittime = submittime;
	}
	public Date getMergetimestamp() {
		return mergetimestamp;
	}
	public void setMergetimestamp(Date mergetimestamp) {
		this.mergetimestamp = mergetimestamp;
	}

	public Boolean getIdea() {
		return idea;
	}

	public void setIdea(Boolean idea) {
		this.idea = idea;
	}

	public String getOps() {
		return ops;
	}

	public void setOps(String ops) {
		this.ops = ops;
	}

	public Boolean getNotifyflag() {
		return notifyflag;
	}

	public void setNotifyflag(Boolean notifyflag) {
		this.notifyflag = notifyflag;
	}

	public Long getMaxtime() {
		return maxtime;
	}

	public void setMaxtime(Long maxtime) {
		this.maxtime = maxtime;
	}

	public Long getUsedtime() {
		return usedtime;
	}

	public void setUsedtime(Long usedtime) {
		this.usedtime = usedtime;
	}

	public Date getStarttime() {
		return starttime;
	}

	public void setStarttime(Date starttime) {
		this.starttime = starttime;
	}

	public Long getHoldtime() {
		return holdtime;
	}

	public void setHoldtime(Long holdtime) {
		this.holdtime = holdtime;
	}

	public Date getHoldontime() {
		return holdontime;
	}

	public void setHoldontime(Date holdontime) {
		this.holdontime = holdontime;
	}

	public Boolean getHold() {
		return hold;
	}

	public void setHold(Boolean hold) {
		this.hold = hold;
	}

	public Boolean getEncyclic() {
		return encyclic;
	}

	public void setEncyclic(Boolean encyclic) {
		this.encyclic = encyclic;
	}

	public Date getPasstime() {
		return passtime;
	}

	public void setPasstime(Date passtime) {
		this.passtime = passtime;
	}


	public Boolean getPlusSign() {
		return plusSign;
	}

	public void setPlusSign(Boolean plusSign) {
		this.plusSign = plusSign;
	}

	public Date getPlusTime() {
		return plusTime;
	}

	public void setPlusTime(Date plusTime) {
		this.plusTime = plusTime;
	}

	public User getF_PSUser() {
		return f_PSUser;
	}

	public void setF_PSUser(User f_PSUser) {
		this.f_PSUser = f_PSUser;
	}

	public Integer getPlusType() {
		return plusType;
	}

	public void setPlusType(Integer plusType) {
		this.plusType = plusType;
	}
}
