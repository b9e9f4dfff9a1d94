/*
 * Spring component that gives BaseDao operations typed to Goods; it adds no members.
 */
package com.ralnozo.oa.goods.dao;

import com.ralnozo.oa.base.baseDao.BaseDao;
import com.ralnozo.oa.goods.model.Goods;

import org.springframework.stereotype.Component;

@Component
public class GoodsDao extends BaseDao<Goods> {}
