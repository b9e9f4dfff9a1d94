/*
 * Spring component that gives Contact records the data access inherited from BaseDao.
 */
package com.ralnozo.oa.mail.dao;

import com.ralnozo.oa.base.baseDao.BaseDao;
import com.ralnozo.oa.mail.model.Contact;

import org.springframework.stereotype.Component;

@Component
public class ContactDao extends BaseDao<Contact> {

}
