/*
 * Stores one form's values in 38 numbered slots (5 text, 20 decimal, 3 long text and 10 date) next
 * to the work data inherited from Basework, adding fields only.
 */
package com.ralnozo.oa.form.template;

import com.ralnozo.oa.work.model.Basework;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 描述:表单模板，5个文本、20个数字、3个长文本、10个日期字段
 */
public class Frm_t05n20l03d10 extends Basework {

	/**
	 * The names carry only a type and an index, so the meaning of text01 or number07 is fixed
	 * outside this class.
	 */
	private String text01;
	private String text02;
	private String text03;
	private String text04;
	private String text05;
	/**
	 * BigDecimal holds each number exactly as given, with no binary rounding.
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
	private BigDecimal number16;
	private BigDecimal number17;
	private BigDecimal number18;
	private BigDecimal number19;
	private BigDecimal number20;
	/**
	 * Long text slots share the String type with text slots, so any length limit between them is
	 * not enforced here.
	 */
	private String longtext01;
	private String longtext02;
	private String longtext03;
	/**
	 * Date objects are mutable and stored by reference.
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
