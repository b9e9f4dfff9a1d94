/*
 * Spring component giving Basework entities the data access that BaseDao supplies.
 */
package com.ralnozo.oa.work.dao;

import com.ralnozo.oa.base.baseDao.BaseDao;
import com.ralnozo.oa.work.model.Basework;

import org.springframework.stereotype.Component;

@Component
public class BaseworkDao extends BaseDao<Basework> {

}
