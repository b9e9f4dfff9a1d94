package com.ralnozo.oa.base.baseDao;

import java.io.Serializable;

/**
 * 标记类，实体对象须继承该类
 */
public abstract class Entity implements Serializable {

}
