/*
 * Spring component that gives Folder entities BaseDao's data access and adds no members.
 */
package com.ralnozo.oa.filecab.dao;

import com.ralnozo.oa.base.baseDao.BaseDao;
import com.ralnozo.oa.filecab.model.Folder;

import org.springframework.stereotype.Component;

@Component
public class FolderDao extends BaseDao<Folder>{

}
