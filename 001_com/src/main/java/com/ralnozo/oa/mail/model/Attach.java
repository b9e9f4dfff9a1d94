/*
 * Holds one attachment record as plain state with no logic: a numeric id, the owning mail id as a
 * String, a file name, a random name, a size and a type, each read and written through its own
 * getter and setter.
 */
package com.ralnozo.oa.mail.model;

import com.ralnozo.oa.base.baseDao.Entity;

/**
 * 附件
 */
public class Attach extends Entity {
	/**
	 * Primitive long, so an instance built with the no-argument constructor has id 0 rather than
	 * null.
	 */
	private long id;        //附件id
    private String mailid;      //邮件id
    private String filename;          //附件名称
    private String randomname;       //附件随机名称
    /**
     * Wrapper types, so msize and type read back as null until set, and unboxing either to int
     * while null throws NullPointerException.
     */
    private Integer msize;
    private Integer type;
    
    
    public Attach() {
    	super();
    }
    public Attach(long id) {
    	this.id=id;
    }

    /**
     * Fills every field except type, which stays null.
     */
    public Attach(long id, String mailid, String filename, String randomname, Integer msize) {
        this.id = id;
        this.mailid = mailid;
        this.filename = filename;
        this.randomname = randomname;
        this.msize = msize;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getMailid() {
        return mailid;
    }

    public void setMailid(String mailid) {
        this.mailid = mailid;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getRandomname() {
        return randomname;
    }

    public void setRandomname(String randomname) {
        this.randomname = randomname;
    }

    public Integer getMsize() {
        return msize;
    }

    public void setMsize(Integer msize) {
        this.msize = msize;
    }

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}
      
}
