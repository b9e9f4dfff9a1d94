/*
 * Spring component that gives BaseDao operations typed to GoodsBill; it adds no members.
 */
package com.ralnozo.oa.goods.dao;

import com.ralnozo.oa.base.baseDao.BaseDao;
import com.ralnozo.oa.goods.model.GoodsBill;

import org.springframework.stereotype.Component;

@Component
public class GoodsBillDao extends BaseDao<GoodsBill> {}
