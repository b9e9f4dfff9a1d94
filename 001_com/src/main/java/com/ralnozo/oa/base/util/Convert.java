/*
 * Static converters that turn any object into a Date, Integer or Double. Each renders the object
 * with String.valueOf and returns null, instead of throwing, when the object is null or the text
 * cannot be parsed.
 */
package com.ralnozo.oa.base.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Convert {

	/**
	 * 转换精确到时间的格式yyyy-MM-dd'T'HH:mm:ss
	 * 
	 * @param o
	 *            待转换的对象
	 * @return 转换出的结果Date，如果失败，返回null
	 */
	public static Date toDate(Object o) {
		Date date = null;
		if (o != null) {
			String s = String.valueOf(o);
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			// With a ParsePosition, parse returns null on a mismatch instead of throwing, and text
			// after a full match is ignored rather than rejected.
			ParsePosition pos = new ParsePosition(0);
			try {
				date = df.parse(s, pos);
			} catch (Exception e) {
			}
		}
		return date;
	}

	/**
	 * 将对象o转换成一个int值
	 * 
	 * @param o
	 *            对象
	 * @return 转换分析出的int值，如果失败，返回null
	 */
	public static Integer toInt(Object o) {
		Integer i = null;
		if (o != null) {
			try {
				String s = String.valueOf(o);
				// Only whole decimal integers in int range parse, so "12.0" or "3000000000" give
				// null.
				i = Integer.valueOf(s);
			} catch (NumberFormatException e) {
			}
		}
		return i;
	}

	/**
	 * 将对象o转换成一个Double值
	 * 
	 * @param o
	 *            对象
	 * @return 转换分析出的Double值，如果失败，返回null
	 */
	public static Double toDouble(Object o) {
		Double d = null;
		if (o != null) {
			try {
				String s = String.valueOf(o);
				// Double.valueOf also accepts forms such as "1e3", "NaN" or a trailing "d"; other
				// text gives null.
				d = Double.valueOf(s);
			} catch (NumberFormatException e) {
			}
		}
		return d;
	}

}
