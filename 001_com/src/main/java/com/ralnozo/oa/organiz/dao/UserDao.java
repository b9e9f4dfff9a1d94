/*
 * Spring component giving User the generic BaseDao data access.
 */
package com.ralnozo.oa.organiz.dao;

import com.ralnozo.oa.base.baseDao.BaseDao;
import com.ralnozo.oa.organiz.model.User;

import org.springframework.stereotype.Component;

@Component
public class UserDao extends BaseDao<User>{

}
