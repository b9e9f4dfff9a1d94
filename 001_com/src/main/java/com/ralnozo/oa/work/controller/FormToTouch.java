/*
 * Converts a stored form definition (JSON with an items list and layout.columns) into a flat item
 * list for a second form format, written as JSON under the same page name. formToTouch packs items
 * into grid rows by colspan and rowspan, then gives each item a starting column index. From those
 * indexes it finds tables (headers over rows of label-hidden single-line fields at matching
 * columns) and blocks (headers over label-hidden text areas), tagging members with ok, flag and
 * no. Items are then regrouped and per-xtype keys renamed or dropped; the private predicates skip
 * items already tagged ok.
 */
package com.ralnozo.oa.work.controller;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;

/**
 * Holds no fields, so each call to formToTouch works only on the file it reads.
 */
public class FormToTouch {
	
	/**
	 * Reads the page's form, lays it out, detects tables and blocks, rewrites item keys and writes
	 * the result; expects every item to carry a String xtype and layout.columns to be a JSON
	 * integer, since both are cast directly.
	 */
	@SuppressWarnings("unchecked")
	public void formToTouch(String page) throws IOException{
		//读取文件及转换
		ObjectMapper mapper = new ObjectMapper();			
		
		// Input and output use two fixed directories with the page name plus ".js", so a page is
		// always read from one place and written to the other.
		String formPath = "d:\\xyz\\" + page + ".js";
		Resource resource = new FileSystemResource(formPath);
		File file = resource.getFile();
		
		//如果文件不存在 先做formexchange
		if (!file.exists()){			
			// The File object was taken before this call, and the read below uses that same
			// object.
			FormExchange formExchanger = new FormExchange();
			formExchanger.formExchange(page);
		}

		Map<String, Object> formMap = mapper.readValue(file, Map.class);
		// Items are Jackson-built maps; the index, ok, flag and no keys added later are put
		// straight into these maps, so items, the rows and the tables all share the same objects.
		List<Map> items = (List<Map>)formMap.get("items");
		Map layout = (Map) formMap.get("layout");
		int columns = (Integer) layout.get("columns"); 
		
		int length;
		length = items.size();
		
		// modize[r] holds minus the number of columns in row r already taken by rowspans from
		// earlier rows. A row is closed only after an item is added to it, so there are never more
		// rows than items, besides the row opened when the last item closes one.
		int[] modize = new int[length + 1]; 
		for(int i = 0;i < modize.length;i++){
			modize[i] = 0;
		}
		
		//初始化布局数据
		List<List<Map>> yz = new ArrayList<List<Map>>();
		// ye collects the row being filled, sycols counts the columns still free in it, and rowno
		// is the number of the current row.
		List<Map> ye = new ArrayList<Map>();
		int sycols = columns;
		int rowno = 0;
		
		
		
		
		//按行分割items		
		for (int i = 0;i < length; i++){
			Map item = items.get(i);
			ye.add(item);
			// An item without colspan takes one column.
			if (item.containsKey("colspan")){
				int colspan = (Integer)item.get("colspan");
				sycols = sycols - colspan;
			}
			else{
				sycols--;
			}
			if (item.containsKey("rowspan")){
				// The item's colspan is reserved in each of the next rowspan-1 rows; for example
				// rowspan 3 and colspan 2 in row 0 subtract 2 from modize[1] and modize[2].
				int rowspan = (Integer)item.get("rowspan");
				int colspan = 1;
				if (item.containsKey("colspan")){					
					colspan = (Integer)item.get("colspan");
				}
				for(int k=0;k<rowspan-1;k++){
					//增加行占用信息
					modize[rowno + 1 + k] = modize[rowno + 1 + k] - colspan;					
				}
			}						
			// A row closes once its free columns reach zero or less. With 4 columns, items of
			// colspan 2, 1, 1 close row 0; if the first also has rowspan 2, row 1 then starts with
			// 4 + (-2) = 2 free columns.
			if (sycols <= 0){
				yz.add(ye);
				ye = new ArrayList<Map>();
				rowno++;
				sycols = columns + modize[rowno];
			}
		}
		//按行分割完成
		
		//加入最后一行
		if (ye.size() != 0){
			// A partly filled last row is kept as its own row.
			yz.add(ye);
		}
		
		// yn holds, per row, the column indexes already covered by rowspans from rows above.
		List<HashSet<Integer>> yn = new ArrayList<HashSet<Integer>>();
		int colIndex = 0;
				
		//初始化每行的占用列的哈希表
		for (int i=0;i<yz.size();i++){
			HashSet<Integer> hsh = new HashSet<Integer>();
			yn.add(hsh);			
		}
		
		//为每个item标生成index 列索引,从0开始
		for (int i=0;i<yz.size();i++){
			ye = yz.get(i);
			HashSet<Integer> hsh = yn.get(i);
			
			colIndex = 0;
			for(int j=0;j<ye.size();j++){
				Map item = ye.get(j);
								
				// Skips columns held from above. In the 4-column example, row 1 has columns 0 and
				// 1 taken by the rowspan item, so its first item gets index 2.
				while(hsh.contains(colIndex)){
					colIndex++;
				}
				item.put("index", colIndex);
				
				if (item.containsKey("rowspan")){
					int rowspan = (Integer)item.get("rowspan");
					int colspan = 1;
					if (item.containsKey("colspan")){
						colspan = (Integer)item.get("colspan");
					}
					
					// Marks the spanned columns as taken in each later row the item reaches.
					for (int m=0;m<rowspan-1;m++){
						HashSet<Integer> hshm = yn.get(i + 1 + m);
						for (int n=0;n<colspan;n++){
							hshm.add(colIndex + n);
						}
					}					
				}
							
				if (item.containsKey("colspan")){
					int colspan = (Integer)item.get("colspan");
					colIndex = colIndex + colspan;
				}
				else{
					colIndex++;
				}
			}
		}
		
		//初步布局完毕，开始识别表格结构
		boolean isTableBegin = false;
		// tno numbers tables in the order their header rows are found.
		int tno = 0;
		List<Map> itemList;
		Map item0;
		Map item1;
		Integer index0;
		Integer index1;
		int itemNo;
		
		//先找到表格
		for (int i=0;i<yz.size();i++){
			ye = yz.get(i);
			
			for (int j=0;j<ye.size();j++){
				item0 = ye.get(j);
				// A table starts at a header followed in the same row by another header, when the
				// next row has a label-hidden field at the first header's column and the field
				// right after it sits at the second header's column.
				if (isHeader(item0)){
					if (j + 1 < ye.size()){
						item1 = ye.get(j + 1);
						if (isHeader(item1) && i + 1 < yz.size()){
							index0 = (Integer)item0.get("index");
							index1 = (Integer)item1.get("index");
							itemList = yz.get(i + 1);
							itemNo = itemNoByIndex(itemList, index0);
							if (itemNo != -1 && itemNo + 1 < itemList.size()){
								item0 = itemList.get(itemNo);
								item1 = itemList.get(itemNo + 1);
								
								index0 = (Integer)item1.get("index");
								
								if (index0.equals(index1)){
									if (isHideLabelText(item0) &&  isHideLabelText(item1)){
										//探测到一个表格 头
										isTableBegin = true;										
									}
								}
							}							
						}
					}
				}
				
//				需要判断isTableBegin状态
				if(isTableBegin){
					List<List<Map>> tabl = new ArrayList<List<Map>>();					 
					List<Map> tabl0 = new ArrayList<Map>();					
					List<Map> tabl1 = new ArrayList<Map>();										
					
					//分析 从item起所有的连续的头
					List<Map> thead = new ArrayList<Map>();
					
					// Takes every consecutive unclaimed header from the starting one as the table
					// head.
					for (int k=j;k<ye.size();k++){
						item0 = ye.get(k);
						if (isHeader(item0)){
							thead.add(item0);
						}
						else{
							break;
						}
					}
					//获得了表格头
					
					Map item = ye.get(j);
					index0 = (Integer)item.get("index");
					
					itemList = yz.get(i + 1);
					itemNo = itemNoByIndex(itemList, index0);
					
					//开始寻找Label
					int lenfx = thead.size();
					List<Map> bodyLable0 = new ArrayList<Map>();
					// Collects up to as many label-hidden fields as there are heads, stopping at
					// the first item that is not one.
					for (int k=itemNo;k<itemList.size();k++){
						item0 = itemList.get(k);
						if (isHideLabelText(item0)){
							bodyLable0.add(item0);
							lenfx--;
							if (lenfx == 0) break;
						}
						else{
							break;
						}
					}
					//结束寻找Label
							
					if (thead.size() > bodyLable0.size()){
						// With fewer fields than heads, only the first bodyLable0.size() heads
						// stay, e.g. 4 heads over 3 fields keep heads 1 to 3.
						List<Map> theadfx = new ArrayList<Map>();
						for (int l=0;l<bodyLable0.size();l++){
							item0 = thead.get(l);
							theadfx.add(item0);
						}
						thead = theadfx;
					}
					
					tabl0 = thead;
					tabl1 = bodyLable0;					
					
					tabl.add(tabl0);
					tabl.add(tabl1);
					
					//处理表格头 获得表格头列索引的数组
					Integer[] indexs = new Integer[thead.size()];
					int headlength = 0;
					// headlength is the total width of the heads, e.g. colspans 1, 2, 1 give 4; a
					// title row above must match it.
					for (int l=0;l<thead.size();l++){
						item0 = thead.get(l);
						indexs[l] = (Integer)item0.get("index");
						int colspan = 1;
						if(item0.containsKey("colspan")){
							colspan = (Integer) item0.get("colspan");							
						}
						headlength = headlength + colspan;
					}

					//开始找body					
					for (int s=i + 2;s<yz.size();s++){
						List<Map> body = new ArrayList<Map>();
						itemList = yz.get(s);
						// Each further row joins the table only if it has an item at the first
						// head's column followed by exactly thead.size() label-hidden fields; the
						// first row that fails ends the table.
						itemNo = itemNoByIndex(itemList, index0);
						if (itemNo == -1){
							//没有找到
							break;
						}
						
						lenfx = thead.size();
						
						List<Map> bodyLable = new ArrayList<Map>();
						for (int k=itemNo;k<itemList.size();k++){
							item0 = itemList.get(k);
							if (isHideLabelText(item0)){
								bodyLable.add(item0);
								lenfx--;
								if (lenfx == 0) break;
							}
							else{
								break;
							}
						}
						//需要进行校验 等不等于
						
						if (bodyLable.size() != thead.size()) {
							break;
						}
						else{
							//校验索引是否一致
							boolean isEven = false;
							// Each field must start at the column of the head in the same
							// position, so a shifted or wider field ends the table.
							for (int l=0;l<bodyLable.size();l++){
								item0 = bodyLable.get(l);
								Integer bodyIndex = (Integer)item0.get("index");
								if (!bodyIndex.equals(indexs[l])){
									isEven= true;
									
								}
							}
							
							if (isEven){
								//宽度或起始位置不一致 不是一张表格
								break;
							}
							
							body = bodyLable;
							tabl.add(body);
							
						}
					}
					
					//标识表格中的成员
					for(int ii=0;ii<tabl.size();ii++){
						itemList = tabl.get(ii);
						for (int jj=0;jj<itemList.size();jj++){
							item0 = itemList.get(jj);
							// Setting ok makes isHeader and isHideLabelText reject these items, so
							// they cannot start or join another table or block.
							item0.put("ok", true);
							item0.put("flag", "table");
							item0.put("no", tno);
						}
					}
					// A header in the row above at the table's first column is taken as its title
					// only when its colspan is present and equals headlength.
					if (i!=0){
						itemList = yz.get(i - 1);
						itemNo = itemNoByIndex(itemList, index0);
						if (itemNo != -1){
							item0 = itemList.get(itemNo);
							if (isHeader(item0)){
								if (item0.containsKey("colspan")){
									int colspan = (Integer) item0.get("colspan");
									if(colspan == headlength){
										item0.put("ok", true);
										item0.put("flag", "table");
										item0.put("no", tno);	
									}
								}								
							}
						}
					}	
					//表格标识完成
					
					
					
					isTableBegin = false;
					tno++;
					
				}
				//是否开始找表格
				
			}
		}
		//结束表格寻找
		
//		表格数量		
		int tabln = tno;

//-----------------------------------------------------------------------//
		int bno = 0;
//		找双层表头数据块
		for (int i=0;i<yz.size();i++){
			ye = yz.get(i);
			for(int j=0;j<ye.size();j++){
				item0 = ye.get(j);
				// Block search runs after tables, so headers already claimed by a table are
				// skipped here.
				if (isHeader(item0)){
					//index0字段索引
					index0 = (Integer) item0.get("index");
										
					//colspan 头跨列数
					int colspan = 1;
					if (item0.containsKey("colspan")){
						colspan = (Integer) item0.get("colspan");
					}
					if ((i+1)<yz.size()){
						itemList = yz.get(i + 1);
						itemNo = itemNoByIndex(itemList, index0);
						if (itemNo != -1){
							item1 = itemList.get(itemNo);
							//colspan 头跨列数 如果colspan不相等，那么肯定没有表格
							int colspan1 = 1;
							if (item1.containsKey("colspan")){
								colspan1 = (Integer) item1.get("colspan");
							}
							
							// A block starts when the next row has, at the header's column, an
							// unclaimed label-hidden text area of the same colspan (both default
							// to 1).
							if (isHideLabelArea(item1) && colspan1 == colspan){
								//发现了
								List<Map> block = new ArrayList<Map>();
								block.add(item0);
								block.add(item1);
								
								//寻找双行列不连续的块
								//index是找到需要标记的头的索引
								
								int rowspan = 1;
								if (item1.containsKey("rowspan")){
									rowspan = (Integer) item1.get("rowspan");
								}
								
								// Looks for more header and text-area pairs, starting below the
								// area's rowspan: an area in row 3 with rowspan 2 under a header
								// in row 2 sends the search to rows 5 and 6. Each pair must start
								// at the same column and keep the same colspan; the first mismatch
								// ends the block.
								for (int s=i+1+rowspan;s+1<yz.size();){									
									List<Map> rowi = yz.get(s);
									List<Map> nrowi = yz.get(s + 1);
									int no0 = itemNoByIndex(rowi, index0);
									int no1 = itemNoByIndex(nrowi, index0);
									
									if (no0 != -1 && no1 != -1){
										Map item00 = rowi.get(no0);
										Map item01 = nrowi.get(no1);
										
										//找跨度
										
										int colspan0 = 1;
										if (item00.containsKey("colspan")){
											colspan0 = (Integer) item00.get("colspan");
										}
										int colspan1j = 1;
										if (item01.containsKey("colspan")){
											colspan1j = (Integer) item01.get("colspan");
										}		
										
										if(isHeader(item00) && isHideLabelArea(item01) && colspan0 == colspan && colspan1j == colspan){
											block.add(item00);
											block.add(item01);
											//继续找
											rowspan = 1;
											if (item01.containsKey("rowspan")){
												rowspan = (Integer) item01.get("rowspan");
											}	
											s = (s + 1) + rowspan;
											continue;
										}										
									}
									break;									
								}
								//找到ok
								
								
								//进行标识
								for(int ii=0;ii<block.size();ii++){
									// Tagging uses the same keys as tables with flag "block",
									// which keeps these items out of the main list later.
									item0 = block.get(ii);
									item0.put("ok", true);
									item0.put("flag", "block");
									item0.put("no", bno);
								}
								
								//上一行如果存在有跨度及相同的头也标识
								if (i!=0){
									// A header directly above with the same width is also tagged
									// as part of the block.
									itemList = yz.get(i - 1);
									itemNo = itemNoByIndex(itemList, index0);
									if (itemNo != -1){
										item0 = itemList.get(itemNo);
										if (isHeader(item0)){
											int rospan = 1;
											if (item0.containsKey("colspan")){
												rospan = (Integer) item0.get("colspan");
											}
											if (rospan == colspan){
												item0.put("ok", true);
												item0.put("flag", "block");
												item0.put("no", bno);	
											}
										}
									}
								}								
																
								bno = bno + 1;
							}
						}						
					}					
				}				
				
			}
		}
		// tabln and blockn are the counts of tables and blocks found; each list index below equals
		// a no value.
		int blockn = bno;
		
//-----------------------------------------------------------------------//		

		//从原items中复制出来表和块-----
		
		List<Map> items2 = new ArrayList<Map>();
		
		// Each table and block list holds its members in their original items order, not in the
		// order they were found.
		List<List<Map>> tables = new ArrayList<List<Map>>();
		List<List<Map>> blocks = new ArrayList<List<Map>>();
		List<Map> listTb;
		//分别生成tables，blocks
		for (int i=0;i<tabln;i++){
			List<Map> aTable = new ArrayList<Map>();
			for(int j=0;j<items.size();j++){				
				item0 = items.get(j);
				if (item0.containsKey("flag")){
					String flag = (String)item0.get("flag");
					int no = (Integer)item0.get("no");
					if (flag.equals("table") && no == i){
						aTable.add(item0);
					}
				}
			}
			tables.add(aTable);
		}
		
		for (int i=0;i<blockn;i++){
			List<Map> aBlock = new ArrayList<Map>();
			for(int j=0;j<items.size();j++){				
				item0 = items.get(j);
				if (item0.containsKey("flag")){
					String flag = (String)item0.get("flag");
					int no = (Integer)item0.get("no");
					if (flag.equals("block") && no == i){
						aBlock.add(item0);
					}
				}
			}
			blocks.add(aBlock);
		}
		
		// Untagged items keep their places. A table's whole member list is inserted where the
		// first item tagged with the table number the counter expects appears; the other tagged
		// items are not added one by one.
		int nextTableNo = 0;
		for (int i=0;i<items.size();i++){
			item0 = items.get(i);
			if (!item0.containsKey("flag")){
				items2.add(item0);
			}
			else{
				String flag = (String)item0.get("flag");
				int no = (Integer)item0.get("no");
				if (flag.equals("table")&&no==nextTableNo){
					listTb = tables.get(nextTableNo);
					items2.addAll(listTb);
					nextTableNo++;
				}
			}
		}
		
		// Blocks are appended after all other items, whatever their place in the form.
		for (int i=0;i<blocks.size();i++){
			listTb = blocks.get(i);
			items2.addAll(listTb);
		}
		
		//-----------------
		for (int i=0;i<items2.size();i++){
			item0 = items2.get(i);
			// Renames and removals change the maps in place, so the items list shares these
			// changes.
			String xtype =(String) item0.get("xtype");
			
			// Number fields lose their decimal and sign settings.
			if(xtype.equals("tai_numberfield")){
				item0.remove("allowDecimals");
				item0.remove("decimalsPrecision");
				item0.remove("allowNegative");
			}else if(xtype.equals("tai_checkboxgroup")){
				// For checkbox and radio groups the group label becomes title, and each child's
				// boxLabel and inputValue become label and value.
				if(item0.containsKey("fieldLabel")){
					String fieldLabel = (String) item0.get("fieldLabel");
					item0.put("title",fieldLabel);
					item0.remove("fieldLabel");				
				}
				List<Map> items3= (List<Map>) item0.get("items");
				for(int j=0;j<items3.size();j++){
					Map item2= items3.get(j);
					String fieldLabel = (String) item2.get("boxLabel");
					item2.put("label",fieldLabel);
					item2.remove("boxLabel");
					String fieldValue = (String) item2.get("inputValue");
					item2.put("value",fieldValue);
					item2.remove("inputValue");
				}
			}else if(xtype.equals("tai_radiogroup")){
				if(item0.containsKey("fieldLabel")){
					String fieldLabel = (String) item0.get("fieldLabel");
					item0.put("title",fieldLabel);
					item0.remove("fieldLabel");				
				}
				List<Map> items3= (List<Map>) item0.get("items");
				for(int j=0;j<items3.size();j++){
					Map item2= items3.get(j);
					String fieldLabel = (String) item2.get("boxLabel");
					item2.put("label",fieldLabel);
					item2.remove("boxLabel");
					String fieldValue = (String) item2.get("inputValue");
					item2.put("value",fieldValue);
					item2.remove("inputValue");			
				}
			}else if(xtype.equals("tai_combo")){			
				// Each store entry is read as [value, text] and becomes an option map with text
				// and value keys.
				List<Map> options = new ArrayList<Map>();
				List<List<String>> store= (List<List<String>>) item0.get("store");
				for(int j=0;j<store.size();j++){
					List<String> store2= (List<String>) store.get(j);
					String value = store2.get(0);
					String text = store2.get(1);
					Map map = new HashMap();
					map.put("text",text);
					map.put("value",value);
					options.add(map);
				}				
				item0.put("options",options);
				item0.remove("store");			
			}
			// Grid and size keys are dropped, so the written items carry no layout.
			item0.remove("colspan");		
			item0.remove("rowspan");
			item0.remove("labelWidth");
			item0.remove("labelAlign");
			item0.remove("width");
			if(xtype.equals("tai_textarea") || xtype.equals("tai_htmleditor")){
				item0.remove("height");
			}else{
				item0.remove("height");
			}			
			// Other items get fieldLabel renamed to label; groups use title above and headers keep
			// fieldLabel.
			if((!xtype.equals("tai_radiogroup")) && (!xtype.equals("tai_checkboxgroup")) && (!xtype.equals("tai_header"))){
				if(item0.containsKey("fieldLabel")){
					String fieldLabel = (String) item0.get("fieldLabel");
					item0.put("label",fieldLabel);
					item0.remove("fieldLabel");				
				}			
			}
			// The working keys index and ok are removed, while flag and no stay on table and block
			// members.
			item0.remove("index");
			item0.remove("ok");
		}
		
		//生成touch文件
		
		Map touchForm = new HashMap();
		// Only the items list is written; the layout section is not carried over.
		touchForm.put("items",items2);	
		
		//写文件
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd"); 
		// A date formatter is set on the mapper before items are written.
		mapper.setDateFormat(sdf);
		
		formPath = "d:\\touch-xyz\\" + page + ".js";
		resource = new FileSystemResource(formPath);
		File ftouch = resource.getFile();
		
		mapper.writeValue(ftouch, touchForm);
	    
	}
	
	/**
	 * Returns the position within the row of the first item whose index equals the given column,
	 * or -1 when none starts there; items covered by a rowspan from above are not in the row, so
	 * they are never found.
	 */
	private int itemNoByIndex(List<Map> itemList,Integer index){
		int n = -1;
		
		Map item0;
		Integer index0;
		for (int k=0;k<itemList.size();k++){
			item0 = itemList.get(k);
			index0 = (Integer)item0.get("index");
			if (index0.equals(index)){
				n = k;
				break;
			}
		}
		
		return n;		
	}
	
	/**
	 * True only for a tai_header item not yet tagged ok.
	 */
	private boolean isHeader(Map item){
		boolean result = false;
		String xtype = (String)item.get("xtype");
		
		if (!item.containsKey("ok")){
			if (xtype.equals("tai_header")){
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * True for an unclaimed single-line input (text, number, date, time, combo or trigger) whose
	 * hideLabel is true; a missing hideLabel counts as false.
	 */
	private boolean isHideLabelText(Map item){
		boolean result = false;
		String xtype = (String)item.get("xtype");
		
		if (xtype.equals("tai_textfield")||xtype.equals("tai_numberfield")||xtype.equals("tai_datefield")||xtype.equals("tai_timefield")
				||xtype.equals("tai_combo")||xtype.equals("tai_trigger")){
			if (!item.containsKey("ok")){
				if (item.containsKey("hideLabel")){
					if ( (Boolean)item.get("hideLabel") ){
						result = true;
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Same test as isHideLabelText, but for text areas and HTML editors.
	 */
	private boolean isHideLabelArea(Map item){
		boolean result = false;
		String xtype = (String)item.get("xtype");
		
		if (xtype.equals("tai_textarea")||xtype.equals("tai_htmleditor")){
			if (!item.containsKey("ok")){
				if (item.containsKey("hideLabel")){
					if ( (Boolean)item.get("hideLabel") ){
						result = true;
					}
				}
			}
		}
		
		return result;
	}
	
}
