/*
 * Spring component giving Minutia entities the data access that BaseDao supplies.
 */
package com.ralnozo.oa.work.dao;

import com.ralnozo.oa.base.baseDao.BaseDao;
import com.ralnozo.oa.work.model.Minutia;

import org.springframework.stereotype.Component;

@Component
public class MinutiaDao extends BaseDao<Minutia> {

}
