/*
 * Holds the state of one work item as it moves through a flow: the flow with its current, last and
 * back steps, the operators and transactors, the lock and notion fields, and document metadata
 * such as serial numbers, security level and folder. Besides the plain accessors, it offers access
 * to fields by name. Each by-name method finds the field through declaredField, checks its
 * declared type where it needs to, and reads or writes it by reflection. Every exception in those
 * methods, apart from a null name in getFieldType, surfaces as BusinessException B204. Number
 * fields are stored as BigDecimal but passed in and out as Double.
 */
package com.ralnozo.oa.work.model;

import com.ralnozo.oa.base.baseDao.Entity;
import com.ralnozo.oa.base.exception.BusinessException;
import com.ralnozo.oa.flow.model.Flow;
import com.ralnozo.oa.flow.model.Step;
import com.ralnozo.oa.organiz.model.User;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.Date;

public class Basework extends Entity {

	/**
	 * Primitive, so an entity built with the no-argument constructor has id 0 rather than null,
	 * and getField("id") returns it boxed as a Long.
	 */
	private long id;
	private Long originid;	//原流程ID
	private Flow flow;
	private Step curStep;
	private String subject;
	private String formtitle;//单据标题，比如收文登记单
	private String filesn;//收文编号
	private Long operatorsid;
	private String nextoperators;
	private User lastOp;
	private Step lastStep;
	private Step backStep;
	private String tmpnotion;//暂存意见
	private String approvenotion;//审批意见
	private String transactors;
	private Integer stepstatus;//STEP_STATUS_FINISH=1,STEP_STATUS_RUNNING=0,STEP_STATUS_BACK=-1,STEP_STATUS_DIS=2;
	private Boolean unlocked;//解锁状态
	private User lockedUser;//锁定状态，该工作被谁锁定
	private Boolean idea;//意见已经填写或签署
	private User creator;
	private Date createtime;
	private Date updatetime;
	private String workform;//工作单类型：baooform
	private String page;
	private String department;
	private String importance;
	private String urgency;
	private String notioncols;//多意见

	private String flowhistory;
	private String xmlfile;
	private String stepath;
	private Long backeduser; ///回退人
	private String passOperators;//传阅人员
	private String allTransactors;//显示待办全部经办人

	private String parallelIds;//并行的WORKID逗号分隔
	private Boolean parallelMain;//主流程标志

	private Boolean arched;//是否归档

	private Long folderid;//所属目录id

	private String filedesc;
	private String docsn;

	private String fileseculevel;
	private String responser;

	private Date formationtime;

	private Integer rootin;//是否来源于预立

	private Long workformid;//单据类型id

	private String accountId;//公文集id
	
	private Integer limit;
	
	private String doctype;
	
	private String recesn;
	private Date recetime;
	

	public String getDoctype() {
		return doctype;
	}

	public void setDoctype(String doctype) {
		this.doctype = doctype;
	}

	/**
	 * Leaves id at 0 and every other field null, so the wrapper flags such as unlocked, idea and
	 * arched start as null rather than false, and unboxing them before they are set throws
	 * NullPointerException.
	 */
	public Basework(){}

	public Basework(long id){
		this.id = id;
	}

	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public Long getOriginid() {
		return originid;
	}
	public void setOriginid(Long originid) {
		this.originid = originid;
	}
	public Flow getFlow() {
		return flow;
	}
	public void setFlow(Flow flow) {
		this.flow = flow;
	}
	public Step getCurStep() {
		return curStep;
	}
	public void setCurStep(Step curStep) {
		this.curStep = curStep;
	}
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public String getFormtitle() {
		return formtitle;
	}
	public void setFormtitle(String formtitle) {
		this.formtitle = formtitle;
	}
	public String getFilesn() {
		return filesn;
	}
	public void setFilesn(String filesn) {
		this.filesn = filesn;
	}
	public Long getOperatorsid() {
		return operatorsid;
	}
	public void setOperatorsid(Long operatorsid) {
		this.operatorsid = operatorsid;
	}
	public String getNextoperators() {
		return nextoperators;
	}
	public void setNextoperators(String nextoperators) {
		this.nextoperators = nextoperators;
	}
	public User getLastOp() {
		return lastOp;
	}
	public void setLastOp(User lastOp) {
		this.lastOp = lastOp;
	}
	public Step getLastStep() {
		return lastStep;
	}
	public void setLastStep(Step lastStep) {
		this.lastStep = lastStep;
	}
	public Step getBackStep() {
		return backStep;
	}
	public void setBackStep(Step backStep) {
		this.backStep = backStep;
	}
	public String getTmpnotion() {
		return tmpnotion;
	}
	public void setTmpnotion(String tmpnotion) {
		this.tmpnotion = tmpnotion;
	}
	public String getApprovenotion() {
		return approvenotion;
	}
	public void setApprovenotion(String approvenotion) {
		this.approvenotion = approvenotion;
	}
	public String getTransactors() {
		return transactors;
	}
	public void setTransactors(String transactors) {
		this.transactors = transactors;
	}
	public Integer getStepstatus() {
		return stepstatus;
	}
	public void setStepstatus(Integer stepstatus) {
		this.stepstatus = stepstatus;
	}
	public Boolean getUnlocked() {
		return unlocked;
	}
	public void setUnlocked(Boolean unlocked) {
		this.unlocked = unlocked;
	}
	public User getLockedUser() {
		return lockedUser;
	}
	public void setLockedUser(User lockedUser) {
		this.lockedUser = lockedUser;
	}

	public Boolean getIdea() {
		return idea;
	}

	public void setIdea(Boolean idea) {
		this.idea = idea;
	}

	public User getCreator() {
		return creator;
	}

	public void setCreator(User creator) {
		this.creator = creator;
	}
	public Date getCreatetime() {
		return createtime;
	}
	public void setCreatetime(Date createtime) {
		this.createtime = createtime;
	}
	public Date getUpdatetime() {
		return updatetime;
	}
	public void setUpdatetime(Date updatetime) {
		this.updatetime = updatetime;
	}
	public String getWorkform() {
		return workform;
	}

	public void setWorkform(String workform) {
		this.workform = workform;
	}

	public String getPage() {
		return page;
	}

	public void setPage(String page) {
		this.page = page;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getImportance() {
		return importance;
	}

	public void setImportance(String importance) {
		this.importance = importance;
	}

	public String getUrgency() {
		return urgency;
	}

	public void setUrgency(String urgency) {
		this.urgency = urgency;
	}

	public String getNotioncols() {
		return notioncols;
	}

	public void setNotioncols(String notioncols) {
		this.notioncols = notioncols;
	}

	public String getFlowhistory() {
		return flowhistory;
	}

	public void setFlowhistory(String flowhistory) {
		this.flowhistory = flowhistory;
	}

	public String getXmlfile() {
		return xmlfile;
	}

	public void setXmlfile(String xmlfile) {
		this.xmlfile = xmlfile;
	}

	public String getStepath() {
		return stepath;
	}

	public void setStepath(String stepath) {
		this.stepath = stepath;
	}

	public Long getBackeduser() {
		return backeduser;
	}

	public void setBackeduser(Long backeduser) {
		this.backeduser = backeduser;
	}

	public String getPassOperators() {
		return passOperators;
	}

	public void setPassOperators(String passOperators) {
		this.passOperators = passOperators;
	}

	public Boolean getArched() {
		return arched;
	}

	public void setArched(Boolean arched) {
		this.arched = arched;
	}

	public Long getFolderid() {
		return folderid;
	}

	public void setFolderid(Long folderid) {
		this.folderid = folderid;
	}
	public String getFiledesc() {
		return filedesc;
	}

	public void setFiledesc(String filedesc) {
		this.filedesc = filedesc;
	}

	public String getDocsn() {
		return docsn;
	}

	public void setDocsn(String docsn) {
		this.docsn = docsn;
	}

	public String getFileseculevel() {
		return fileseculevel;
	}
	public void setFileseculevel(String fileseculevel) {
		this.fileseculevel = fileseculevel;
	}

	public String getResponser() {
		return responser;
	}

	public void setResponser(String responser) {
		this.responser = responser;
	}
	public Date getFormationtime() {
		return formationtime;
	}
	public void setFormationtime(Date formationtime) {
		this.formationtime = formationtime;
	}

	public Integer getRootin() {
		return rootin;
	}

	public void setRootin(Integer rootin) {
		this.rootin = rootin;
	}

	public Long getWorkformid() {
		return workformid;
	}

	public void setWorkformid(Long workformid) {
		this.workformid = workformid;
	}
	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	/**
	 * The named field, declared on the runtime class (a form template's fields) or inherited from
	 * Basework (all of Work's); a null name throws NullPointerException.
	 */
	private Field declaredField(String fieldName) throws NoSuchFieldException {
		// Walks from the runtime class up the superclass chain, so for a Work instance it tries
		// Work first, then Basework, Entity and any further ancestors, until c becomes null. The
		// first class that declares the name wins, so a subclass field hides a same-named field
		// higher up. getDeclaredField is used because it sees private fields, and Basework's
		// fields are all private.
		for (Class c = this.getClass(); c != null; c = c.getSuperclass()) {
			try {
				return c.getDeclaredField(fieldName);
			} catch (NoSuchFieldException e) {
			}
		}
		// Reached only when no class in the chain declares the name, and every by-name method here
		// turns this into B204.
		throw new NoSuchFieldException(fieldName);
	}

	/**
	 * Returns the declared type of the named field. An unknown name becomes B204, but a null name
	 * throws NullPointerException unconverted, since only NoSuchFieldException is caught here.
	 */
	@SuppressWarnings("unchecked")
	public Class getFieldType(String fieldName){
		Field xField = null;
		try {
			xField = declaredField(fieldName);
		} catch (NoSuchFieldException e) {
			throw new BusinessException("B204");
		}
		Class fieldType = xField.getType();

		return fieldType;
	}

	/**
	 * Reads a BigDecimal-typed field as a Double: a stored 12.50 yields 12.5, and a null field
	 * yields null rather than an error. BusinessException is unchecked, so the one thrown by the
	 * type check inside the try is caught by the catch-all and replaced with a fresh B204. The
	 * caller therefore sees the same code whether the name is unknown, null or mistyped, or the
	 * read itself fails.
	 */
	public Double getNumberField(String fieldName){
		Double value = null;

		try {
			Field xField = declaredField(fieldName);

			Class fieldType = xField.getType();
			// The check runs from the field's type toward BigDecimal, so a field declared
			// BigDecimal passes, and so would one declared Number or Object. If such a wider field
			// holds something else, the cast below throws ClassCastException, which also ends as
			// B204. No field declared in Basework is BigDecimal-typed; folderid, a Long, fails
			// here.
			if (!fieldType.isAssignableFrom(java.math.BigDecimal.class))
				throw new BusinessException("B204");

			// Required because the fields are private; otherwise get throws
			// IllegalAccessException, which the catch reports as B204.
			xField.setAccessible(true);
			BigDecimal fieldValue = (BigDecimal) xField.get(this);
			if (fieldValue != null){
				// doubleValue can round, so a value with more significant digits than a double
				// holds, such as 0.12345678901234567891, comes back rounded.
				value = fieldValue.doubleValue();
			}
		} catch (Exception e) {
			throw new BusinessException("B204");
		}

		return value;
	}

	/**
	 * Same lookup and error handling as getNumberField, returning the stored Date, with null
	 * passed through unchanged.
	 */
	public Date getDateField(String fieldName){
		Date value = null;

		try {
			Field xField = declaredField(fieldName);

			Class fieldType = xField.getType();
			// A field declared as a Date subclass such as java.sql.Timestamp fails this check,
			// because Timestamp is not assignable from Date. createtime, updatetime, formationtime
			// and recetime are declared Date and pass.
			if (!fieldType.isAssignableFrom(java.util.Date.class))
				throw new BusinessException("B204");

			xField.setAccessible(true);
			value = (Date) xField.get(this);
		} catch (Exception e) {
			throw new BusinessException("B204");
		}
		return value;
	}

	/**
	 * String counterpart of getDateField: subject, filesn and the other String fields are read
	 * directly, null stays null, and a non-String field such as limit, an Integer, becomes B204.
	 */
	public String getStringField(String fieldName){
		String value = null;

		try {
			Field xField = declaredField(fieldName);

			Class fieldType = xField.getType();
			if (!fieldType.isAssignableFrom(java.lang.String.class))
				throw new BusinessException("B204");

			xField.setAccessible(true);
			value = (String) xField.get(this);
		} catch (Exception e) {
			throw new BusinessException("B204");
		}
		return value;
	}
	
	/**
	 * Untyped read with no type check, so any field the lookup finds is returned, including id,
	 * flow or a Boolean flag. Primitive fields come back boxed, so id arrives as a Long. Lookup
	 * and access failures still become B204.
	 */
	public Object getField(String fieldName){
		Object value = null;

		try {
			Field xField = declaredField(fieldName);
			xField.setAccessible(true);
			value = xField.get(this);
		} catch (Exception e) {
			throw new BusinessException("B204");
		}
		return value;
	}
	

	@SuppressWarnings("unchecked")
	public void setNumberField(String fieldName,Double value){
		try {
			Field xField = declaredField(fieldName);

			Class fieldType = xField.getType();
			if (!fieldType.isAssignableFrom(java.math.BigDecimal.class))
				throw new BusinessException("B204");

			BigDecimal bd = null;
			if (value != null)
				bd = new BigDecimal(Double.toString(value.doubleValue()));
			xField.setAccessible(true);
			xField.set(this, bd);
		} catch (Exception e) {
			throw new BusinessException("B204");
		}
	}


	@SuppressWarnings("unchecked")
	public void setDateField(String fieldName,Date value){
		try {
			Field xField = declaredField(fieldName);

			Class fieldType = xField.getType();
			if (!fieldType.isAssignableFrom(java.util.Date.class))
				throw new BusinessException("B204");

			xField.setAccessible(true);
			xField.set(this, value);
		} catch (Exception e) {
			throw new BusinessException("B204");
		}
	}

	@SuppressWarnings("unchecked")
	public void setStringField(String fieldName,String value){
		try {
			Field xField = declaredField(fieldName);

			Class fieldType = xField.getType();
			if (!fieldType.isAssignableFrom(java.lang.String.class))
				throw new BusinessException("B204");

			xField.setAccessible(true);
			xField.set(this, value);
		} catch (Exception e) {
			throw new BusinessException("B204");
		}
	}

	public String getParallelIds() {
		return parallelIds;
	}

	public Boolean getParallelMain() {
		return parallelMain;
	}

	public void setParallelIds(String parallelIds) {
		this.parallelIds = parallelIds;
	}

	public void setParallelMain(Boolean parallelMain) {
		this.parallelMain = parallelMain;
	}

	public String getAllTransactors() {
		return allTransactors;
	}

	public void setAllTransactors(String allTransactors) {
		this.allTransactors = allTransactors;
	}

	public Integer getLimit() {
		return limit;
	}

	public void setLimit(Integer limit) {
		this.limit = limit;
	}


	public String getRecesn() {
		return recesn;
	}

	public Date getRecetime() {
		return recetime;
	}

	public void setRecesn(String recesn) {
		this.recesn = recesn;
	}

	public void setRecetime(Date recetime) {
		this.recetime = recetime;
	}
}
