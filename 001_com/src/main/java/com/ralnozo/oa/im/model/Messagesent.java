/*
 * Holds one sent message, mirroring Message but without the got flag and with the recipient, not
 * the sender, held as a User object. It is a plain Entity bean stored through MessagesentDao.
 */
package com.ralnozo.oa.im.model;

import com.ralnozo.oa.base.baseDao.Entity;
import com.ralnozo.oa.organiz.model.User;

import java.util.Date;

public class Messagesent extends Entity{
    private String id;

    private String message;

    private Date createtime;

    private Long fromuser;

    private Long touser;

    /**
     * touserObj holds a User beside the raw touser id, and the setters do not keep the two in
     * step.
     */
    private User touserObj;
    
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

	public Date getCreatetime() {
		return createtime;
	}

	public Long getFromuser() {
		return fromuser;
	}

	public Long getTouser() {
		return touser;
	}

	public User getTouserObj() {
		return touserObj;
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

	public void setCreatetime(Date createtime) {
		this.createtime = createtime;
	}

	public void setFromuser(Long fromuser) {
		this.fromuser = fromuser;
	}

	public void setTouser(Long touser) {
		this.touser = touser;
	}

	public void setTouserObj(User touserObj) {
		this.touserObj = touserObj;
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
