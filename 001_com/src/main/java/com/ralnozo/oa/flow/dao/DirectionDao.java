/*
 * Spring component giving Direction persistence, with every operation inherited unchanged from
 * BaseDao.
 */
package com.ralnozo.oa.flow.dao;

import com.ralnozo.oa.base.baseDao.BaseDao;
import com.ralnozo.oa.flow.model.Direction;

import org.springframework.stereotype.Component;

@Component
public class DirectionDao extends BaseDao<Direction>
{

}
