/*
 * Holds one received instant message: its text, a read flag, creation time, sender and recipient
 * ids, the sender as a User object, and type, size, color and font name values. It is a plain
 * Entity bean stored through MessageDao.
 */
package com.ralnozo.oa.im.model;

import com.ralnozo.oa.base.baseDao.Entity;
import com.ralnozo.oa.organiz.model.User;

import java.util.Date;

public class Message extends Entity{
    /**
     * id is a String, while fromuser and touser are Long user ids.
     */
    private String id;

    private String message;

    /**
     * got is a boxed Boolean, so it can be null as well as true or false.
     */
    private Boolean got;

    private Date createtime;

    private Long fromuser;

    private Long touser;
    
    /**
     * fromuserObj holds a User beside the raw fromuser id, and nothing here keeps the two in step.
     */
    private User fromuserObj;
    
    private Integer type;
    
    private Integer size;
    
    private Integer color;
    
    private String fontName;

    public String getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public Boolean getGot() {
        return got;
    }

    public Date getCreatetime() {
        return createtime;
    }

    public Long getFromuser() {
        return fromuser;
    }

    public Long getTouser() {
        return touser;
    }

	public User getFromuserObj() {
		return fromuserObj;
	}

	public Integer getType() {
		return type;
	}

	public Integer getSize() {
		return size;
	}

	public Integer getColor() {
		return color;
	}

	public String getFontName() {
		return fontName;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setGot(Boolean got) {
		this.got = got;
	}

	public void setCreatetime(Date createtime) {
		this.createtime = createtime;
	}

	public void setFromuser(Long fromuser) {
		this.fromuser = fromuser;
	}

	public void setTouser(Long touser) {
		this.touser = touser;
	}

	public void setFromuserObj(User fromuserObj) {
		this.fromuserObj = fromuserObj;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public void setSize(Integer size) {
		this.size = size;
	}

	public void setColor(Integer color) {
		this.color = color;
	}

	public void setFontName(String fontName) {
		this.fontName = fontName;
	}
    
}
