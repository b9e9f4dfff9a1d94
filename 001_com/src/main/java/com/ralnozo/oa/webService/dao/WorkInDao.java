/*
 * Declares the BaseDao for WorkIn records; every operation it has comes from BaseDao.
 */
package com.ralnozo.oa.webService.dao;

import com.ralnozo.oa.base.baseDao.BaseDao;
import com.ralnozo.oa.webService.model.WorkIn;

import org.springframework.stereotype.Component;

@Component
public class WorkInDao extends BaseDao<WorkIn> {
}
