package com.ralnozo.oa.registration.dao;

import com.ralnozo.oa.base.baseDao.BaseDao;
import com.ralnozo.oa.registration.model.Registration;

import org.springframework.stereotype.Component;

/**
 * 登记簿
 */
@Component
public class RegistrationDao extends BaseDao<Registration> {

}
