/*
 * Holds one document-permission row that links a role to a document under an operation number,
 * with editable as a 0/1 flag. The operation numbers are the negative values issued by
 * IdService.getPowerOperateid, and IdService.powerRecount scans this entity's operateid for the
 * lowest one.
 */
package com.ralnozo.oa.base.model;

import com.ralnozo.oa.base.baseDao.Entity;

/**
 * 描述:文档权限类
 *
 */
public class Power extends Entity {

    /** 序号 */
    private Integer id;
    /** 授权操作号 */
    private Long operateid;
    /** 角色编号 */
    private Long roleid;
    /** 文档编号 */
    private Long docid;
    /** 可修改,默认为0不可修改，为1可修改 */
    private Integer editable;


    public Integer getId() {
        return id;
    }


    public void setId(Integer id) {
        this.id = id;
    }


    public Long getOperateid() {
        return operateid;
    }


    public void setOperateid(Long operateid) {
        this.operateid = operateid;
    }


    public Long getRoleid() {
        return roleid;
    }


    public void setRoleid(Long roleid) {
        this.roleid = roleid;
    }


    public Long getDocid() {
        return docid;
    }


    public void setDocid(Long docid) {
        this.docid = docid;
    }


    public Integer getEditable() {
        return editable;
    }


    public void setEditable(Integer editable) {
        this.editable = editable;
    }
}
