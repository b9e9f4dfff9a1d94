/*
 * Spring component giving Bulletset entities the data access operations inherited from BaseDao.
 */
package com.ralnozo.oa.bulletin.dao;

import com.ralnozo.oa.base.baseDao.BaseDao;
import com.ralnozo.oa.bulletin.model.Bulletset;

import org.springframework.stereotype.Component;

@Component
public class BulletsetDao extends BaseDao<Bulletset> {

}
