/*
 * Spring component giving Deptuser the generic data access of BaseDao.
 */
package com.ralnozo.oa.organiz.dao;

import com.ralnozo.oa.base.baseDao.BaseDao;
import com.ralnozo.oa.organiz.model.Deptuser;

import org.springframework.stereotype.Component;

@Component
public class DeptuserDao extends BaseDao<Deptuser>{
	
}
