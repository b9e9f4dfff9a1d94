/*
 * Spring component giving MeetingSet entities the data access methods inherited from BaseDao.
 */
package com.ralnozo.oa.meeting.dao;

import com.ralnozo.oa.base.baseDao.BaseDao;
import com.ralnozo.oa.meeting.model.MeetingSet;

import org.springframework.stereotype.Component;

@Component
public class MeetingSetDao extends BaseDao<MeetingSet>{

}
