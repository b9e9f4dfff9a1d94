/*
 * Carries one form's values in 68 numbered slots (27 text, 15 decimal, 6 long text and 20 date)
 * beside the work data inherited from Basework; unlike the smaller templates it has twice as many
 * date slots as the 10 they use.
 */
package com.ralnozo.oa.form.template;

import com.ralnozo.oa.work.model.Basework;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 描述:表单模板，27个文本、15个数字、6个长文本、20个日期字段
 */
public class Frm_t27n15l06d20 extends Basework {

	/**
	 * Each slot is null until assigned, and the numbered names tell only the type and the
	 * position, never the meaning of a value.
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
	/**
	 * BigDecimal keeps entered decimals exact, so 0.1 plus 0.2 stays 0.3 instead of picking up
	 * float rounding.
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
	private BigDecimal number11;
	private BigDecimal number12;
	private BigDecimal number13;
	private BigDecimal number14;
	private BigDecimal number15;
	/**
	 * Long text slots share the String type with the text slots, so any limit that sets them apart
	 * is not applied here.
	 */
	private String longtext01;
	private String longtext02;
	private String longtext03;
	private String longtext04;
	private String longtext05;
	private String longtext06;
	/**
	 * The twenty Date slots are mutable objects held by reference, so changing a shared instance
	 * elsewhere changes the value seen here.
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
	private Date date11;
	private Date date12;
	private Date date13;
	private Date date14;
	private Date date15;
	private Date date16;
	private Date date17;
	private Date date18;
	private Date date19;
	private Date date20;
}
