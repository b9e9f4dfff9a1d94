/*
 * Spring component for Watersn data access, adding nothing to what BaseDao provides.
 */
package com.ralnozo.oa.dictionary.dao;

import com.ralnozo.oa.base.baseDao.BaseDao;
import com.ralnozo.oa.dictionary.model.Watersn;

import org.springframework.stereotype.Component;

@Component
public class WatersnDao extends BaseDao<Watersn> {

}
