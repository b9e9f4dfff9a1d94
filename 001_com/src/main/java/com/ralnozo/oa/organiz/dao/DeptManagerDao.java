/*
 * Spring component giving DeptManager the generic data access of BaseDao.
 */
package com.ralnozo.oa.organiz.dao;

import com.ralnozo.oa.base.baseDao.BaseDao;
import com.ralnozo.oa.organiz.model.DeptManager;

import org.springframework.stereotype.Component;

@Component
public class DeptManagerDao extends BaseDao<DeptManager>{

}
