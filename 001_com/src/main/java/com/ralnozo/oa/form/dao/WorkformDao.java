package com.ralnozo.oa.form.dao;

import com.ralnozo.oa.base.baseDao.BaseDao;
import com.ralnozo.oa.form.model.Workform;

import org.springframework.stereotype.Component;

/**  
 * 自定义固化单据数据访问对象
 */
@Component
public class WorkformDao extends BaseDao<Workform> {

}
