/*
 * Spring component for Calendar data access, with every operation inherited from BaseDao.
 */
package com.ralnozo.oa.calendar.dao;

import com.ralnozo.oa.base.baseDao.BaseDao;
import com.ralnozo.oa.calendar.model.Calendar;

import org.springframework.stereotype.Component;

@Component
public class CalendarDao extends BaseDao<Calendar> {
	
}
