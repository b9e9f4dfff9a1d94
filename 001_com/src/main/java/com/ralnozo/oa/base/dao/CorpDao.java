/*
 * Spring component for Corp data access, with all operations inherited from BaseDao.
 */
package com.ralnozo.oa.base.dao;

import com.ralnozo.oa.base.baseDao.BaseDao;
import com.ralnozo.oa.base.model.Corp;

import org.springframework.stereotype.Component;

@Component
public class CorpDao extends BaseDao<Corp>  {
}
