/*
 * Builds a sample form description as nested maps and lists. A list under the items key holds one
 * map per component, each tagged by an xtype key, and a map under the layout key asks for a
 * two-column table. The eleven components are a header, text, date, time, number, textarea and
 * HTML editor fields, checkbox and radio groups with three children each, a combo with a three-row
 * store, and a trigger field. The class keeps no state, so nothing is shared between calls.
 */
package com.ralnozo.oa.work.controller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormTemplate {

	/**
	 * Returns a newly built map on every call, so a caller can edit it freely. It holds exactly
	 * two keys, items and layout.
	 */
	public Map<String, Object> getCForm(){
		
		Map<String, Object> cform=new HashMap<String, Object>();
		
		List<Map<String, Object>> items = new ArrayList<Map<String,Object>>();

		// One variable is reused for every component, but each block assigns a new HashMap before
		// filling it, so items already added to the list are not overwritten.
		Map<String, Object> it= null;
		
		/**
		* headerp属性说明：
		* 		xtype： 组件类型固定为tai_header
		* 		title： 窗体标题－表头的显示内容
		* 		titleAlign：显示位置
		* 		style： 样式－表头显示内容的样式
		* 		width： 宽度
		* 		height： 高度
		* 		colspan: 占据列数
		* */
		it = new HashMap<String, Object>();
		// Width 600 with colspan 2 lets the header span both table columns, matching two 300-wide
		// fields side by side.
		it.put("xtype", "tai_header");
		it.put("title", "表单标题");
		it.put("titleAlign", "center");
		it.put("style", "font-family:宋体; font-size:28px; font-weight:bolder; color:red;");
		it.put("width",600);
		it.put("height",100);
		it.put("colspan",2);
		items.add(it);
		
		
		/**
					* textfield属性说明：
					* 		xtype：组件类型固定为tai_textfield
					* 		fieldLabel：文本框的标签显示名称
					* 		labelAlign，标签位置
					* 		name：数据库字段名称
					* 		id：id固定写“”
					* 		readOnly：是否只读
					* 		value：值
					* 		width：宽度，单位默认为px，请加上直接写数字，不用写单位
					* 		height：高度，单位默认为px，请加上直接写数字，不用写单位
					* */
		it = new HashMap<String, Object>();
		it.put("xtype", "tai_textfield");
		it.put("fieldLabel", "单行文本");
		it.put("labelAlign", "right");
		// Every field leaves name and id as empty strings, so the template is bound to no database
		// column until a copy sets name.
		it.put("name", "");
		it.put("id", "");
		it.put("readOnly", false);					
		it.put("value", "");
		it.put("width", 300);
		it.put("height", 26);
		items.add(it);
		
		/**
					* DateField属性说明：
					* 		xtype：组件类型固定为tai_datefield
					* 		fieldLabel：文本框的标签显示名称
					* 		labelAlign，标签位置
					* 		name：数据库字段名称
					* 		id：id固定“”
					* 		readOnly：是否只读
					* 		value：值
					* 		width：宽度，单位默认为px，请加上直接写数字，不用写单位
					* 		height：高度，单位默认为px，请加上直接写数字，不用写单位
					* */
		it = new HashMap<String, Object>();
		// The date value starts as an empty string rather than a date object.
		it.put("xtype", "tai_datefield");
		it.put("fieldLabel", "日期");
		it.put("labelAlign", "right");
		it.put("name", "");
		it.put("id", "");
		it.put("readOnly", false);					
		it.put("value", "");
		it.put("width", 300);
		it.put("height", 26);
		items.add(it);
		
		/**
		* TimeField属性说明：
		* 		xtype：组件类型固定为tai_timefield
		* 		fieldLabel：文本框的标签显示名称
		* 		labelAlign，标签位置
		* 		name：数据库字段名称
		* 		id：id固定“”
		* 		readOnly：是否只读
		* 		minValue 最小时间 '9:00'
		* 		maxValue 最大时间 '17:00'
		* 		increment 时间间隔 30
		* 		value：值
		* 		width：宽度，单位默认为px，请加上直接写数字，不用写单位
		* 		height：高度，单位默认为px，请加上直接写数字，不用写单位
		* */
		it = new HashMap<String, Object>();
		it.put("xtype", "tai_timefield");
		it.put("fieldLabel", "时间");
		it.put("labelAlign", "right");
		it.put("name", "");
		it.put("id", "");
		it.put("readOnly", false);
		// With minValue 9:00, maxValue 17:00 and a 30-minute increment, the range covers 17
		// points: 8 hours times 2 steps, plus the end point.
		it.put("minValue", "9:00");
		it.put("maxValue", "17:00");
		it.put("increment", 30);
		it.put("value", "");
		it.put("width", 300);
		it.put("height", 26);
		items.add(it);
		
		/**
		* NumberField属性说明：
		* 		xtype：组件类型固定为tai_numberfield
		* 		fieldLabel：文本框的标签显示名称
		* 		labelAlign，标签位置
		* 		name：数据库字段名称
		* 		id：id固定“”
		* 		readOnly：是否只读
		* 		allowDecimals：是否允许小数点
		* 		decimalsPrecision：最大精度（指点后保留几个小数点）
		* 		value：值
		* 		width：宽度，单位默认为px，请加上直接写数字，不用写单位
		* 		height：高度，单位默认为px，请加上直接写数字，不用写单位
		* */
		it = new HashMap<String, Object>();
		it.put("xtype", "tai_numberfield");
		it.put("fieldLabel", "数值");
		it.put("labelAlign", "right");
		it.put("name", "");
		it.put("id", "");
		it.put("readOnly", false);
		// decimalsPrecision 2 applies here because allowDecimals is true. The value is the Integer
		// 0, the only component default that is a number rather than an empty string.
		it.put("allowDecimals", true);
		it.put("decimalsPrecision", 2);
		it.put("value", 0);
		it.put("width", 300);
		it.put("height", 26);
		items.add(it);
		
		/**
		* TextArea属性说明：
		* 		xtype：组件类型固定为tai_textarea
		* 		fieldLabel：文本框的标签显示名称
		* 		labelAlign，标签位置
		* 		name：数据库字段名称
		* 		id：id固定“”
		* 		readOnly：是否只读
		* 		value：值
		* 		width：宽度，单位默认为px，请加上直接写数字，不用写单位
		* 		height：高度，单位默认为px，请加上直接写数字，不用写单位
		* 		colspan：占据列数
		* */
		it = new HashMap<String, Object>();
		it.put("xtype", "tai_textarea");
		it.put("fieldLabel", "多行文本");
		it.put("labelAlign", "right");
		it.put("name", "");
		it.put("id", "");
		it.put("readOnly", false);					
		it.put("value", "");
		// The textarea and the HTML editor both take 600 by 120 with colspan 2, so each fills a
		// full row of the two-column table.
		it.put("width", 600);
		it.put("height", 120);
		it.put("colspan", 2);
		items.add(it);
		
		/**
		* HtmlEditor属性说明：
		*        xtype：组件类型固定为tai_htmleditor
		*        fieldLabel：文本框的标签显示名称
		*        labelAlign，标签位置
		*        name：数据库字段名称
		*        id：id固定“”
		*        readOnly：是否只读
		*        value：值
		*        width：宽度，单位默认为px，请加上直接写数字，不用写单位
		*        height：高度，单位默认为px，请加上直接写数字，不用写单位
		*        colspan：占据列数
		* */
		it = new HashMap<String, Object>();
		it.put("xtype", "tai_htmleditor");
		it.put("fieldLabel", "在线编辑器");
		it.put("labelAlign", "right");
		it.put("name", "");
		it.put("id", "");
		it.put("readOnly", false);					
		it.put("value", "");
		it.put("width", 600);
		it.put("height", 120);
		it.put("colspan", 2);
		items.add(it);
		
		/**
		* CheckBoxGroup属性说明：
		* 		xtype：组件类型固定为tai_checkboxgroup
		* 		fieldLabel：组件名称
		* 		labelAlign：标签位置
		* 		id：id 固定为“”
		* 		value：值
		* 		width：宽度，单位默认为px，请加上直接写数字，不用写单位
		* 		height：高度，单位默认为px，请加上直接写数字，不用写单位
		* 		colspan：占据列数
		* 		columns：显示列数
		* 		items == CheckBox属性说明：
		* 			boxLabel：显示名称
		* 			name：数据库字段名称
		* 			inputValue：输入值
		* 			readOnly：是否只读
		* 			checked：是否默认选中
		* */
		it = new HashMap<String, Object>();
		it.put("xtype", "tai_checkboxgroup");
		it.put("fieldLabel", "复选框组");
		it.put("labelAlign", "right");
		// The group carries no name of its own; the name keys sit on each child checkbox in the
		// nested list.
		it.put("id", "");					
		it.put("value", "");
		it.put("width", 500);
		it.put("height", 60);
		it.put("colspan", 2);
		it.put("columns", 4);

		// The child boxes go under an items key inside this component map, one level below the
		// form's own items list.
		List<Map<String, Object>> checkboxItems = new ArrayList<Map<String,Object>>();

		Map<String, Object> cbitem=new HashMap<String, Object>();
		cbitem.put("boxLabel", "复选框1");
		cbitem.put("name", "");
		// inputValue is an Integer, running 1 to 3 across the children, and only the first box
		// starts checked.
		cbitem.put("inputValue", 1);
		cbitem.put("readOnly", false);
		cbitem.put("checked", true);
		checkboxItems.add(cbitem);

		cbitem=new HashMap<String, Object>();
		cbitem.put("boxLabel", "复选框2");
		cbitem.put("name", "");
		cbitem.put("inputValue", 2);
		cbitem.put("readOnly", false);
		cbitem.put("checked", false);	
		checkboxItems.add(cbitem);

		cbitem=new HashMap<String, Object>();
		cbitem.put("boxLabel", "复选框3");
		cbitem.put("name", "");
		cbitem.put("inputValue", 3);
		cbitem.put("readOnly", false);
		cbitem.put("checked", false);
		checkboxItems.add(cbitem);

		
		it.put("items", checkboxItems);

		items.add(it);	
		
		/**
		* RadioGroup属性说明：
		* 		xtype：组件类型固定为tai_radiogroup
		* 		fieldLabel：组件名称
		* 		labelAlign：标签位置
		* 		id：id 固定为“”
		* 		value：值
		* 		width：宽度，单位默认为px，请加上直接写数字，不用写单位
		* 		height：高度，单位默认为px，请加上直接写数字，不用写单位
		* 		colspan：占据列数
		* 		columns：显示列数
		* 		items = Radio属性说明：
		* 			boxLabel：显示名称
		* 			name：数据库字段名称
		* 			inputValue：输入值
		* 			readOnly：是否只读
		* 			checked：是否默认选中
		* */
		it = new HashMap<String, Object>();
		it.put("xtype", "tai_radiogroup");
		it.put("fieldLabel", "单选框组");
		it.put("labelAlign", "right");
		it.put("id", "");					
		it.put("value", "");
		it.put("width", 500);
		it.put("height", 60);
		it.put("colspan", 2);
		it.put("columns", 4);

		// The radio children have the same shape as the checkbox children: three radios with
		// inputValue 1 to 3, only the first checked, and all three sharing the empty name.
		List<Map<String, Object>> radioItems = new ArrayList<Map<String,Object>>();

		Map<String, Object> ritem=new HashMap<String, Object>();
		ritem.put("boxLabel", "单选框1");
		ritem.put("name", "");
		ritem.put("inputValue", 1);
		ritem.put("readOnly", false);
		ritem.put("checked", true);
		radioItems.add(ritem);

		ritem=new HashMap<String, Object>();
		ritem.put("boxLabel", "单选框2");
		ritem.put("name", "");
		ritem.put("inputValue", 2);
		ritem.put("readOnly", false);
		ritem.put("checked", false);	
		radioItems.add(ritem);

		ritem=new HashMap<String, Object>();
		ritem.put("boxLabel", "单选框3");
		ritem.put("name", "");
		ritem.put("inputValue", 3);
		ritem.put("readOnly", false);
		ritem.put("checked", false);
		radioItems.add(ritem);

		
		it.put("items", radioItems);

		items.add(it);	
		
		/**
		*  Combo属性说明：
		*        xtype：组件类型固定为tai_combo
		*        fieldLabel：文本框的标签显示名称
		*        labelAlign，标签位置
		*        name：数据库字段名称
		*        id：id固定“”
		*        multiSelect：是否多选
		*        readOnly：是否只读
		*        value：值
		*        width：宽度，单位默认为px，请加上直接写数字，不用写单位
		*        height：高度，单位默认为px，请加上直接写数字，不用写单位
		*        store：数据
		* */
		it = new HashMap<String, Object>();
		it.put("xtype", "tai_combo");
		it.put("fieldLabel", "下拉框");
		it.put("labelAlign", "right");
		it.put("name", "");
		it.put("id", "");
		it.put("multiSelect", true);						
		it.put("readOnly", false);					
		it.put("value", "");
		it.put("width", 300);
		it.put("height", 26);

		// The store is a list of two-string rows, each pairing a valueField string at index 0 with
		// a displayField string at index 1, giving three rows.
		List<List<String>> store = new ArrayList<List<String>>();
		List<String> s = new ArrayList<String>();
		s.add("valueField1");
		s.add("displayField1");
		store.add(s);
		s = new ArrayList<String>();
		s.add("valueField2");
		s.add("displayField2");
		store.add(s);
		s = new ArrayList<String>();
		s.add("valueField3");
		s.add("displayField3");
		store.add(s);
		it.put("store", store);

		items.add(it);
		
		/**
		* Trigger属性说明：
		*        xtype：组件类型固定为tai_trigger
		*        fieldLabel：文本框的标签显示名称
		*        labelAlign，标签位置
		*        name：数据库字段名称
		*        id：id固定“”
		*        readOnly：是否只读
		*        value：值
		*        width：宽度，单位默认为px，请加上直接写数字，不用写单位
		*        height：高度，单位默认为px，请加上直接写数字，不用写单位
		*        param1: 第一个参数
		*        param2：第二个参数
		* */
		it = new HashMap<String, Object>();
		it.put("xtype", "tai_trigger");
		it.put("fieldLabel", "触发选择框");
		it.put("labelAlign", "right");
		it.put("name", "");
		it.put("id", "");
		it.put("readOnly", false);					
		it.put("value", "");
		it.put("width", 300);
		it.put("height", 26);
		// param1 and param2 are stored as the Integers 100 and 98, and nothing in this class reads
		// them.
		it.put("param1", 100);
		it.put("param2", 98);

		items.add(it);
		
		// The list is attached only after all eleven components are added, and its order follows
		// the blocks above.
		cform.put("items", items);
		
		Map<String , Object> layout=new HashMap<String , Object>();		
		// In a two-column table, the six 300-wide fields without colspan pair up as text with
		// date, time with number, and combo with trigger. Each colspan-2 item takes a row of its
		// own, giving eight rows in all.
		layout.put("type","table");
	    layout.put("columns",2);

		cform.put("layout", layout);
		return cform;
	}
}
