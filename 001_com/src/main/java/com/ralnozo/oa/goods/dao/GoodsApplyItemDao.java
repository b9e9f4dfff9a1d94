/*
 * Spring component that gives BaseDao operations typed to GoodsApplyItem; it adds no members.
 */
package com.ralnozo.oa.goods.dao;

import com.ralnozo.oa.base.baseDao.BaseDao;
import com.ralnozo.oa.goods.model.GoodsApplyItem;

import org.springframework.stereotype.Component;

@Component
public class GoodsApplyItemDao extends BaseDao<GoodsApplyItem> {}
