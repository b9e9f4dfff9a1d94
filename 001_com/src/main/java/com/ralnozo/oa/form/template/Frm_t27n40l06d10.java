/*
 * Holds one form's values in 83 numbered slots (27 text, 40 decimal, 6 long text and 10 date) on
 * top of the work data inherited from Basework, giving the most decimal slots of these templates
 * and no methods.
 */
package com.ralnozo.oa.form.template;

import com.ralnozo.oa.work.model.Basework;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 描述:表单模板，27个文本、40个数字、6个长文本、10个日期字段
 */
public class Frm_t27n40l06d10 extends Basework {

	/**
	 * Every slot begins null, and its numbered name records only the type and an index, so which
	 * business value text05 or number31 carries is decided outside this class.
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
	 * Forty BigDecimal slots hold numbers exactly as entered; adding 0.1 and 0.2 gives 0.3 with no
	 * binary rounding, which matters when many of these values are summed.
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
	private BigDecimal number21;
	private BigDecimal number22;
	private BigDecimal number23;
	private BigDecimal number24;
	private BigDecimal number25;
	private BigDecimal number26;
	private BigDecimal number27;
	private BigDecimal number28;
	private BigDecimal number29;
	private BigDecimal number30;
	private BigDecimal number31;
	private BigDecimal number32;
	private BigDecimal number33;
	private BigDecimal number34;
	private BigDecimal number35;
	private BigDecimal number36;
	private BigDecimal number37;
	private BigDecimal number38;
	private BigDecimal number39;
	private BigDecimal number40;
	/**
	 * Long text slots are Strings like the text slots, so the distinction between the two lies in
	 * the name alone and no length is checked.
	 */
	private String longtext01;
	private String longtext02;
	private String longtext03;
	private String longtext04;
	private String longtext05;
	private String longtext06;
	/**
	 * Date objects are mutable and stored by reference, so a caller that keeps and changes an
	 * instance changes the stored value too.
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
