/*
 * Spring component that gives BaseDao operations typed to GoodsEntry; it adds no members.
 */
package com.ralnozo.oa.goods.dao;

import com.ralnozo.oa.base.baseDao.BaseDao;
import com.ralnozo.oa.goods.model.GoodsEntry;

import org.springframework.stereotype.Component;

@Component
public class GoodsEntryDao extends BaseDao<GoodsEntry>{}
