/*
 * Spring component for Itembook data access, relying entirely on BaseDao's inherited operations.
 */
package com.ralnozo.oa.dictionary.dao;

import com.ralnozo.oa.base.baseDao.BaseDao;
import com.ralnozo.oa.dictionary.model.Itembook;

import org.springframework.stereotype.Component;

@Component
public class ItembookDao extends BaseDao<Itembook>{
	
}
