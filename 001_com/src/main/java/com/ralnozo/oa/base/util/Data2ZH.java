/*
 * Converts an amount string to Chinese capital currency words, building yuan, jiao and fen parts
 * in order.
 */
package com.ralnozo.oa.base.util;

/**
 * 金额转换为人民币大写，如"1005.07"转为"壹仟零伍元零柒分"，"100"转为"壹佰元整"
 */
public class Data2ZH {

	private static final String DIGITS = "零壹贰叁肆伍陆柒捌玖";
	private static final String[] UNITS = { "", "拾", "佰", "仟" };
	private static final String[] SECTIONS = { "", "万", "亿", "万亿" };

	public static String rmbChange(String amount) {
		String[] parts = amount.split("\\.");
		long yuan = Long.parseLong(parts[0]);
		// Extra decimals are cut and missing ones padded; e.g. "1.5" gives fraction "50", so the
		// result is "壹元伍角整".
		String fraction = parts.length > 1 ? (parts[1] + "00").substring(0, 2) : "00";
		int jiao = fraction.charAt(0) - '0';
		int fen = fraction.charAt(1) - '0';

		StringBuilder sb = new StringBuilder();
		if (yuan > 0) {
			sb.append(integerWords(yuan)).append("元");
		} else if (jiao == 0 && fen == 0) {
			sb.append("零元");
		}
		if (jiao > 0) {
			sb.append(DIGITS.charAt(jiao)).append("角");
		} else if (yuan > 0 && fen > 0) {
			sb.append("零");
		}
		if (fen > 0) {
			sb.append(DIGITS.charAt(fen)).append("分");
		} else {
			sb.append("整");
		}
		return sb.toString();
	}

	/** 按四位一节转换整数部分，节内及节间的连续零合为一个零 */
	private static String integerWords(long n) {
		StringBuilder sb = new StringBuilder();
		boolean zero = false;
		for (int section = 3; section >= 0; section--) {
			// Sections run from 万亿 down to units. Trace for 10005: sections 3 and 2 are 0; section
			// 1 gives "壹万"; section 0 (5, under 1000) sets zero, so "零伍" follows, giving "壹万零伍".
			int value = (int) (n / (long) Math.pow(10000, section) % 10000);
			if (value == 0) {
				zero = sb.length() > 0;
				continue;
			}
			if (sb.length() > 0 && value < 1000) {
				zero = true;
			}
			for (int i = 3; i >= 0; i--) {
				int d = (int) (value / (long) Math.pow(10, i) % 10);
				if (d == 0) {
					zero = sb.length() > 0;
				} else {
					if (zero) {
						sb.append("零");
						zero = false;
					}
					sb.append(DIGITS.charAt(d)).append(UNITS[i]);
				}
			}
			sb.append(SECTIONS[section]);
		}
		return sb.toString();
	}
}
