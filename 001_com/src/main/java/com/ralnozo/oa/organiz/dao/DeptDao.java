/*
 * Spring component giving Dept the generic data access of BaseDao.
 */
package com.ralnozo.oa.organiz.dao;

import com.ralnozo.oa.base.baseDao.BaseDao;
import com.ralnozo.oa.organiz.model.Dept;

import org.springframework.stereotype.Component;

@Component
public class DeptDao extends BaseDao<Dept>{
	
}
