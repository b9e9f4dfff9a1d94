/*
 * Spring component that gives BaseDao operations typed to Messagesent; it adds no members.
 */
package com.ralnozo.oa.im.dao;

import com.ralnozo.oa.base.baseDao.BaseDao;
import com.ralnozo.oa.im.model.Messagesent;

import org.springframework.stereotype.Component;

@Component
public class MessagesentDao extends BaseDao<Messagesent>{

}
