/*
 * Spring component that gives BaseDao operations typed to GoodsHouse; it adds no members.
 */
package com.ralnozo.oa.goods.dao;

import com.ralnozo.oa.base.baseDao.BaseDao;
import com.ralnozo.oa.goods.model.GoodsHouse;

import org.springframework.stereotype.Component;

@Component
public class GoodsHouseDao  extends BaseDao<GoodsHouse> {}
