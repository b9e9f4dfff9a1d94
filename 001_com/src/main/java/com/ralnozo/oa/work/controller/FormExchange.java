/*
 * Converts a legacy JSP form page into JSON that describes a table-laid form of tai_* widgets. The
 * page text is cut into rows and cells by plain substring searches on <table, <tr and <td. Keyword
 * tests turn each cell into zero or more item maps, and cell widths that are missing are inferred
 * from other rows. Header cells are then folded into the field after them as labels, and an
 * optional single-cell title table becomes the first item. Each pass reads the lists built by the
 * one before it, so the passes must run in order, and the result is serialised with Jackson.
 */
package com.ralnozo.oa.work.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralnozo.oa.base.config.DirConfig;
import com.ralnozo.oa.base.exception.BusinessException;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;

/**
 * Has no fields, so an instance carries nothing between calls; all the work happens in
 * formExchange.
 */
public class FormExchange {
	
	/**
	 * Takes a page name without its extension and returns the JSON text of a map with layout and
	 * items keys. Raw Map and List types are used throughout, which is why those warnings are
	 * suppressed. Throws IOException when the file cannot be read, BusinessException B003 when the
	 * title's colspan differs from the layout column count, and NumberFormatException when a
	 * numeric attribute does not parse as an integer.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public String formExchange(String page) throws IOException
	{
		// The file name is the page argument plus .jsp, appended as is to the configured directory
		// string.
		String form = DirConfig.getOldFormsPath()+page+".jsp";
		Resource res = new FileSystemResource(form);
        String formStr = null;
        InputStream in = null;
        try {
            in = res.getInputStream();
            // Decodes the whole file as GBK, the charset the Chinese title and label text is read
            // in.
            formStr = IOUtils.toString(in, "GBK");
        }
        catch (IOException e) {
            // The error is printed and rethrown, so formStr is never null once this try block
            // completes.
            e.printStackTrace();
            throw e;
        }
        finally {
            // Runs whether or not reading failed; closeQuietly accepts the null that is left when
            // getInputStream throws.
            IOUtils.closeQuietly(in);
        }
		// Stays the empty literal unless a title table is found; the later head != "" reference
		// test depends on that, because head is only ever replaced by a non-empty substring.
		String head ="";
        int begin = formStr.indexOf("<table");
        // The +8 skips the 8 characters of </table>, so end points just after the first table.
        int end = formStr.indexOf("</table")+8;
        String table = formStr.substring(begin,end);
        // index lands just past the first <td; finding a second <td means the first table holds
        // real rows.
        int index = table.indexOf("<td")+3;
        // A first table with only one cell is taken as the form title: it is kept in head and row
        // scanning starts after it. Otherwise scanning starts at the first table.
        if(table.indexOf("<td",index)==-1){
        	head = table;
        	table = formStr.substring(end);
        }else {
        	table = formStr.substring(begin);
		}
        // Each row string runs from <tr through its closing tag; the +5 covers the five characters
        // of </tr>.
        List<String> trs = new ArrayList<String>();
        index = 0;
        while(table.indexOf("<tr",index)!=-1){
        	begin = table.indexOf("<tr",index);
        	end = table.indexOf("</tr", index)+5;
        	String tr = table.substring(begin,end);
        	
        	// A nested table's own </tr tags would end the row early, so the end moves to the
        	// first </tr after the nested </table>.
        	if(tr.indexOf("<table")!=-1){//解决表格中有表格问题
        		index = table.indexOf("</table",index)+8;
        		end = table.indexOf("</tr", index)+5;
        		tr = table.substring(begin, end);
        	}
        	trs.add(tr);
        	// The next search starts after this row, so no row is read twice.
        	index=end;
        }
        // ttrs holds, per row, the raw string of each cell, in source order.
        List <List> ttrs = new ArrayList<List>();
        for (int i = 0; i < trs.size(); i++) {
			List<String> ttds = new ArrayList<String>();
			String ttr = trs.get(i);
			index = 0;
			while(ttr.indexOf("<td",index)!=-1){
				begin = ttr.indexOf("<td",index);
				// A cell runs from its <td up to the next <td, so only the last cell in a row ends
				// at </td> (+5) or, lacking one, at '/>'. Searching from begin+2 skips the cell's
				// own <td.
				if(ttr.indexOf("<td",begin+2)!=-1)
					end = ttr.indexOf("<td",begin+2);
				else if(ttr.indexOf("</td", index)!=-1)
					end = ttr.indexOf("</td", index)+5;
				else end = ttr.indexOf("/>", index)+2;
				String ttd = ttr.substring(begin,end);
				// Here the next <td belongs to the inner table, so the cell is extended to the
				// first </td> after the inner </table>.
				if(ttd.indexOf("<table")!=-1){//解决表格中有表格问题
					index = ttr.indexOf("</table",index);
					end = ttr.indexOf("</td", index)+5;
					ttd = ttr.substring(begin, end);
				}
	        	ttds.add(ttd);
	        	index=end;
			}
			ttrs.add(ttds);
		}
        // t_trs holds, per row, the item maps built from the cells. A cell can yield none, or
        // several when more than one keyword test below matches.
        List t_trs = new ArrayList();
        // For each row, the index of the source cell that produced each item.
        List<List<Integer>> t_cells = new ArrayList<List<Integer>>();
        for (int i = 0; i < ttrs.size(); i++) {
            List t_tds = new ArrayList();
            // Parallel to t_tds: entry k is the index in ttrs of the cell that produced item k.
            List<Integer> cellOf = new ArrayList<Integer>();
	        List tttr = ttrs.get(i);
	        for (int j = 0; j < tttr.size(); j++) {
	        	String tttd = (String)tttr.get(j);
	        	// Item count before this cell, used to tag every item the cell adds with j.
	        	int itemStart = t_tds.size();
	        	
	    		// A cell with no <ww: tag and no template text is a static label. The tests after
	    		// this one are separate ifs, not else branches, so every test runs on every cell.
	    		if(tttd.indexOf("<ww:")==-1&&tttd.indexOf("template")==-1)
	    		{
	    			//老自定表单json表格头部表单项 header
	    			Map it = new HashMap();//json
	    			it.put("xtype", "tai_header");
	    			// The title is the text between the first '>' and the next '<'. It is left
	    			// empty when no '<' follows, or when that text is exactly one character long,
	    			// since begin then equals end-1.
	    			begin = tttd.indexOf(">")+1;
	    			end = tttd.indexOf("<", begin);
	    			if(begin!=end-1&&end!=-1)
	    			{
	    				String title = tttd.substring(begin,end);
		    			it.put("title", title);
	    			}else
	    				it.put("title", "");//表格内无文字
	    			
	        		// align is read without a presence check, so a header cell is expected to
	        		// carry align="...".
	        		begin = tttd.indexOf("align=\"")+7;
	    			end = tttd.indexOf("\"", begin);
	    			String titleAlign = tttd.substring(begin,end);
	    			it.put("titleAlign", titleAlign);
	    			it.put("style", "font-family:宋体; font-size:14px; font-weight:bolder; color:red;");//老自定表单默认红色加粗14px宋体
	    			// A missing width is stored as 0, which marks the item for the width inference
	    			// passes further down.
	    			if(tttd.indexOf("width=\"")!=-1){
	    				begin = tttd.indexOf("width=\"")+7;
		    			end = tttd.indexOf("\"", begin);
		    			String widthStr = tttd.substring(begin,end);
		    			int width = Integer.parseInt(widthStr);
		    			it.put("width", width);
	    			}else
	    				it.put("width", 0);
	    			
	    			// Height has no fallback: the cell needs a height attribute holding an
	    			// integer, or parseInt throws NumberFormatException.
	    			begin = tttd.indexOf("height=\"")+8;
	    			end = tttd.indexOf("\"", begin);
	    			String heightStr = tttd.substring(begin,end);
	    			int height = Integer.parseInt(heightStr);
	    			it.put("height", height);
	    			
	    			// colspan and rowspan keys are only added when the attribute exists; the later
	    			// passes treat a missing key as a span of 1.
	    			if(tttd.indexOf("colspan=\"")!=-1){
	    				begin = tttd.indexOf("colspan=\"")+9;
		    			end = tttd.indexOf("\"", begin);
		    			String colspanStr = tttd.substring(begin,end);
		    			int colspan = Integer.parseInt(colspanStr);
		    			it.put("colspan", colspan);
	    			}
	    			if(tttd.indexOf("rowspan=\"")!=-1){
	    				begin = tttd.indexOf("rowspan=\"")+9;
		    			end = tttd.indexOf("\"", begin);
		    			String rowspanStr = tttd.substring(begin,end);
		    			int rowspan = Integer.parseInt(rowspanStr);
		    			it.put("rowspan", rowspan);
	    			}
	    			t_tds.add(it);
	    		}
	    		//老自定表单json表格文本框表单项 textField
	    		if(tttd.indexOf("join_text")!=-1
	    			&&tttd.indexOf("ww:textfield")!=-1)
	    		{
	    			Map it = new HashMap();
	    			it.put("xtype", "tai_textfield");
	    			it.put("hideLabel", true);
	    			// The +12 skips name="'work. so the name runs up to the closing '" pair, and
	    			// any Text suffix is cut off, e.g. name="'work.titleText'" gives title.
	    			begin = tttd.indexOf("name=\"'work.")+12;
		    		end = tttd.indexOf("'\"", begin);
		    		String name = tttd.substring(begin,end);
		    		if(name.indexOf("Text")!=-1)
		    			name = name.substring(0,name.indexOf("Text"));
		    		it.put("name", name);
		    		it.put("itemId", name);
		    		// Text-like items start with an empty string value, while date, number,
		    		// select, radio and checkbox items start with null.
		    		it.put("value", "");
	    			
		    		if(tttd.indexOf("width=\"")!=-1){
		    			begin = tttd.indexOf("width=\"")+7;
			    		end = tttd.indexOf("\"", begin);
			    		String widthStr = tttd.substring(begin,end);
			    		int width = Integer.parseInt(widthStr);
			    		it.put("width", width);
		    		}else
		    			it.put("width", 0);
		    		
		    		begin = tttd.indexOf("height=\"")+8;
	    			end = tttd.indexOf("\"", begin);
	    			String heightStr = tttd.substring(begin,end);
	    			int height = Integer.parseInt(heightStr);
	    			it.put("height", height);
	    			
	    			if(tttd.indexOf("colspan=\"")!=-1){
	    				begin = tttd.indexOf("colspan=\"")+9;
	    				end = tttd.indexOf("\"", begin);
	    				String colspanStr = tttd.substring(begin,end);
	    				int colspan = Integer.parseInt(colspanStr);
	    				it.put("colspan", colspan);
	    			}
	    			if(tttd.indexOf("rowspan=\"")!=-1){
	    				begin = tttd.indexOf("rowspan=\"")+9;
		    			end = tttd.indexOf("\"", begin);
		    			String rowspanStr = tttd.substring(begin,end);
		    			int rowspan = Integer.parseInt(rowspanStr);
		    			it.put("rowspan", rowspan);
	    			}
	    			t_tds.add(it);
	    		}
	    		//老自定表单json表格日期框表单项 dateField
	    		if(tttd.indexOf("join_date")!=-1)
	    		{
	    			Map it = new HashMap();
	    			it.put("xtype", "tai_datefield");
	    			it.put("hideLabel", true);
	    			begin = tttd.indexOf("name=\"'work.")+12;
		    		end = tttd.indexOf("'\"", begin);
		    		String name = tttd.substring(begin,end);
		    		it.put("name", name);
		    		it.put("itemId", name);
		    		it.put("value", null);
		    		
		    		if(tttd.indexOf("width=\"")!=-1){
	    				begin = tttd.indexOf("width=\"")+7;
		    			end = tttd.indexOf("\"", begin);
		    			String widthStr = tttd.substring(begin,end);
		    			int width = Integer.parseInt(widthStr);
		    			it.put("width", width);
	    			}else  if(tttd.indexOf("width:")!=-1){
	    				begin = tttd.indexOf("width:")+6;
		    			end = tttd.indexOf("px", begin);
		    			String widthStr = tttd.substring(begin,end);
		    			int width = Integer.parseInt(widthStr);
		    			it.put("width", width);
	    			}else
	    				it.put("width", 0);
		    		
		    		begin = tttd.indexOf("height=\"")+8;
	    			end = tttd.indexOf("\"", begin);
	    			String heightStr = tttd.substring(begin,end);
	    			int height = Integer.parseInt(heightStr);
	    			it.put("height", height);
	    			
	    			if(tttd.indexOf("colspan=\"")!=-1){
	    				begin = tttd.indexOf("colspan=\"")+9;
	    				end = tttd.indexOf("\"", begin);
	    				String colspanStr = tttd.substring(begin,end);
	    				int colspan = Integer.parseInt(colspanStr);
	    				it.put("colspan", colspan);
	    			}
	    			if(tttd.indexOf("rowspan=\"")!=-1){
	    				begin = tttd.indexOf("rowspan=\"")+9;
		    			end = tttd.indexOf("\"", begin);
		    			String rowspanStr = tttd.substring(begin,end);
		    			int rowspan = Integer.parseInt(rowspanStr);
		    			it.put("rowspan", rowspan);
	    			}
	    			t_tds.add(it);
	    		}
	    		//老自定表单json表格数字框表单项 numberField
	    		if(tttd.indexOf("join_number")!=-1)
	    		{
	    			Map it = new HashMap();
	    			it.put("xtype", "tai_numberfield");
	    			it.put("hideLabel", true);
	    			begin = tttd.indexOf("name=\"'work.")+12;
		    		end = tttd.indexOf("'\"", begin);
		    		String name = tttd.substring(begin,end);
		    		it.put("name", name);
		    		it.put("itemId", name);
		    		it.put("value", null);
	    			// position is required. position="-1" gives an integer-only field; any other
	    			// value, e.g. 2, allows decimals with decimalsPrecision 2.
	    			begin = tttd.indexOf("position=\"")+10;
		    		end = tttd.indexOf("\"", begin);
		    		String positionStr = tttd.substring(begin,end);
		    		int position = Integer.parseInt(positionStr);
		    		if(position==-1)
		    			it.put("allowDecimals", false);
		    		else{
		    			it.put("allowDecimals", true);
		    			it.put("decimalsPrecision", position);
		    		}
	    				
		    		if(tttd.indexOf("width=\"")!=-1){
	    				begin = tttd.indexOf("width=\"")+7;
		    			end = tttd.indexOf("\"", begin);
		    			String widthStr = tttd.substring(begin,end);
		    			int width = Integer.parseInt(widthStr);
		    			it.put("width", width);
	    			}else
	    				it.put("width", 0);
		    		
		    		begin = tttd.indexOf("height=\"")+8;
	    			end = tttd.indexOf("\"", begin);
	    			String heightStr = tttd.substring(begin,end);
	    			int height = Integer.parseInt(heightStr);
	    			it.put("height", height);
	    			
	    			if(tttd.indexOf("colspan=\"")!=-1){
	    				begin = tttd.indexOf("colspan=\"")+9;
		    			end = tttd.indexOf("\"", begin);
		    			String colspanStr = tttd.substring(begin,end);
		    			int colspan = Integer.parseInt(colspanStr);
		    			it.put("colspan", colspan);
	    			}
	    			if(tttd.indexOf("rowspan=\"")!=-1){
	    				begin = tttd.indexOf("rowspan=\"")+9;
		    			end = tttd.indexOf("\"", begin);
		    			String rowspanStr = tttd.substring(begin,end);
		    			int rowspan = Integer.parseInt(rowspanStr);
		    			it.put("rowspan", rowspan);
	    			}
	    			t_tds.add(it);
	    		}
	    		//老自定表单json表格文本域表单项 textarea
	    		if(tttd.indexOf("join_textarea")!=-1)
	    		{
	    			Map it = new HashMap();
	    			it.put("xtype", "tai_textarea");
	    			it.put("hideLabel", true);
	    			begin = tttd.indexOf("name=\"'work.")+12;
		    		end = tttd.indexOf("'\"", begin);
		    		String name = tttd.substring(begin,end);
		    		if(name.indexOf("Text")!=-1)
		    			name = name.substring(0,name.indexOf("Text"));
		    		it.put("name", name);
		    		it.put("itemId", name);
		    		it.put("value", "");
	    			
		    		if(tttd.indexOf("width=\"")!=-1){
	    				begin = tttd.indexOf("width=\"")+7;
		    			end = tttd.indexOf("\"", begin);
		    			String widthStr = tttd.substring(begin,end);
		    			int width = Integer.parseInt(widthStr);
		    			it.put("width", width);
	    			}else
	    				it.put("width", 0);
		    		
		    		begin = tttd.indexOf("height=\"")+8;
	    			end = tttd.indexOf("\"", begin);
	    			String heightStr = tttd.substring(begin,end);
	    			int height = Integer.parseInt(heightStr);
	    			it.put("height", height);
	    			
	    			if(tttd.indexOf("colspan=\"")!=-1){
	    				begin = tttd.indexOf("colspan=\"")+9;
		    			end = tttd.indexOf("\"", begin);
		    			String colspanStr = tttd.substring(begin,end);
		    			int colspan = Integer.parseInt(colspanStr);
		    			it.put("colspan", colspan);
	    			}
	    			if(tttd.indexOf("rowspan=\"")!=-1){
	    				begin = tttd.indexOf("rowspan=\"")+9;
		    			end = tttd.indexOf("\"", begin);
		    			String rowspanStr = tttd.substring(begin,end);
		    			int rowspan = Integer.parseInt(rowspanStr);
		    			it.put("rowspan", rowspan);
	    			}
	    			t_tds.add(it);
	    		}
	    		//老自定表单json表格选择框表单项 select
	    		if(tttd.indexOf("join_select")!=-1)
	    		{
	    			Map it = new HashMap();
	    			// Unlike the text items, the select name keeps any Text suffix.
	    			it.put("xtype", "tai_combo");//老select可多选
	    			it.put("hideLabel", true);
	    			begin = tttd.indexOf("name=\"'work.")+12;
		    		end = tttd.indexOf("'\"", begin);
		    		String name = tttd.substring(begin,end);
		    		it.put("name", name);
		    		it.put("itemId", name);
		    		it.put("value", null);
		    		it.put("multiSelect", true);
	    			
		    		if(tttd.indexOf("width=\"")!=-1){
	    				begin = tttd.indexOf("width=\"")+7;
		    			end = tttd.indexOf("\"", begin);
		    			String widthStr = tttd.substring(begin,end);
		    			int width = Integer.parseInt(widthStr);
		    			it.put("width", width);
	    			}else
	    				it.put("width", 0);
		    		
		    		begin = tttd.indexOf("height=\"")+8;
	    			end = tttd.indexOf("\"", begin);
	    			String heightStr = tttd.substring(begin,end);
	    			int height = Integer.parseInt(heightStr);
	    			it.put("height", height);
	    			
	    			if(tttd.indexOf("colspan=\"")!=-1){
	    				begin = tttd.indexOf("colspan=\"")+9;
		    			end = tttd.indexOf("\"", begin);
		    			String colspanStr = tttd.substring(begin,end);
		    			int colspan = Integer.parseInt(colspanStr);
		    			it.put("colspan", colspan);
	    			}
	    			if(tttd.indexOf("rowspan=\"")!=-1){
	    				begin = tttd.indexOf("rowspan=\"")+9;
		    			end = tttd.indexOf("\"", begin);
		    			String rowspanStr = tttd.substring(begin,end);
		    			int rowspan = Integer.parseInt(rowspanStr);
		    			it.put("rowspan", rowspan);
	    			}
	    			// Options come from list='{...}', split on commas, and each entry loses its
	    			// first and last character (its quotes). So list='{"Yes","No"}' gives store
	    			// [[Yes,Yes],[No,No]], with value and display text equal.
	    			begin = tttd.indexOf("list='{")+7;
		    		end = tttd.indexOf("}'", begin);
		    		String list = tttd.substring(begin,end);
		    		String[] arr=list.split(",");
		    		List store = new ArrayList();
		    		for(int k=0;k<arr.length;k++)
		    		{
		    			String ai = arr[k].substring(1, arr[k].length()-1);
		    			List s = new ArrayList();
						s.add(ai);s.add(ai);
						store.add(s);
		    		}
	    			it.put("store", store);
	    			t_tds.add(it);
	    		}
	    		//老自定表单json表格单选框表单项 radiogroup
	    		if(tttd.indexOf("join_radio")!=-1)
	    		{
	    			Map it = new HashMap();
	    			// The group gets only itemId; the field name goes on each radio item instead.
	    			it.put("xtype", "tai_radiogroup");
	    			
	    			it.put("hideLabel", true);
	    			begin = tttd.indexOf("name=\"'work.")+12;
		    		end = tttd.indexOf("'\"", begin);
		    		String name = tttd.substring(begin,end);
		    		it.put("itemId", name);
		    		it.put("value", null);
		    		
		    		if(tttd.indexOf("width=\"")!=-1){
	    				begin = tttd.indexOf("width=\"")+7;
		    			end = tttd.indexOf("\"", begin);
		    			String widthStr = tttd.substring(begin,end);
		    			int width = Integer.parseInt(widthStr);
		    			it.put("width", width);
	    			}else
	    				it.put("width", 0);
		    		
		    		begin = tttd.indexOf("height=\"")+8;
	    			end = tttd.indexOf("\"", begin);
	    			String heightStr = tttd.substring(begin,end);
	    			int height = Integer.parseInt(heightStr);
	    			it.put("height", height);
	    			
	    			if(tttd.indexOf("colspan=\"")!=-1){
	    				begin = tttd.indexOf("colspan=\"")+9;
		    			end = tttd.indexOf("\"", begin);
		    			String colspanStr = tttd.substring(begin,end);
		    			int colspan = Integer.parseInt(colspanStr);
		    			it.put("colspan", colspan);
	    			}
	    			if(tttd.indexOf("rowspan=\"")!=-1){
	    				begin = tttd.indexOf("rowspan=\"")+9;
		    			end = tttd.indexOf("\"", begin);
		    			String rowspanStr = tttd.substring(begin,end);
		    			int rowspan = Integer.parseInt(rowspanStr);
		    			it.put("rowspan", rowspan);
	    			}
	    			begin = tttd.indexOf("list='{")+7;
		    		end = tttd.indexOf("}'", begin);
		    		String list = tttd.substring(begin,end);
		    		String[] arr=list.split(",");
		    		List radioItems = new ArrayList();
		    		for(int k=0;k<arr.length;k++)
		    		{
		    			String ai = arr[k].substring(1, arr[k].length()-1);
		    			Map ritem = new HashMap();
		    			ritem.put("boxLabel", ai);
		    			ritem.put("name", name);
		    			ritem.put("inputValue", ai);
		    			ritem.put("readOnly", false);
		    			radioItems.add(ritem);
		    		}
	    			it.put("items", radioItems);
	    			
	    			// position 0 puts every option in one row (columns equals the option count,
	    			// e.g. 3 options give 3 columns); any other value stacks them in a single
	    			// column.
	    			begin = tttd.indexOf("position=\"")+10;
		    		end = tttd.indexOf("\"", begin);
		    		String positionStr = tttd.substring(begin,end);
		    		int position = Integer.parseInt(positionStr);
	    			if(position==0)
		    			it.put("columns", arr.length);
		    		else
		    			it.put("columns", 1);
	    			t_tds.add(it);
	    		}
	    		//老自定表单json表格多选框表单项 checkboxgroup
	    		if(tttd.indexOf("join_checklist")!=-1)
	    		{
	    			Map it = new HashMap();
	    			// Built like the radio group: the name sits on each box, and the same position
	    			// rule sets the columns.
	    			it.put("xtype", "tai_checkboxgroup");
	    			it.put("hideLabel", true);
	    			begin = tttd.indexOf("name=\"'work.")+12;
		    		end = tttd.indexOf("'\"", begin);
		    		String name = tttd.substring(begin,end);
		    		it.put("itemId", name);
		    		it.put("value", null);
		    		if(tttd.indexOf("width=\"")!=-1){
	    				begin = tttd.indexOf("width=\"")+7;
		    			end = tttd.indexOf("\"", begin);
		    			String widthStr = tttd.substring(begin,end);
		    			int width = Integer.parseInt(widthStr);
		    			it.put("width", width);
	    			}else
	    				it.put("width", 0);
		    		
		    		begin = tttd.indexOf("height=\"")+8;
	    			end = tttd.indexOf("\"", begin);
	    			String heightStr = tttd.substring(begin,end);
	    			int height = Integer.parseInt(heightStr);
	    			it.put("height", height);
	    			
	    			if(tttd.indexOf("colspan=\"")!=-1){
	    				begin = tttd.indexOf("colspan=\"")+9;
		    			end = tttd.indexOf("\"", begin);
		    			String colspanStr = tttd.substring(begin,end);
		    			int colspan = Integer.parseInt(colspanStr);
		    			it.put("colspan", colspan);
	    			}
	    			if(tttd.indexOf("rowspan=\"")!=-1){
	    				begin = tttd.indexOf("rowspan=\"")+9;
		    			end = tttd.indexOf("\"", begin);
		    			String rowspanStr = tttd.substring(begin,end);
		    			int rowspan = Integer.parseInt(rowspanStr);
		    			it.put("rowspan", rowspan);
	    			}
	    			begin = tttd.indexOf("list='{")+7;
		    		end = tttd.indexOf("}'", begin);
		    		String list = tttd.substring(begin,end);
		    		String[] arr=list.split(",");
		    		List radioItems = new ArrayList();	
		    		for(int k=0;k<arr.length;k++)
		    		{
		    			String ai = arr[k].substring(1, arr[k].length()-1);
		    			Map ritem = new HashMap();
		    			ritem.put("boxLabel", ai);
		    			ritem.put("name", name);
		    			ritem.put("inputValue", ai);
		    			ritem.put("readOnly", false);
		    			radioItems.add(ritem);
		    		}
	    			it.put("items", radioItems);
	    			
	    			begin = tttd.indexOf("position=\"")+10;
		    		end = tttd.indexOf("\"", begin);
		    		String positionStr = tttd.substring(begin,end);
		    		int position = Integer.parseInt(positionStr);
	    			if(position==0)
		    			it.put("columns", arr.length);
		    		else
		    			it.put("columns", 1);
		    		t_tds.add(it);	    			
	    		}
	    		//老自定表单json表格只读文本框表单项 filesn
	    		if(tttd.indexOf("work.filesn")!=-1)
		    	{
		    		Map it = new HashMap();
		    		it.put("xtype", "tai_textfield");
		    		it.put("hideLabel", true);
		    		it.put("name", "filesn");
		    		it.put("itemId", "filesn");
		    		it.put("readOnly", true);
		    		it.put("value", "");
		    		if(tttd.indexOf("width=\"")!=-1){
	    				begin = tttd.indexOf("width=\"")+7;
		    			end = tttd.indexOf("\"", begin);
		    			String widthStr = tttd.substring(begin,end);
		    			int width = Integer.parseInt(widthStr);
		    			it.put("width", width);
	    			}else
	    				it.put("width", 0);
		    		
		    		begin = tttd.indexOf("height=\"")+8;
	    			end = tttd.indexOf("\"", begin);
	    			String heightStr = tttd.substring(begin,end);
	    			int height = Integer.parseInt(heightStr);
	    			it.put("height", height);
	    			
	    			if(tttd.indexOf("colspan=\"")!=-1){
	    				begin = tttd.indexOf("colspan=\"")+9;
		    			end = tttd.indexOf("\"", begin);
		    			String colspanStr = tttd.substring(begin,end);
		    			int colspan = Integer.parseInt(colspanStr);
		    			it.put("colspan", colspan);
	    			}
	    			if(tttd.indexOf("rowspan=\"")!=-1){
	    				begin = tttd.indexOf("rowspan=\"")+9;
		    			end = tttd.indexOf("\"", begin);
		    			String rowspanStr = tttd.substring(begin,end);
		    			int rowspan = Integer.parseInt(rowspanStr);
		    			it.put("rowspan", rowspan);
	    			}
	    			t_tds.add(it);
	    		}
	    		//老自定表单json表格关联表单项 trigger
	    		if(tttd.indexOf("join_water")!=-1)
	    		{
	    			Map it = new HashMap();
	    			// These items hold param1 = 0, and the merge pass later strips name, itemId,
	    			// param1 and param2 from any item holding param1 that it does not merge.
	    			it.put("xtype", "tai_trigger");
	    			it.put("hideLabel", true);
	    			begin = tttd.indexOf("name=\"'work.")+12;
		    		end = tttd.indexOf("'\"", begin);
		    		String name = tttd.substring(begin,end);
		    		it.put("name", name);
		    		it.put("itemId", name);
		    		it.put("value", "");		    		
	    				
		    		if(tttd.indexOf("width=\"")!=-1){
	    				begin = tttd.indexOf("width=\"")+7;
		    			end = tttd.indexOf("\"", begin);
		    			String widthStr = tttd.substring(begin,end);
		    			int width = Integer.parseInt(widthStr);
		    			it.put("width", width);
	    			}else
	    				it.put("width", 0);
		    		
		    		begin = tttd.indexOf("height=\"")+8;
	    			end = tttd.indexOf("\"", begin);
	    			String heightStr = tttd.substring(begin,end);
	    			int height = Integer.parseInt(heightStr);
	    			it.put("height", height);
	    			
	    			if(tttd.indexOf("colspan=\"")!=-1){
	    				begin = tttd.indexOf("colspan=\"")+9;
		    			end = tttd.indexOf("\"", begin);
		    			String colspanStr = tttd.substring(begin,end);
		    			int colspan = Integer.parseInt(colspanStr);
		    			it.put("colspan", colspan);
	    			}
	    			if(tttd.indexOf("rowspan=\"")!=-1){
	    				begin = tttd.indexOf("rowspan=\"")+9;
		    			end = tttd.indexOf("\"", begin);
		    			String rowspanStr = tttd.substring(begin,end);
		    			int rowspan = Integer.parseInt(rowspanStr);
		    			it.put("rowspan", rowspan);
	    			}
	    			it.put("param1", 0);
		    		
		    		//id形如"param2-param3"
		    		begin = tttd.indexOf("id=\"")+4;
	    			end = tttd.indexOf("\"", begin);
	    			String idStr = tttd.substring(begin,end);
	    			// Both halves must parse as integers, e.g. id="12-3" gives param2 12 and
	    			// param3 3. The first id=" in the cell is the one read.
	    			String[] para = idStr.split("-");
		    		int param2 = Integer.parseInt(para[0]);
	    			it.put("param2",param2);
	    				
	    			int  param3= Integer.parseInt(para[1]);
	    			it.put("param3", param3);
	    			t_tds.add(it);
	    		}
	    		//老自定表单json表格href表单项 header
	    		if(tttd.indexOf("join_href")!=-1){
	    			// A selector link becomes a header with param1 set to 1 for selector_dept, 2
	    			// for selector_dict, 3 for selector_date and -1 otherwise. param2 comes from
	    			// position only for the first two and is -1 for the rest.
	    			Map it = new HashMap();
	    			it.put("xtype", "tai_header");
	    			it.put("style", "font-family:宋体; font-size:14px; font-weight:bolder; color:red;");//老自定表单默认红色加粗14px宋体
	    			
	    			int param1 = -1;
					int param2 = -1;
					if(tttd.indexOf("selector_dept")!=-1){
						param1=1;
						begin = tttd.indexOf("position=\"")+10;
			    		end = tttd.indexOf("\"", begin);
			    		String positionStr = tttd.substring(begin,end);
			    		param2 = Integer.parseInt(positionStr);
					}else if(tttd.indexOf("selector_dict")!=-1){
						param1=2;
						begin = tttd.indexOf("position=\"")+10;
			    		end = tttd.indexOf("\"", begin);
			    		String positionStr = tttd.substring(begin,end);
			    		param2 = Integer.parseInt(positionStr);
					}else if(tttd.indexOf("selector_date")!=-1)
						param1=3;
					it.put("param1",param1);
					it.put("param2", param2);
					
					// Unlike field items, the name is read without the work. prefix. The merge
					// pass compares it with the next field's name.
					begin = tttd.indexOf("name=\"'")+7;
		    		end = tttd.indexOf("'\"", begin);
		    		String name = tttd.substring(begin,end);
		    		it.put("name", name);
		    		it.put("itemId", name);
		    		
		    		// The title comes from value="'...'", not from the cell text as it does for
		    		// plain headers.
		    		begin = tttd.indexOf("value=\"'")+8;
		    		end = tttd.indexOf("'\"", begin);
		    		String title = tttd.substring(begin,end);
		    		it.put("title", title);	
	    			
		    		begin = tttd.indexOf("align=\"")+7;
					end = tttd.indexOf("\"", begin);
					String titleAlign = tttd.substring(begin,end);
					it.put("titleAlign", titleAlign);
	    			
	    			if(tttd.indexOf("width=\"")!=-1){
	    				begin = tttd.indexOf("width=\"")+7;
		    			end = tttd.indexOf("\"", begin);
		    			String widthStr = tttd.substring(begin,end);
		    			int width = Integer.parseInt(widthStr);
		    			it.put("width", width);
	    			}else
	    				it.put("width", 0);
	    			
	    			begin = tttd.indexOf("height=\"")+8;
	    			end = tttd.indexOf("\"", begin);
	    			String heightStr = tttd.substring(begin,end);
	    			int height = Integer.parseInt(heightStr);
	    			it.put("height", height);
	    			
	    			if(tttd.indexOf("colspan=\"")!=-1){
	    				begin = tttd.indexOf("colspan=\"")+9;
		    			end = tttd.indexOf("\"", begin);
		    			String colspanStr = tttd.substring(begin,end);
		    			int colspan = Integer.parseInt(colspanStr);
		    			it.put("colspan", colspan);
	    			}
	    			if(tttd.indexOf("rowspan=\"")!=-1){
	    				begin = tttd.indexOf("rowspan=\"")+9;
		    			end = tttd.indexOf("\"", begin);
		    			String rowspanStr = tttd.substring(begin,end);
		    			int rowspan = Integer.parseInt(rowspanStr);
		    			it.put("rowspan", rowspan);
	    			}
	    			t_tds.add(it);
	    		}
	    		//老自定表单json表格签名表单项 signature，不生成表单项
	    		if(tttd.indexOf("Signature")!=-1)
	    		{
	    		}
	    		//老自定表单json表格流程意见表单项 formTrace
	    		if(tttd.indexOf("join_trace")!=-1)
	    		{
	    			Map it = new HashMap();
	    			// The cell must contain a nested <table, since the size attributes are read
	    			// from the text before it.
	    			it.put("xtype", "tai_htmleditor");
	    			it.put("hideLabel", true);
	    			begin = tttd.indexOf("name=\"'work.")+12;
		    		end = tttd.indexOf("'\"", begin);
		    		String name = tttd.substring(begin,end);
		    		it.put("name", name);
		    		it.put("itemId", name);
		    		it.put("value", "");
		    		
		    		// Only the outer cell's own attributes set width and height, so the inner
		    		// table's sizes are never picked up; colspan and rowspan are still searched in
		    		// the whole cell.
		    		String tttd1 = tttd.substring(0, tttd.indexOf("<table"));
		    		if(tttd1.indexOf("width=\"")!=-1){
	    				begin = tttd1.indexOf("width=\"")+7;
		    			end = tttd1.indexOf("\"", begin);
		    			String widthStr = tttd1.substring(begin,end);
		    			int width = Integer.parseInt(widthStr);
		    			it.put("width", width);
	    			}else
	    				it.put("width", 0);
		    		
		    		begin = tttd1.indexOf("height=\"")+8;
	    			end = tttd1.indexOf("\"", begin);
	    			String heightStr = tttd1.substring(begin,end);
	    			int height = Integer.parseInt(heightStr);
	    			it.put("height", height);
	    			
	    			if(tttd.indexOf("colspan=\"")!=-1){
	    				begin = tttd.indexOf("colspan=\"")+9;
		    			end = tttd.indexOf("\"", begin);
		    			String colspanStr = tttd.substring(begin,end);
		    			int colspan = Integer.parseInt(colspanStr);
		    			it.put("colspan", colspan);
	    			}
	    			if(tttd.indexOf("rowspan=\"")!=-1){
	    				begin = tttd.indexOf("rowspan=\"")+9;
		    			end = tttd.indexOf("\"", begin);
		    			String rowspanStr = tttd.substring(begin,end);
		    			int rowspan = Integer.parseInt(rowspanStr);
		    			it.put("rowspan", rowspan);
	    			}
	    			t_tds.add(it);
	    		}
	    		// Tags every item this cell added with j, keeping t_cells in step with t_tds.
	    		for(int k=itemStart;k<t_tds.size();k++)
	    			cellOf.add(j);
			}    
	        t_trs.add(t_tds);
	        t_cells.add(cellOf);
        } 
        
        // trwww rebuilds each row as per-column widths. An unspanned item adds its width (0 when
        // unknown) and a spanned item adds colspan zeros, so items of width 100, colspan 2 and
        // width 50 give [100, 0, 0, 50].
        List trwww = new ArrayList();
        for (int i = 0; i < t_trs.size(); i++) {
            List ttttds = (List) t_trs.get(i);
            List<Integer> tdwww = new ArrayList<Integer>();
            for (int j = 0; j < ttttds.size(); j++) {
            	Map ttttd = (Map)ttttds.get(j);
            	if(!ttttd.containsKey("colspan")){
            		tdwww.add((Integer) ttttd.get("width"));
                }else{
                	int colss = (Integer) ttttd.get("colspan");
                	for(int x=0;x<colss;x++)
                		tdwww.add(0);
                }
			}
            trwww.add(tdwww);
        }
        // A rowspan item occupies columns in the rows below, which have no item there. Inserting
        // colss zeros at its column wj in each of the next rowspan-1 rows shifts their entries
        // into line, so the rowspan must not reach past the last row.
        for (int i = 0; i < t_trs.size(); i++) {
        	List ttttds=(List)t_trs.get(i);
    		int wj = 0;
			for (int j = 0; j < ttttds.size(); j++) {
				Map ttttd=(Map)ttttds.get(j);
				if(ttttd.containsKey("rowspan")){
					int rowss = (Integer)ttttd.get("rowspan");
					int colss = 1;
					if(ttttd.containsKey("colspan"))
						colss = (Integer)ttttd.get("colspan");
					for(int k=0;k<rowss-1;k++)
					{
						List tdwww = (List)trwww.get(i+1+k);
						for(int q=0;q<colss;q++)
							tdwww.add((wj+q), 0);
					}
				}
				// wj advances by the item's span, so it always holds the first column of the next
				// item.
				if(ttttd.containsKey("colspan"))
					wj += (Integer)ttttd.get("colspan");
				else
					wj++;
			}
        }
        // Maps column index to a known width. Each nonzero entry overwrites earlier rows, so the
        // lowest row with a width for a column wins.
        Map<Integer,Integer> tdwidth = new HashMap<Integer,Integer>();
        for (int i = 0; i < trwww.size(); i++) {
        	List<Integer> tdwww = (List)trwww.get(i);
			for (int j = 0; j < tdwww.size(); j++) {
				if(tdwww.get(j)!=0)
					tdwidth.put(j,tdwww.get(j));
			}
		}
        // Set to false when some zero-width item cannot be resolved by either rule below.
        boolean widthok = true;
        for (int i = 0; i < t_trs.size(); i++) {
			List ttttds=(List)t_trs.get(i);
			int wj = 0;
			for (int j = 0; j < ttttds.size(); j++) {
				Map ttttd=(Map)ttttds.get(j);
				// A single column takes its known width. A spanned item takes the sum over its
				// columns, e.g. colspan 2 over columns of 100 and 200 gives 300, and if any of
				// those columns is unknown it keeps 0.
				if(ttttd.get("width").equals(0)){
					boolean ok = true;
					if(!ttttd.containsKey("colspan")){
						if(tdwidth.containsKey(wj))
							ttttd.put("width", tdwidth.get(wj));
						else
							ok=false;
					}else{
						int colss = (Integer)ttttd.get("colspan");
						int colswidth = 0;
						for(int ci=0;ci<colss;ci++){
							Integer wj1= wj+ci;
							if(tdwidth.containsKey(wj1))
								colswidth += tdwidth.get(wj1);
							else{
								ok=false;
							}
						}
						if(ok)
							ttttd.put("width", colswidth);
					}
					// As a last resort, the source cell found through t_cells is searched for an
					// inline width:NNpx style.
					if(!ok){
						List<String> ttds=ttrs.get(i);
						String ttd=ttds.get(t_cells.get(i).get(j));
						if(ttd.indexOf("width:")!=-1){
							begin = ttd.indexOf("width:")+6;
				    		end = ttd.indexOf("px", begin);
				    		String widthStr = ttd.substring(begin,end);
				    		int width = Integer.parseInt(widthStr);
				    		ttttd.put("width", width);
						}else
							widthok = false;
					}
				}
				if(ttttd.containsKey("colspan"))
					wj += (Integer)ttttd.get("colspan");
				else
					wj++;
			}
		}
        // Remaining gaps are padded: the widest row total is found, and each still-zero item gets
        // that total minus its own row's total. With totals of 600 and 450, a zero item in the
        // second row gets 150, and two zero items in one row would each get the full 150.
        if(!widthok){
        	int trwidt = 0;
        	List<Integer> trwidths = new ArrayList<Integer>();
        	for (int i = 0; i < t_trs.size(); i++) {
    			List ttttds=(List)t_trs.get(i);
    			int trwidt1 = 0;
    			for (int j = 0; j < ttttds.size(); j++) {
    				Map ttttd=(Map)ttttds.get(j);
					trwidt1 += (Integer)ttttd.get("width");
				}
    			trwidths.add(trwidt1);
    			if(trwidt<trwidt1)
    				trwidt = trwidt1;
    		}
        	for (int i = 0; i < t_trs.size(); i++) {
    			List ttttds=(List)t_trs.get(i);
    			for (int j = 0; j < ttttds.size(); j++) {
    				Map ttttd=(Map)ttttds.get(j);
    				if(ttttd.get("width").equals(0)){
	    				int width = trwidt-trwidths.get(i);
	            		ttttd.put("width", width);
    				}
    			}
    		}
        }
        
        // tt_trs is the merged form of t_trs, with each label cell combined with the field after
        // it.
        List tt_trs = new ArrayList();
        for (int i = 0; i < t_trs.size(); i++) {
			List tt_tds = new ArrayList();
			List trtr=(List)t_trs.get(i);
			for (int j = 0; j < trtr.size(); j++) {
				Map m1=(Map)trtr.get(j);
				// A non-header item, or a header in last place, is kept as is, except that an item
				// holding param1 loses name, itemId, param1 and param2.
				if(!m1.get("xtype").equals("tai_header")||j+1>=trtr.size()){
					if(m1.containsKey("param1")){
						m1.remove("name");
						m1.remove("itemId");
						m1.remove("param1");
						m1.remove("param2");
					}
					tt_tds.add(m1);
				}else{
					// m2 is the next item; when it is also a header, m1 is kept alone.
					Map m2=(Map)trtr.get(j+1);
					if(!m2.get("xtype").equals("tai_header")){
						if(m1.containsKey("param1")){
							// A selector header only merges with a field of the same name;
							// otherwise it is kept alone and m2 is handled on the next iteration.
							if(!m1.get("name").equals(m2.get("name"))){
								m1.remove("name");
								m1.remove("itemId");
								m1.remove("param1");
								m1.remove("param2");
								tt_tds.add(m1);
								continue;
							}else{
								// The pair becomes one labelled trigger. Title and alignment
								// become fieldLabel and labelAlign, the header width becomes
								// labelWidth, and width and colspan are summed over both cells (a
								// missing colspan counts as 1). A header 80 wide plus a field 200
								// wide with colspan 2 gives width 280, labelWidth 80 and colspan
								// 3.
								m1.put("xtype", "tai_trigger");
								m1.put("hideLabel", false);
								m1.put("fieldLabel", m1.get("title"));
								m1.put("labelAlign", m1.get("titleAlign"));
								m1.put("labelWidth", (Integer)m1.get("width"));
								m1.remove("style");
								m1.remove("title");
								m1.remove("titleAlign");
								int widt = (Integer)m1.get("width")+(Integer)m2.get("width");
								m1.put("width", widt);
								int colspa = 0;
								if(m1.containsKey("colspan"))
									colspa += (Integer)m1.get("colspan");
								else
									colspa++;
								if(m2.containsKey("colspan"))
									colspa += (Integer)m2.get("colspan");
								else
									colspa++;
								m1.put("colspan", colspa);
								if(m2.containsKey("rowspan"))
									m1.put("rowspan", m2.get("rowspan"));
								// A date selector (param1 3) becomes a date field and drops its
								// selector keys; other selectors keep param1 and param2.
								if(m1.get("param1").equals(3)){
									m1.put("xtype", "tai_datefield");
									m1.remove("param1");
									m1.remove("param2");
								}
								tt_tds.add(m1);
								// Skips m2, whose data now lives in m1.
								j++;
							}
						}else{
							// A plain header becomes the field's label in the same way and is
							// itself dropped. m1's rowspan is not carried over, and m2 keeps any
							// param keys it holds.
							m2.put("hideLabel", false);
							m2.put("fieldLabel", m1.get("title"));
							m2.put("labelAlign", m1.get("titleAlign"));
							m2.put("labelWidth", (Integer)m1.get("width"));
							int widt = (Integer)m1.get("width")+(Integer)m2.get("width");
							m2.put("width", widt);
							int colspa = 0;
							if(m1.containsKey("colspan"))
								colspa += (Integer)m1.get("colspan");
							else
								colspa++;
							if(m2.containsKey("colspan"))
								colspa += (Integer)m2.get("colspan");
							else
								colspa++;
							m2.put("colspan", colspa);
							tt_tds.add(m2);
							j++;
						}
					}else{
						if(m1.containsKey("param1")){
							m1.remove("name");
							m1.remove("itemId");
							m1.remove("param1");
							m1.remove("param2");
						}
						tt_tds.add(m1);
					}
				}
			}
			tt_trs.add(tt_tds);
		}
        
        // The column count is the total span of the first merged row; the title check below
        // compares against it.
        Map cform = new HashMap();
        Map layout = new HashMap();
        layout.put("type", "table");
        int cols = 0;
        List tt_tdtds=(List)tt_trs.get(0);
        for(int i=0;i<tt_tdtds.size();i++){
        	Map ttttttd=(Map)tt_tdtds.get(i);
        	if(ttttttd.containsKey("colspan"))
				cols += (Integer)ttttttd.get("colspan");
			else
				cols++;
        }
        layout.put("columns", cols);
        List items = new ArrayList();
        // Set only when the first table was taken as a title. Its first cell supplies the title
        // text, align and style.
        if(head!=""){
        	begin = head.indexOf("<td");
        	end = head.indexOf("</td",begin)+5;
        	String headtd = head.substring(begin, end);
        	Map it = new HashMap();
        	it.put("xtype", "tai_header");
        	
        	begin = headtd.indexOf(">")+1;
			end = headtd.indexOf("<", begin);
			String title = headtd.substring(begin,end);
			it.put("title", title);
        	
        	begin = headtd.indexOf("align=\"")+7;
			end = headtd.indexOf("\"", begin);
			String titleAlign = headtd.substring(begin,end);
			it.put("titleAlign", titleAlign);
			
			begin = headtd.indexOf("style=\"")+7;
			end = headtd.indexOf("\"", begin);
			String style = headtd.substring(begin,end);
			it.put("style", style);
        	
        	// width, height and colspan are searched in the whole title table, so the first match
        	// is used even if it belongs to the table element rather than its cell. width has no
        	// fallback here.
        	begin = head.indexOf("width=\"")+7;
			end = head.indexOf("\"", begin);
			String widthStr = head.substring(begin,end);
			int width = Integer.parseInt(widthStr);
			it.put("width", width);
			
			begin = head.indexOf("height=\"")+8;
			end = head.indexOf("\"", begin);
			String heightStr = head.substring(begin,end);
			int height = Integer.parseInt(heightStr);
			it.put("height", height);
			
			
			if(head.indexOf("colspan=\"")!=-1){
				begin = head.indexOf("colspan=\"")+9;
    			end = head.indexOf("\"", begin);
    			String colspanStr = head.substring(begin,end);
    			int colspan = Integer.parseInt(colspanStr);
    			it.put("colspan", colspan);
    			// A title colspan must equal the column count, e.g. colspan 4 when cols is 4; any
    			// other value aborts with B003. A title without colspan gets no span key.
    			if(colspan!=cols)
    				throw(new BusinessException("B003"));
			}
			items.add(it);
        }
        // Items are emitted flat in row order after the title; row grouping survives only through
        // their order and spans.
        for (int i = 0; i < tt_trs.size(); i++) {
        	List tttttds=(List)tt_trs.get(i); 
        	items.addAll(tttttds);
		}
        for (int i = 0; i < items.size(); i++) {
            //输入类表单项统一高度
            	Map item = (Map)items.get(i);
            	// Single-line inputs are set to height 26 whatever the cell said; text areas,
            	// editors, groups and headers keep their parsed height.
            	if(item.get("xtype").equals("tai_textfield")
    					||item.get("xtype").equals("tai_datefield")
    					||item.get("xtype").equals("tai_numberfield")
    					||item.get("xtype").equals("tai_combo")
    					||item.get("xtype").equals("tai_trigger")){
            		item.put("height", 26);
            	}
        }
        cform.put("layout", layout);
        cform.put("items", items);
        
        ObjectMapper mapper = new ObjectMapper();
        // The date format only affects Date values, and none of the values put into these maps are
        // dates.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
        mapper.setDateFormat(fmt);
        // The raw maps and lists become nested JSON objects and arrays, and nulls are written as
        // JSON null.
        String jsonStr = mapper.writeValueAsString(cform);
        return jsonStr;
	}
	
}
