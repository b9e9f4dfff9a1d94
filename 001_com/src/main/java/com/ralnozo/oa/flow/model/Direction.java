/*
 * Entity for one transition between two steps of a flow, holding Step objects for its source and
 * target. It can carry up to two conditions, each a field, comparison and value triple, with isand
 * choosing how they combine. mode and pathjson hold the parallel mode and the drawn route. All
 * values are stored as strings, and nothing here evaluates them.
 */
package com.ralnozo.oa.flow.model;

import com.ralnozo.oa.base.baseDao.Entity;

/**
 * 描述:流程环节之间的流向
 */
public class Direction extends Entity {

	private Integer id;
	/**
	 * Both ends are object references, unlike the plain Integer id of the direction itself.
	 */
	private Step srcStep;	//源环节
	private Step tgtStep;	//目标环节
	private String name;
	private String pathjson;	//流程图中的路径
	private String mode;	//并行方式
	/**
	 * domain1, compare1 and value1 form one triple and domain2, compare2 and value2 a second; keep
	 * each triple consistent when editing one member.
	 */
	private String domain1;	//条件1字段
	private String compare1;	//条件1比较
	private String value1;	//条件1值
	private String domain2;	//条件2字段
	private String compare2;	//条件2比较
	private String value2;	//条件2值
	private String isand;	//同时/或者

	public Direction() {
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Step getSrcStep() {
		return srcStep;
	}

	public void setSrcStep(Step srcStep) {
		this.srcStep = srcStep;
	}

	public Step getTgtStep() {
		return tgtStep;
	}

	public void setTgtStep(Step tgtStep) {
		this.tgtStep = tgtStep;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPathjson() {
		return pathjson;
	}

	public void setPathjson(String pathjson) {
		this.pathjson = pathjson;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public String getDomain1() {
		return domain1;
	}

	public void setDomain1(String domain1) {
		this.domain1 = domain1;
	}

	public String getCompare1() {
		return compare1;
	}

	public void setCompare1(String compare1) {
		this.compare1 = compare1;
	}

	public String getValue1() {
		return value1;
	}

	public void setValue1(String value1) {
		this.value1 = value1;
	}

	public String getDomain2() {
		return domain2;
	}

	public void setDomain2(String domain2) {
		this.domain2 = domain2;
	}

	public String getCompare2() {
		return compare2;
	}

	public void setCompare2(String compare2) {
		this.compare2 = compare2;
	}

	public String getValue2() {
		return value2;
	}

	public void setValue2(String value2) {
		this.value2 = value2;
	}

	public String getIsand() {
		return isand;
	}

	public void setIsand(String isand) {
		this.isand = isand;
	}

}
