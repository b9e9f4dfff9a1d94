/*
 * Spring component exposing the BaseDao operations for Flow and adding none of its own.
 */
package com.ralnozo.oa.flow.dao;

import com.ralnozo.oa.base.baseDao.BaseDao;
import com.ralnozo.oa.flow.model.Flow;

import org.springframework.stereotype.Component;

@Component
public class FlowDao extends BaseDao<Flow>
{

}
