package com.ralnozo.oa.form.dao;

import com.ralnozo.oa.base.baseDao.BaseDao;
import com.ralnozo.oa.form.model.Customform;

import org.springframework.stereotype.Component;

/**  
 * 自定义表单数据访问对象
 */
@Component
public class CustomformDao extends BaseDao<Customform> {

}
