/*
 * Entity for a calendar entry, holding only its id here.
 */
package com.ralnozo.oa.calendar.model;

import com.ralnozo.oa.base.baseDao.Entity;

/**
 * 描述:日程
 */
public class Calendar extends Entity {

	private Long id;

	public Calendar() {
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

}
