/*
 * Spring component giving Work entities the data access BaseDao supplies.
 */
package com.ralnozo.oa.work.dao;

import com.ralnozo.oa.base.baseDao.BaseDao;
import com.ralnozo.oa.work.model.Work;

import org.springframework.stereotype.Component;

@Component
public class WorkDao extends BaseDao<Work> {

}
