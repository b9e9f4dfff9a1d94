/*
 * Spring component giving Meeting entities the data access methods inherited from BaseDao.
 */
package com.ralnozo.oa.meeting.dao;

import com.ralnozo.oa.base.baseDao.BaseDao;
import com.ralnozo.oa.meeting.model.Meeting;

import org.springframework.stereotype.Component;

@Component
public class MeetingDao extends BaseDao<Meeting>{

}
