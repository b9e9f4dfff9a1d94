/*
 * Spring component exposing the BaseDao operations for Step and adding none of its own.
 */
package com.ralnozo.oa.flow.dao;

import com.ralnozo.oa.base.baseDao.BaseDao;
import com.ralnozo.oa.flow.model.Step;

import org.springframework.stereotype.Component;

@Component
public class StepDao extends BaseDao<Step>
{

}
