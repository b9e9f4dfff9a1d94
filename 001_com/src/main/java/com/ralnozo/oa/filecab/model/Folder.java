/*
 * Entity for a file cabinet or one of its folders, linked upward by parentid and to its cabinet by
 * filecabid, with folderstr holding the path above it. Access is held in four id strings plus
 * operateid, and creator is a full User reference rather than an id. The class is plain state with
 * accessors: nothing here increments version or keeps the flags in step with the folder's
 * contents.
 */
package com.ralnozo.oa.filecab.model;

import com.ralnozo.oa.base.baseDao.Entity;
import com.ralnozo.oa.organiz.model.User;

import java.util.Date;

/**
 * 描述:文件柜（parentid为空）及其文件夹
 */
public class Folder extends Entity {

	private Long id;
	/**
	 * Boxed, so a new folder has a null version and it must be set before anything increments it.
	 */
	private Integer version;	//版本，手工递增
	private Long parentid;	//上级id
	private String title;
	private String filecabsn;	//文件柜编号
	private String type;	//只读库/可编辑库
	private Date createtime;
	private String remark;
	private Long operateid;	//权限操作号
	/**
	 * The four access lists are plain strings and are never parsed or checked here.
	 */
	private String adminids;
	private String editorids;
	private String authorids;
	private String readerids;
	private Long filecabid;	//所属文件柜id
	private User creator;
	private String folderstr;	//上级文件夹路径
	/**
	 * Primitive booleans, so a new Folder starts with both flags false.
	 */
	private boolean islast;	//末级文件夹
	private boolean isempt;	//文件夹中没有文件，HQL中的属性名为isempt

	public Folder() {
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	public Long getParentid() {
		return parentid;
	}

	public void setParentid(Long parentid) {
		this.parentid = parentid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getFilecabsn() {
		return filecabsn;
	}

	public void setFilecabsn(String filecabsn) {
		this.filecabsn = filecabsn;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Date getCreatetime() {
		return createtime;
	}

	public void setCreatetime(Date createtime) {
		this.createtime = createtime;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public Long getOperateid() {
		return operateid;
	}

	public void setOperateid(Long operateid) {
		this.operateid = operateid;
	}

	public String getAdminids() {
		return adminids;
	}

	public void setAdminids(String adminids) {
		this.adminids = adminids;
	}

	public String getEditorids() {
		return editorids;
	}

	public void setEditorids(String editorids) {
		this.editorids = editorids;
	}

	public String getAuthorids() {
		return authorids;
	}

	public void setAuthorids(String authorids) {
		this.authorids = authorids;
	}

	public String getReaderids() {
		return readerids;
	}

	public void setReaderids(String readerids) {
		this.readerids = readerids;
	}

	public Long getFilecabid() {
		return filecabid;
	}

	public void setFilecabid(Long filecabid) {
		this.filecabid = filecabid;
	}

	public User getCreator() {
		return creator;
	}

	public void setCreator(User creator) {
		this.creator = creator;
	}

	public String getFolderstr() {
		return folderstr;
	}

	public void setFolderstr(String folderstr) {
		this.folderstr = folderstr;
	}

	public boolean isIslast() {
		return islast;
	}

	public void setIslast(boolean islast) {
		this.islast = islast;
	}

	/**
	 * The getter and setter name the bean property isempty while the field is isempt, so code
	 * going through accessors and code going through the field see different names; change both
	 * sides together.
	 */
	public boolean isIsempty() {
		return isempt;
	}

	public void setIsempty(boolean isempty) {
		this.isempt = isempty;
	}

}
