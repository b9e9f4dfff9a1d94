package com.ralnozo.oa.form.dao;

import com.ralnozo.oa.base.baseDao.BaseDao;
import com.ralnozo.oa.form.model.Reference;

import org.springframework.stereotype.Component;

/**  
 * 表单引用数据访问对象
 */
@Component
public class ReferenceDao extends BaseDao<Reference> {

}
