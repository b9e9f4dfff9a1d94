/*
 * Spring component that gives BaseDao operations typed to GoodsSort; it adds no members.
 */
package com.ralnozo.oa.goods.dao;

import com.ralnozo.oa.base.baseDao.BaseDao;
import com.ralnozo.oa.goods.model.GoodsSort;

import org.springframework.stereotype.Component;

@Component
public class GoodsSortDao extends BaseDao<GoodsSort> {}
