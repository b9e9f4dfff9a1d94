/*
 * Holds one form's values in 85 numbered slots (60 text, 10 decimal, 5 long text and 10 date) on
 * top of the work data inherited from Basework, declaring fields only.
 */
package com.ralnozo.oa.form.template;

import com.ralnozo.oa.work.model.Basework;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 描述:表单模板，60个文本、10个数字、5个长文本、10个日期字段
 */
public class Frm_t60n10l05d10 extends Basework {

	/**
	 * Each of the sixty text slots is null until set, and its name gives only a type and an index,
	 * so which value goes in text42 is fixed outside this class.
	 */
	private String text01;
	private String text02;
	private String text03;
	private String text04;
	private String text05;
	private String text06;
	private String text07;
	private String text08;
	private String text09;
	private String text10;
	private String text11;
	private String text12;
	private String text13;
	private String text14;
	private String text15;
	private String text16;
	private String text17;
	private String text18;
	private String text19;
	private String text20;
	private String text21;
	private String text22;
	private String text23;
	private String text24;
	private String text25;
	private String text26;
	private String text27;
	private String text28;
	private String text29;
	private String text30;
	private String text31;
	private String text32;
	private String text33;
	private String text34;
	private String text35;
	private String text36;
	private String text37;
	private String text38;
	private String text39;
	private String text40;
	private String text41;
	private String text42;
	private String text43;
	private String text44;
	private String text45;
	private String text46;
	private String text47;
	private String text48;
	private String text49;
	private String text50;
	private String text51;
	private String text52;
	private String text53;
	private String text54;
	private String text55;
	private String text56;
	private String text57;
	private String text58;
	private String text59;
	private String text60;
	/**
	 * BigDecimal stores the ten numbers exactly as given, so adding 0.1 and 0.2 yields 0.3 with no
	 * rounding error.
	 */
	private BigDecimal number01;
	private BigDecimal number02;
	private BigDecimal number03;
	private BigDecimal number04;
	private BigDecimal number05;
	private BigDecimal number06;
	private BigDecimal number07;
	private BigDecimal number08;
	private BigDecimal number09;
	private BigDecimal number10;
	/**
	 * The five long text slots are Strings just like the text slots, so the split between them
	 * rests on the name and no length limit is enforced here.
	 */
	private String longtext01;
	private String longtext02;
	private String longtext03;
	private String longtext04;
	private String longtext05;
	/**
	 * Dates are mutable objects kept by reference, so changing an instance held elsewhere changes
	 * what this form returns.
	 */
	private Date date01;
	private Date date02;
	private Date date03;
	private Date date04;
	private Date date05;
	private Date date06;
	private Date date07;
	private Date date08;
	private Date date09;
	private Date date10;
}
