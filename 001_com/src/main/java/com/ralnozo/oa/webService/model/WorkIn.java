/*
 * Records one piece of work delivered to a recipient: the workflow instance it belongs to, who
 * received it, the kind of flow, whether it has ended, and when it was created and ended. It is a
 * plain bean with one getter and one setter per field and no logic, so isEnd and endTime are set
 * independently of each other.
 */
package com.ralnozo.oa.webService.model;

import com.ralnozo.oa.base.baseDao.Entity;

import java.util.Date;

public class WorkIn extends Entity {

    /**
     * A text key, unlike workid, which is the numeric id of the workflow.
     */
    private String id;            //UUID
    private Long workid;          //工作流程id
    private String accountId;          //userAuthId，接收人ID
    private String userName;      //接收人名称
    private String flowName;      //接收到的流程文种
    /**
     * Boxed Boolean, so it can be null as well as true or false; getIsEnd and setIsEnd expose it
     * as the property isEnd.
     */
    private Boolean isEnd;        //是否结束
    private Date endTime;         //结束时间
    private Date createTime;      //创建时间

    public String getId() {
        return id;
    }

    public Long getWorkid() {
        return workid;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getUserName() {
        return userName;
    }

    public String getFlowName() {
        return flowName;
    }

    public Boolean getIsEnd() {
        return isEnd;
    }

    public Date getEndTime() {
        return endTime;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setWorkid(Long workid) {
        this.workid = workid;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setFlowName(String flowName) {
        this.flowName = flowName;
    }

    public void setIsEnd(Boolean isEnd) {
        this.isEnd = isEnd;
    }

    /**
     * Stores the caller's Date object itself, not a copy.
     */
    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

}
