package com.ralnozo.oa.organiz.model;

import com.ralnozo.oa.base.baseDao.Entity;

import java.util.HashSet;
import java.util.Set;

/**
 * Department tree node. Each node links to one parentDept and holds sets of child departments and
 * staff links.
 */
public class Dept extends Entity{

	private Long id;
	private Long code;//部门code
	private String name;//部门名称
	/**
	 * Short caps sequence at 32767, and depth uses the same type.
	 */
	private Short sequence;//排序
	/**
	 * Boolean, not boolean, so this and usable may be null. Unboxing them without a check throws
	 * NullPointerException.
	 */
	private Boolean isdept;//是不是部门（是，true：不是，false）
	private String mphone;//电话
	private String mfax;//传真
	private String memail;//邮箱
	private String mdescription;//描述
	private String parenttext;
	private Boolean usable;
	private Short depth;
	
	private Dept parentDept;
	/**
	 * The collections start empty rather than null, so a new Dept can be iterated at once. The
	 * setters can still replace them with null.
	 */
	private Set<Dept> childDepts = new HashSet<Dept>(0);//子部门
	private Set<Deptuser> deptusers = new HashSet<Deptuser>(0);//员工
	
	/**
	 * Leaves every scalar field null, including id, code and the Boolean flags.
	 */
	public Dept() {
		
		
	}

	/**
	 * Builds a Dept carrying only id and code. All other scalar fields stay null.
	 */
	public Dept(Long id, Long code) {
		super();
		this.id = id;
		this.code = code;
	}

	/**
	 * @return the id
	 */
	public Long getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * @return the code
	 */
	public Long getCode() {
		return code;
	}

	/**
	 * @param code the code to set
	 */
	public void setCode(Long code) {
		this.code = code;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the isdept
	 */
	public Boolean getIsdept() {
		return isdept;
	}

	/**
	 * @param isdept the isdept to set
	 */
	public void setIsdept(Boolean isdept) {
		this.isdept = isdept;
	}

	/**
	 * @return the depth
	 */
	public Short getDepth() {
		return depth;
	}

	/**
	 * @param depth the depth to set
	 */
	public void setDepth(Short depth) {
		this.depth = depth;
	}

	/**
	 * @return the sequence
	 */
	public Short getSequence() {
		return sequence;
	}

	/**
	 * @param sequence the sequence to set
	 */
	public void setSequence(Short sequence) {
		this.sequence = sequence;
	}

	/**
	 * @return the usable
	 */
	public Boolean getUsable() {
		return usable;
	}

	/**
	 * @param usable the usable to set
	 */
	public void setUsable(Boolean usable) {
		this.usable = usable;
	}

	/**
	 * @return the mphone
	 */
	public String getMphone() {
		return mphone;
	}

	/**
	 * @param mphone the mphone to set
	 */
	public void setMphone(String mphone) {
		this.mphone = mphone;
	}

	/**
	 * @return the mfax
	 */
	public String getMfax() {
		return mfax;
	}

	/**
	 * @param mfax the mfax to set
	 */
	public void setMfax(String mfax) {
		this.mfax = mfax;
	}

	/**
	 * @return the memail
	 */
	public String getMemail() {
		return memail;
	}

	/**
	 * @param memail the memail to set
	 */
	public void setMemail(String memail) {
		this.memail = memail;
	}

	/**
	 * @return the mdescription
	 */
	public String getMdescription() {
		return mdescription;
	}

	/**
	 * @param mdescription the mdescription to set
	 */
	public void setMdescription(String mdescription) {
		this.mdescription = mdescription;
	}

	/**
	 * @return the parenttext
	 */
	public String getParenttext() {
		return parenttext;
	}

	/**
	 * @param parenttext the parenttext to set
	 */
	public void setParenttext(String parenttext) {
		this.parenttext = parenttext;
	}

	/**
	 * @return the parentDept
	 */
	public Dept getParentDept() {
		return parentDept;
	}

	/**
	 * @param parentDept the parentDept to set
	 */
	public void setParentDept(Dept parentDept) {
		this.parentDept = parentDept;
	}

	/**
	 * @return the childDepts
	 */
	public Set<Dept> getChildDepts() {
		return childDepts;
	}

	/**
	 * @param childDepts the childDepts to set
	 */
	public void setChildDepts(Set<Dept> childDepts) {
		// Stores the given set itself without copying, so later changes to that set show through
		// getChildDepts.
		this.childDepts = childDepts;
	}

	/**
	 * @return the deptusers
	 */
	public Set<Deptuser> getDeptusers() {
		return deptusers;
	}

	/**
	 * @param deptusers the deptusers to set
	 */
	public void setDeptusers(Set<Deptuser> deptusers) {
		// Stores the given set itself without copying, so later changes to that set show through
		// getDeptusers.
		this.deptusers = deptusers;
	}
	
	
	
}
