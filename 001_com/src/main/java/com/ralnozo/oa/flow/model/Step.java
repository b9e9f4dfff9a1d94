/*
 * Mutable Entity bean for one step of a Flow. It holds the back-reference to that Flow, a sequence
 * number, operator settings, many independent Boolean switches, field-list strings and time-limit
 * settings. Every getter and setter stores or returns its value unchanged, with no validation,
 * defaults or cross-field checks. The id is a primitive long, while every other value is an object
 * type that stays null until set, so each Boolean flag has three states: true, false and unset.
 * Setting flow here does not add this Step to that Flow's steps set, so the two links are
 * maintained separately.
 */
package com.ralnozo.oa.flow.model;

import com.ralnozo.oa.base.baseDao.Entity;

public class Step extends Entity {
	/**
	 * Primitive long, so a Step created with the no-argument constructor reads id 0, never null.
	 */
	private long id;
	/**
	 * Owning Flow. Setting it leaves Flow.getSteps untouched, so a Step can point at a Flow whose
	 * set does not contain it.
	 */
	private Flow flow;
	/**
	 * sequence is a nullable Integer, and nothing here keeps it unique or contiguous among a
	 * Flow's steps.
	 */
	private Integer sequence;
	private String name;
	/**
	 * operatorsid is a nullable Long, so having no operator id and having id 0 are distinct
	 * states.
	 */
	private Long operatorsid;
	private Integer operatetype;
	private Integer befellow;
	private String notionfield;
	private String editfields;
	private String hiddenflds;
	private String infoDept;
	private String infoName;
	private String infoTime;
	/**
	 * Each Boolean switch from here on is null until set, so code that reads one into a boolean
	 * must handle null, or auto-unboxing throws a NullPointerException.
	 */
	private Boolean editable;
	private Boolean deletable;
	private Boolean printable;
	private Boolean rejectable;
	private Boolean backable;
	private Boolean distable;
	private Boolean fillable;
	private Boolean traceable;
	private Boolean colviewable;
	
	/**
	 * isstart is an Integer rather than a Boolean, so any int value or null can be stored, with no
	 * range enforced here.
	 */
	private Integer isstart;
	private Integer opistemp;
	/**
	 * notifyarrvial and notifyoverdue are nullable Integers rather than flags, so values other
	 * than 0 and 1 can be stored.
	 */
	private Integer notifyarrvial;
	private Integer notifyoverdue;
	private Integer archtype;
	/**
	 * archdb is a nullable Long that is only stored here alongside archtype, and no link between
	 * the two is enforced.
	 */
	private Long archdb;
	private String descr;
	private Boolean express;
	private Boolean exchange;
	private Boolean importExchange;
	/**
	 * maxtime is held as a String rather than as a number or date, and this class does no parsing
	 * or format check on it.
	 */
	private String maxtime;
	private Boolean registration;
	private Integer registrationrs;
	/**
	 * encyclic is a Boolean here but a String on Flow, so the two same-named fields cannot be
	 * copied across directly.
	 */
	private Boolean encyclic;
	private Boolean plusSign;
	/**
	 * plusType is a separate nullable Integer, and nothing here ties it to plusSign being true.
	 */
	private Integer plusType;
	private String sitejson;
	private String mergefields;
	private Boolean intoNew;
	private String newflowsid;
	private String copyfields;
	private Boolean copyattach;
	private Boolean backlast;
	private Boolean remodeling;
	private String mustfields;
	private String opfield;
	private String encyfield;
	private Boolean opAdd;
	private Boolean opOne;
	private Boolean submitAdd;
	private String notionfield111;
	private String notionfield222;
	private String notionMode;
	private String notionNot;
	/**
	 * limitDays is a nullable Integer with no range check, so zero or negative values are stored
	 * exactly as given.
	 */
	private Integer limitDays;
	private String limitfield;
	private String submitText;
	private Boolean openEdit;

	public Step() {
	}

	/**
	 * Sets only the id, so flow and every other field stay null, and getFlow returns null until
	 * setFlow is called.
	 */
	public Step(long id) {
		this.id = id;
	}

	/**
	 * Returns the primitive id, which is 0 for a Step never given one.
	 */
	public long getId() {
		return this.id;
	}

	public void setId(long id) {
		this.id = id;
	}

	/**
	 * Returns the stored Flow reference itself, so changes made through it affect that shared Flow
	 * object.
	 */
	public Flow getFlow() {
		return this.flow;
	}

	/**
	 * Replaces only this side of the link; call Flow.getSteps().add(this) as well when the Flow
	 * must also list this Step.
	 */
	public void setFlow(Flow flow) {
		this.flow = flow;
	}

	public Integer getSequence() {
		return this.sequence;
	}

	public void setSequence(Integer sequence) {
		this.sequence = sequence;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getOperatorsid() {
		return this.operatorsid;
	}

	public void setOperatorsid(Long operatorsid) {
		this.operatorsid = operatorsid;
	}

	public Integer getOperatetype() {
		return this.operatetype;
	}

	public void setOperatetype(Integer operatetype) {
		this.operatetype = operatetype;
	}

	public Integer getBefellow() {
		return this.befellow;
	}

	public void setBefellow(Integer befellow) {
		this.befellow = befellow;
	}

	public String getNotionfield() {
		return this.notionfield;
	}

	public void setNotionfield(String notionfield) {
		this.notionfield = notionfield;
	}

	public String getEditfields() {
		return this.editfields;
	}

	public void setEditfields(String editfields) {
		this.editfields = editfields;
	}

	public String getHiddenflds() {
		return this.hiddenflds;
	}

	public void setHiddenflds(String hiddenflds) {
		this.hiddenflds = hiddenflds;
	}

	public String getInfoDept() {
		return infoDept;
	}

	public void setInfoDept(String infoDept) {
		this.infoDept = infoDept;
	}

	public String getInfoName() {
		return infoName;
	}

	public void setInfoName(String infoName) {
		this.infoName = infoName;
	}

	public String getInfoTime() {
		return infoTime;
	}

	public void setInfoTime(String infoTime) {
		this.infoTime = infoTime;
	}

	public Boolean getEditable() {
		return this.editable;
	}

	public void setEditable(Boolean editable) {
		this.editable = editable;
	}

	public Boolean getDeletable() {
		return this.deletable;
	}

	public void setDeletable(Boolean deletable) {
		this.deletable = deletable;
	}

	public Boolean getPrintable() {
		return this.printable;
	}

	public void setPrintable(Boolean printable) {
		this.printable = printable;
	}

	public Boolean getRejectable() {
		return this.rejectable;
	}

	public void setRejectable(Boolean rejectable) {
		this.rejectable = rejectable;
	}

	public Boolean getBackable() {
		return this.backable;
	}

	public void setBackable(Boolean backable) {
		this.backable = backable;
	}

	public Boolean getDistable() {
		return this.distable;
	}

	public void setDistable(Boolean distable) {
		this.distable = distable;
	}

	public Boolean getFillable() {
		return this.fillable;
	}

	public void setFillable(Boolean fillable) {
		this.fillable = fillable;
	}

	public Boolean getTraceable() {
		return traceable;
	}

	public void setTraceable(Boolean traceable) {
		this.traceable = traceable;
	}

	public Boolean getColviewable() {
		return this.colviewable;
	}

	public void setColviewable(Boolean colviewable) {
		this.colviewable = colviewable;
	}

	public Integer getIsstart() {
		return this.isstart;
	}

	public void setIsstart(Integer isstart) {
		this.isstart = isstart;
	}

	public Integer getOpistemp() {
		return this.opistemp;
	}

	public void setOpistemp(Integer opistemp) {
		this.opistemp = opistemp;
	}

	public Integer getNotifyarrvial() {
		return this.notifyarrvial;
	}

	public void setNotifyarrvial(Integer notifyarrvial) {
		this.notifyarrvial = notifyarrvial;
	}

	public Integer getNotifyoverdue() {
		return this.notifyoverdue;
	}

	public void setNotifyoverdue(Integer notifyoverdue) {
		this.notifyoverdue = notifyoverdue;
	}

	public Integer getArchtype() {
		return this.archtype;
	}

	public void setArchtype(Integer archtype) {
		this.archtype = archtype;
	}

	public Long getArchdb() {
		return this.archdb;
	}

	public void setArchdb(Long archdb) {
		this.archdb = archdb;
	}

	public String getDescr() {
		return this.descr;
	}

	public void setDescr(String descr) {
		this.descr = descr;
	}

	public Boolean getExpress() {
		return express;
	}

	public void setExpress(Boolean express) {
		this.express = express;
	}

	public Boolean getExchange() {
		return exchange;
	}

	public void setExchange(Boolean exchange) {
		this.exchange = exchange;
	}

	public Boolean getImportExchange() {
		return importExchange;
	}

	public void setImportExchange(Boolean importExchange) {
		this.importExchange = importExchange;
	}

	public String getMaxtime() {
		return maxtime;
	}

	public void setMaxtime(String maxtime) {
		this.maxtime = maxtime;
	}

	public Boolean getRegistration() {
		return registration;
	}

	public void setRegistration(Boolean registration) {
		this.registration = registration;
	}

	public Integer getRegistrationrs() {
		return registrationrs;
	}

	public void setRegistrationrs(Integer registrationrs) {
		this.registrationrs = registrationrs;
	}

	public Boolean getEncyclic() {
		return encyclic;
	}

	public void setEncyclic(Boolean encyclic) {
		this.encyclic = encyclic;
	}

	public Boolean getPlusSign() {
		return plusSign;
	}

	public void setPlusSign(Boolean plusSign) {
		this.plusSign = plusSign;
	}

	public Integer getPlusType() {
		return plusType;
	}

	public void setPlusType(Integer plusType) {
		this.plusType = plusType;
	}

	public String getSitejson() {
		return sitejson;
	}

	public void setSitejson(String sitejson) {
		this.sitejson = sitejson;
	}

    
    
    
    /**
     * Returns the stored string as it is; this class gives it no format, so any parsing is left to
     * callers.
     */
    public String getMergefields()
    {
        return this.mergefields;
    }


    
    /**
     * intoNew, newflowsid, copyfields and copyattach are independent values, and setting intoNew
     * neither requires nor fills the others.
     */
    public Boolean getIntoNew()
    {
        return intoNew;
    }


    
    /**
     * newflowsid is a String rather than a Long like operatorsid, and no conversion happens in
     * this class.
     */
    public String getNewflowsid()
    {
        return newflowsid;
    }


    
    public String getCopyfields()
    {
        return copyfields;
    }


    
    public Boolean getCopyattach()
    {
        return copyattach;
    }

    
    

	/**
	 * Stores the string unchanged; both null and empty strings are accepted and remain distinct
	 * from each other.
	 */
	public void setMergefields(String mergefields) {
        this.mergefields = mergefields;
    }

    
    
	public void setIntoNew(Boolean intoNew) {
        this.intoNew = intoNew;
    }

    
    
	public void setNewflowsid(String newflowsid) {
        this.newflowsid = newflowsid;
    }

    
    
	public void setCopyfields(String copyfields) {
        this.copyfields = copyfields;
    }

    
    
	public void setCopyattach(Boolean copyattach) {
        this.copyattach = copyattach;
    }

    
    public Boolean getBacklast()
    {
        return this.backlast;
    }

    
    public Boolean getRemodeling()
    {
        return this.remodeling;
    }

    
    public String getMustfields()
    {
        return this.mustfields;
    }

    
    public String getOpfield()
    {
        return this.opfield;
    }

    
    public String getEncyfield()
    {
        return this.encyfield;
    }

    
    public Boolean getOpAdd()
    {
        return this.opAdd;
    }

    
    public Boolean getOpOne()
    {
        return this.opOne;
    }

    
    public Boolean getSubmitAdd()
    {
        return this.submitAdd;
    }

    
    public String getNotionfield111()
    {
        return this.notionfield111;
    }

    
    public String getNotionfield222()
    {
        return this.notionfield222;
    }

    
    public String getNotionMode()
    {
        return this.notionMode;
    }

    
    public String getNotionNot()
    {
        return this.notionNot;
    }

    
    /**
     * Returns null rather than 0 when no limit has been set, so arithmetic on the result needs a
     * null check first.
     */
    public Integer getLimitDays()
    {
        return this.limitDays;
    }

    
    public String getLimitfield()
    {
        return this.limitfield;
    }

    
    public String getSubmitText()
    {
        return this.submitText;
    }

    
    public Boolean getOpenEdit()
    {
        return this.openEdit;
    }

    
	/**
	 * Passing null here returns backlast to its unset state rather than setting it to false.
	 */
	public void setBacklast(Boolean backlast) {
        this.backlast = backlast;
    }

    
	public void setRemodeling(Boolean remodeling) {
        this.remodeling = remodeling;
    }

    
	public void setMustfields(String mustfields) {
        this.mustfields = mustfields;
    }

    
	public void setOpfield(String opfield) {
        this.opfield = opfield;
    }

    
	public void setEncyfield(String encyfield) {
        this.encyfield = encyfield;
    }

    
	public void setOpAdd(Boolean opAdd) {
        this.opAdd = opAdd;
    }

    
	public void setOpOne(Boolean opOne) {
        this.opOne = opOne;
    }

    
	public void setSubmitAdd(Boolean submitAdd) {
        this.submitAdd = submitAdd;
    }

    
	public void setNotionfield111(String notionfield111) {
        this.notionfield111 = notionfield111;
    }

    
	public void setNotionfield222(String notionfield222) {
        this.notionfield222 = notionfield222;
    }

    
	public void setNotionMode(String notionMode) {
        this.notionMode = notionMode;
    }

    
	public void setNotionNot(String notionNot) {
        this.notionNot = notionNot;
    }

    
	public void setLimitDays(Integer limitDays) {
        this.limitDays = limitDays;
    }

    
	public void setLimitfield(String limitfield) {
        this.limitfield = limitfield;
    }

    
	public void setSubmitText(String submitText) {
        this.submitText = submitText;
    }

    
	/**
	 * Like every other setter here, it stores the argument without a null check, so passing null
	 * clears the flag back to unset.
	 */
	public void setOpenEdit(Boolean openEdit) {
        this.openEdit = openEdit;
    }


	
}
