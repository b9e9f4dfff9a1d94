/*
 * Lists the document secrecy levels in ascending order, and the constant names are themselves the
 * stored values. getNameList returns them in declaration order, and contains matches a name
 * exactly, case-sensitively, returning false for null.
 */
package com.ralnozo.oa.base.constant;

import java.util.ArrayList;
import java.util.List;

/**
 * name为秘密级等
 * 设置到 数据库的值为当前名称.即：秘密 ...
 *
 */
public enum FileSecuLevel {
	非密,秘密,机密,绝密;
	public  static  List<String> getNameList() {// 得到文件秘密等级
		FileSecuLevel[] fs = FileSecuLevel.values();
		List<String> nameList = new ArrayList<String>();
		for (int i = 0; i < fs.length; i++)
			nameList.add(fs[i].name());
		return nameList;
	}
	public static boolean contains(String name) {// 判断文件等级是否存在
		FileSecuLevel[] fs = FileSecuLevel.values();
		for (int i = 0; i < fs.length; i++) {
			if (fs[i].name().equals(name)) {
				return true;
			}
		}
		return false;
	}
}
