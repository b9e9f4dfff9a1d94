/*
 * Builds two form definitions as JSON text with org.json's JSONStringer. One shows each field kind
 * with sample settings, and the other lays out a leave request. Each method creates its own
 * stringer and shares no state, so the two can be called in any order. Both emit one root object
 * holding an "items" array of field descriptors keyed by "xtype", a two-column "table" layout, a
 * "tbar" array of two buttons and a "title". The writer needs strict nesting: each object() or
 * array() must be closed by endObject() or endArray() in reverse order, and inside an object every
 * value must follow a key.
 */
package com.ralnozo.oa.work.controller;

import org.json.JSONStringer;

/**
 * WorkForm配置类，模板测试代码。
 */
public class WorkFormTemplate {

    /**
     * Emits the sample form with eleven descriptors in this order: header, text, date, time,
     * number, textarea, HTML editor, checkbox group, radio group, combo and trigger. Name, id and
     * value are written as empty strings rather than omitted, so those keys are always present.
     */
    @SuppressWarnings("static-access")
    public String getFormJson() {
        // Created fresh on every call, so the returned text depends only on the literals below.
        JSONStringer js =
                new JSONStringer();
        // This root object stays open until the last endObject, and items, layout, tbar and title
        // are all its keys.
        js.object();
        js.key("items");
        // Top-level items array. Every field below is one object inside it, and the array is
        // closed by the endArray just before the layout key.
        js.array();
        // header
        js.object();
        // The header has no name, id or value, only display settings. Its style string is emitted
        // as raw CSS text.
        js.key("xtype").value("tai_header");
        js.key("title").value("表单标题");
        js.key("titleAlign").value("center");
        js.key("style").value("font-family:宋体; font-size:28px; font-weight:bolder; color:red;");
        // A width of 600 with colspan 2 spans both columns of the two-column table layout, twice
        // the 300 used by one-column fields (600 = 2 × 300).
        js.key("width").value(600);
        js.key("height").value(100);
        js.key("colspan").value(2);
        js.endObject();

        // text field
        js.object();
        js.key("xtype").value("tai_textfield");
        js.key("fieldLabel").value("单行文本");
        js.key("labelAlign").value("right");
        js.key("name").value("");
        js.key("id").value("");
        js.key("readOnly").value(false);
        js.key("value").value("");
        js.key("width").value(300);
        js.key("height").value(26);
        js.endObject();

        // date
        js.object();
        js.key("xtype").value("tai_datefield");
        js.key("fieldLabel").value("日期");
        js.key("labelAlign").value("right");
        js.key("name").value("");
        js.key("id").value("");
        js.key("readOnly").value(false);
        js.key("value").value("");
        js.key("width").value(300);
        js.key("height").value(26);
        js.endObject();

        // time
        js.object();
        js.key("xtype").value("tai_timefield");
        js.key("fieldLabel").value("时间");
        js.key("labelAlign").value("right");
        js.key("name").value("");
        js.key("id").value("");
        js.key("readOnly").value(false);
        // The bounds and increment are emitted as given. At 30-minute steps, 9:00 to 17:00 holds
        // 17 times counted inclusively (8 hours × 2 + 1).
        js.key("minValue").value("9:00");
        js.key("maxValue").value("17:00");
        js.key("increment").value(30);
        js.key("value").value("");
        js.key("width").value(300);
        js.key("height").value(26);
        js.endObject();

        // number
        js.object();
        js.key("xtype").value("tai_numberfield");
        js.key("fieldLabel").value("数值");
        js.key("labelAlign").value("right");
        js.key("name").value("");
        js.key("id").value("");
        js.key("readOnly").value(false);
        // The value here is the number 0, not an empty string as in the other fields, so it
        // serialises without quotes. decimalsPrecision 2 sits alongside allowDecimals true.
        js.key("allowDecimals").value(true);
        js.key("decimalsPrecision").value(2);
        js.key("value").value(0);
        js.key("width").value(300);
        js.key("height").value(26);
        js.endObject();

        // textarea
        js.object();
        js.key("xtype").value("tai_textarea");
        js.key("fieldLabel").value("多行文本");
        js.key("labelAlign").value("right");
        js.key("name").value("");
        js.key("id").value("");
        js.key("readOnly").value(false);
        js.key("value").value("");
        // Like the header, the textarea takes both columns (colspan 2, width 600) and is taller at
        // 120.
        js.key("width").value(600);
        js.key("height").value(120);
        js.key("colspan").value(2);
        js.endObject();

        // html editor
        js.object();
        js.key("xtype").value("tai_htmleditor");
        js.key("fieldLabel").value("在线编辑器");
        js.key("labelAlign").value("right");
        js.key("name").value("");
        js.key("id").value("");
        js.key("readOnly").value(false);
        js.key("value").value("");
        js.key("width").value(600);
        js.key("height").value(120);
        js.key("colspan").value(2);
        js.endObject();

        // check box group
        js.object();
        // The group object carries its own id and value, while the boxes live in a nested "items"
        // array. That array and this object must both be closed before the next field starts.
        js.key("xtype").value("tai_checkboxgroup");
        js.key("fieldLabel").value("复选框组");
        js.key("labelAlign").value("right");
        js.key("id").value("");
        js.key("value").value("");
        js.key("width").value(500);
        js.key("height").value(60);
        js.key("colspan").value(2);
        // This columns value of 4 belongs to the group's own box arrangement and is separate from
        // the root layout's 2 columns.
        js.key("columns").value(4);
        js.key("items");
        js.array();

        js.object();
        js.key("boxLabel").value("复选框1");
        js.key("name").value("");
        // inputValue 1, 2 and 3 tell the boxes apart. Only the first box has checked true.
        js.key("inputValue").value(1);
        js.key("readOnly").value(false);
        js.key("checked").value(true);
        js.endObject();

        js.object();
        js.key("boxLabel").value("复选框2");
        js.key("name").value("");
        js.key("inputValue").value(2);
        js.key("readOnly").value(false);
        js.key("checked").value(false);
        js.endObject();

        js.object();
        js.key("boxLabel").value("复选框3");
        js.key("name").value("");
        js.key("inputValue").value(3);
        js.key("readOnly").value(false);
        js.key("checked").value(false);
        js.endObject();

        // Closes the nested box array first and then the group object. Reversing the two calls
        // breaks the writer's nesting.
        js.endArray();
        js.endObject();

        // radio group
        js.object();
        js.key("xtype").value("tai_radiogroup");
        js.key("fieldLabel").value("单选框组");
        js.key("labelAlign").value("right");
        js.key("id").value("");
        js.key("value").value("");
        js.key("width").value(500);
        js.key("height").value(60);
        js.key("colspan").value(2);
        js.key("columns").value(4);
        js.key("items");
        js.array();

        js.object();
        js.key("boxLabel").value("单选框1");
        // All three radio entries share the name "abc", whereas the checkbox entries have empty
        // names. Only the first radio is checked.
        js.key("name").value("abc");
        js.key("inputValue").value(1);
        js.key("readOnly").value(false);
        js.key("checked").value(true);
        js.endObject();

        js.object();
        js.key("boxLabel").value("单选框2");
        js.key("name").value("abc");
        js.key("inputValue").value(2);
        js.key("readOnly").value(false);
        js.key("checked").value(false);
        js.endObject();

        js.object();
        js.key("boxLabel").value("单选框3");
        js.key("name").value("abc");
        js.key("inputValue").value(3);
        js.key("readOnly").value(false);
        js.key("checked").value(false);
        js.endObject();

        js.endArray();
        js.endObject();

        // combo box
        js.object();
        js.key("xtype").value("tai_combo");
        js.key("fieldLabel").value("下拉框");
        js.key("labelAlign").value("right");
        js.key("name").value("");
        js.key("id").value("");
        // multiSelect true is emitted while value stays an empty string.
        js.key("multiSelect").value(true);
        js.key("readOnly").value(false);
        js.key("value").value("");
        js.key("width").value(300);
        js.key("height").value(26);
        // The store is an array of two-element arrays, each holding a value then a display string,
        // with three pairs below.
        js.key("store");
        js.array();

        // JSONStringer calls return the writer, so one chained line opens a pair, adds both
        // strings and closes it.
        js.array().value("valueField1").value("displayField1").endArray();
        js.array().value("valueField2").value("displayField2").endArray();
        js.array().value("valueField3").value("displayField3").endArray();

        js.endArray();
        js.endObject();

        // trigger
        js.object();
        js.key("xtype").value("tai_trigger");
        js.key("fieldLabel").value("触发选择框");
        js.key("labelAlign").value("right");
        js.key("name").value("");
        js.key("id").value("");
        js.key("readOnly").value(false);
        js.key("value").value("");
        js.key("width").value(300);
        js.key("height").value(26);
        // param1 and param2 are extra numeric keys emitted beyond the common field set.
        js.key("param1").value(100);
        js.key("param2").value(99);

        js.endObject();

        // Closes the top-level items array, which returns the writer to the root object so the
        // following key calls are legal.
        js.endArray();

        // root layout.
        js.key("layout");
        // The "table" layout with 2 columns is what the colspan and width values above are sized
        // against.
        js.object();
        js.key("type").value("table");
        js.key("columns").value(2);
        js.endObject();


        js.key("tbar");
        // The tbar array holds two objects with xtype "button" and a text each.
        js.array();

        js.object();
        js.key("xtype").value("button");
        js.key("text").value("新新");
        js.endObject();
        js.object();
        js.key("xtype").value("button");
        js.key("text").value("除除");
        js.endObject();

        js.endArray();

        // The root title is separate from the header entry's title text.
        js.key("title").value("我的表单阿");
        js.endObject();
        // toString yields the JSON only after the root object is closed. For an unfinished or
        // unbalanced build, JSONStringer returns null.
        return js.toString();
    }

    /**
     * @Title: getFormJson1
     * @Description 模版2
     */
    @SuppressWarnings("static-access")
    public String getFormJson1() {
        // Builds the leave-request form with the same envelope as getFormJson. It has a header, a
        // name field, one date, start and end date/time pairs, and three two-column textareas for
        // the reason and two opinions, with no checkbox, radio, combo or trigger entries.
        JSONStringer js =
                new JSONStringer();
        js.object();
        js.key("items");
        js.array();
        // header
        js.object();
        js.key("xtype").value("tai_header");
        // This header title differs from the root "title" near the end, which repeats the literal
        // used in getFormJson.
        js.key("title").value("请假单");
        js.key("titleAlign").value("center");
        js.key("style").value("font-family:宋体; font-size:28px; font-weight:bolder; color:red;");
        js.key("width").value(600);
        js.key("height").value(100);
        js.key("colspan").value(2);
        js.endObject();

        // 姓名
        js.object();
        js.key("xtype").value("tai_textfield");
        js.key("fieldLabel").value("姓名");
        js.key("labelAlign").value("right");
        js.key("name").value("");
        js.key("id").value("");
        js.key("readOnly").value(false);
        js.key("value").value("");
        js.key("width").value(300);
        js.key("height").value(26);
        js.endObject();

        // 日期
        js.object();
        // Filled in order across two columns, the name and date share a row after the header, then
        // start date with start time, then end date with end time.
        js.key("xtype").value("tai_datefield");
        js.key("fieldLabel").value("日期");
        js.key("labelAlign").value("right");
        js.key("name").value("");
        js.key("id").value("");
        js.key("readOnly").value(false);
        js.key("value").value("");
        js.key("width").value(300);
        js.key("height").value(26);
        js.endObject();

        // 开始日期
        js.object();
        js.key("xtype").value("tai_datefield");
        js.key("fieldLabel").value("开始日期");
        js.key("labelAlign").value("right");
        js.key("name").value("");
        js.key("id").value("");
        js.key("readOnly").value(false);
        js.key("value").value("");
        js.key("width").value(300);
        js.key("height").value(26);
        js.endObject();

        // 开始时间
        js.object();
        js.key("xtype").value("tai_timefield");
        js.key("fieldLabel").value("开始时间");
        js.key("labelAlign").value("right");
        js.key("name").value("");
        js.key("id").value("");
        js.key("readOnly").value(false);
        // The bounds and 30-minute increment match the sample time field, and the end-time field
        // below repeats them.
        js.key("minValue").value("9:00");
        js.key("maxValue").value("17:00");
        js.key("increment").value(30);
        js.key("value").value("");
        js.key("width").value(300);
        js.key("height").value(26);
        js.endObject();

        // 结束日期
        js.object();
        js.key("xtype").value("tai_datefield");
        js.key("fieldLabel").value("结束日期");
        js.key("labelAlign").value("right");
        js.key("name").value("");
        js.key("id").value("");
        js.key("readOnly").value(false);
        js.key("value").value("");
        js.key("width").value(300);
        js.key("height").value(26);
        js.endObject();

        // 结束时间
        js.object();
        js.key("xtype").value("tai_timefield");
        js.key("fieldLabel").value("结束时间");
        js.key("labelAlign").value("right");
        js.key("name").value("");
        js.key("id").value("");
        js.key("readOnly").value(false);
        js.key("minValue").value("9:00");
        js.key("maxValue").value("17:00");
        js.key("increment").value(30);
        js.key("value").value("");
        js.key("width").value(300);
        js.key("height").value(26);
        js.endObject();

        // 请假事由
        js.object();
        js.key("xtype").value("tai_textarea");
        js.key("fieldLabel").value("请假事由");
        js.key("labelAlign").value("right");
        js.key("name").value("");
        js.key("id").value("");
        js.key("readOnly").value(false);
        js.key("value").value("");
        js.key("width").value(600);
        js.key("height").value(120);
        js.key("colspan").value(2);
        js.endObject();

        // 部门意见
        js.object();
        // Each opinion textarea, like the reason above it, takes a full row via colspan 2 and
        // width 600.
        js.key("xtype").value("tai_textarea");
        js.key("fieldLabel").value("部门意见");
        js.key("labelAlign").value("right");
        js.key("name").value("");
        js.key("id").value("");
        js.key("readOnly").value(false);
        js.key("value").value("");
        js.key("width").value(600);
        js.key("height").value(120);
        js.key("colspan").value(2);
        js.endObject();

        // 领导意见
        js.object();
        js.key("xtype").value("tai_textarea");
        js.key("fieldLabel").value("领导意见");
        js.key("labelAlign").value("right");
        js.key("name").value("");
        js.key("id").value("");
        js.key("readOnly").value(false);
        js.key("value").value("");
        js.key("width").value(600);
        js.key("height").value(120);
        js.key("colspan").value(2);
        js.endObject();

        // Closes the items array so that layout, tbar and title become keys of the root object.
        js.endArray();

        // root layout.
        js.key("layout");
        js.object();
        js.key("type").value("table");
        js.key("columns").value(2);
        js.endObject();

        // The button bar is identical to the one in getFormJson.
        js.key("tbar");
        js.array();

        js.object();
        js.key("xtype").value("button");
        js.key("text").value("新新");
        js.endObject();
        js.object();
        js.key("xtype").value("button");
        js.key("text").value("除除");
        js.endObject();

        js.endArray();

        js.key("title").value("我的表单阿");
        js.endObject();
        // The same rule applies here: the text is returned only because every object and array
        // opened above has been closed.
        return js.toString();
    }
}
