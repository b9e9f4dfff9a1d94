/*
 * Spring component giving MeetingRoom entities the data access methods inherited from BaseDao.
 */
package com.ralnozo.oa.meeting.dao;

import com.ralnozo.oa.base.baseDao.BaseDao;
import com.ralnozo.oa.meeting.model.MeetingRoom;

import org.springframework.stereotype.Component;

@Component
public class MeetingRoomDao extends BaseDao<MeetingRoom>{

}
