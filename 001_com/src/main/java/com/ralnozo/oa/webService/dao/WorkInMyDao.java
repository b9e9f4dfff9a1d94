/*
 * Declares the BaseDao for WorkInMy records; every operation it has comes from BaseDao.
 */
package com.ralnozo.oa.webService.dao;

import com.ralnozo.oa.base.baseDao.BaseDao;
import com.ralnozo.oa.webService.model.WorkInMy;

import org.springframework.stereotype.Component;

@Component
public class WorkInMyDao extends BaseDao<WorkInMy> {
}
