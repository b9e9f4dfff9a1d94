/*
 * Composite key of the tablekey counter table: a company base number plus a counter type such as
 * "docid" or "power", as IdService builds it. Two keys are equal when both parts match, and
 * hashCode mixes the same two parts, so the key works in hash-based collections and in
 * tablekeyDao.get lookups.
 */
package com.ralnozo.oa.base.model;

import java.io.Serializable;

/**
 * 描述:id取号表复合主键类
 *
 */
public class TablekeyId implements Serializable {

    /** 服务商号＋链接号 */
    private long id;
    /** 系统英文名称 */
    private String sysname;


    public TablekeyId() {
        super();
    }


    public TablekeyId(long id, String sysname) {
        super();
        this.id = id;
        this.sysname = sysname;
    }


    public long getId() {
        return this.id;
    }


    public void setId(long id) {
        this.id = id;
    }


    public String getSysname() {
        return this.sysname;
    }


    public void setSysname(String sysname) {
        this.sysname = sysname;
    }


    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (other == null)
            return false;
        if (!(other instanceof TablekeyId))
            return false;

        TablekeyId castOther = (TablekeyId) other;

        // Sysnames match when they are the same reference, both null, or equal by String.equals; a
        // null sysname never equals a non-null one.
        return (this.getId() == castOther.getId()) && ((this.getSysname() == castOther.getSysname())
                || (this.getSysname() != null && castOther.getSysname() != null
                        && this.getSysname().equals(castOther.getSysname())));
    }


    @Override
    public int hashCode() {
        int result = 17;

        // The cast keeps only the low 32 bits of the long id, so ids that differ only in their
        // high bits hash alike; equals still tells them apart.
        result = 37 * result + (int) this.getId();
        result = 37 * result + (getSysname() == null ? 0 : this.getSysname().hashCode());

        return result;
    }

}
