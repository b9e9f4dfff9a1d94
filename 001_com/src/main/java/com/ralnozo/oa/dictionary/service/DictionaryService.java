/*
 * Hands out and previews per-account code numbers built from Watersn rows, and reads Itembook
 * entries. Each query is scoped to the account id from SysContext. generateWatersn advances a
 * row's serial number and saves it, so every call uses up a number; getWatersnConfirm wraps that
 * call in a result map. getWatersn only computes the would-be next value and writes nothing.
 * Result maps carry code 100 whether or not a row matched.
 */
package com.ralnozo.oa.dictionary.service;

import com.ralnozo.oa.base.util.SysContext;
import com.ralnozo.oa.dictionary.dao.ItembookDao;
import com.ralnozo.oa.dictionary.dao.WatersnDao;
import com.ralnozo.oa.dictionary.model.Itembook;
import com.ralnozo.oa.dictionary.model.Watersn;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
public class DictionaryService {
	@Autowired
	private WatersnDao watersnDao;
	
	@Autowired
	private ItembookDao itembookDao;
	
	//生成代码
	@SuppressWarnings("rawtypes")
	public String generateWatersn(String catesn,String typesn) {
		// Scoping by account gives two accounts with the same catesn and typesn separate counters.
		String corpid = SysContext.getAccountId();
		// Stays empty when no row matches, so callers get "" rather than an error.
		String currentval="";
		String hql = "from com.ralnozo.oa.dictionary.model.Watersn as ws where ws.corpid=? and ws.catesn=? and ws.typesn=?";
		List list = this.watersnDao.find(hql,new Object[] { corpid, catesn, typesn });
		if (list.size() != 0) {
			// If several rows share the keys, only the first one returned is advanced.
			Watersn watersn = (Watersn) list.get(0);
			// 读最新提交的号并锁住该行到事务结束，同时取号的请求依次取得下一个号
			this.watersnDao.lockForUpdate(watersn);
			
			String typicalcode = watersn.getTypicalcode();
			String year = watersn.getYear();
			String serialno = watersn.getSerialno();
			
			// serialno must hold a decimal integer or Integer.valueOf throws
			// NumberFormatException; zero padding is lost, e.g. "07" becomes 8, not "08".
			int no = Integer.valueOf(serialno).intValue() + 1;
			serialno = String.valueOf(no);
			
			watersn.setSerialno(serialno);
			
			// Plain concatenation: typicalcode "AB", year "24" and the new serialno "8" give
			// "AB248".
			currentval = typicalcode + year + serialno;
			watersn.setCurrentval(currentval);
			// Saving the advanced serial is what gives the next caller the following number.
			this.watersnDao.update(watersn);
		}
		return currentval;
	}
	public Map getWatersnConfirm(String catesn,String typesn) {
		Map result = new HashMap();
		
		// Goes through generateWatersn, so confirming uses up a number; an empty currentval means
		// no matching row.
		String currentval = generateWatersn(catesn,typesn);
		
		result.put("code", Integer.valueOf(100));
		result.put("currentval", currentval);
		return result;
	}
	/**
	 * Returns title and data of the first Itembook row for the account and cateid, or empty
	 * strings when there is none.
	 */
	public Map getItembook(String cateid) {
		Map result = new HashMap();
		String corpid = SysContext.getAccountId();
		
		String title = "";
		String data = "";
		
		String hql = "from com.ralnozo.oa.dictionary.model.Itembook as ib where ib.corpid=? and ib.cateid=?";
		@SuppressWarnings("rawtypes")
		List list = this.itembookDao.find(hql,new Object[] { corpid, cateid });
		if (list.size() != 0) {
			Itembook ib = (Itembook) list.get(0);
			title = ib.getTitle();
			data = ib.getData();
		}
		
		result.put("code", Integer.valueOf(100));
		result.put("title", title);
		result.put("data", data);
		return result;
	}
	/**
	 * 获得生成代码的字典表
	 * @param catesn
	 * @param typesn
	 * @param filetype
	 * @return
	 */
	@SuppressWarnings("rawtypes")
	public Map getWatersn(String catesn,String typesn,String filetype) {
		String corpid = SysContext.getAccountId();
		Map result = new HashMap();
		List list = null;
		
		// The trailing space after the account filter lets each branch append its clauses
		// directly; the aliases text1, text2 and no feed the preview loop below.
		String hql = "select new map(ws.category as category,ws.catesn as catesn,ws.filetype as filetype,ws.typesn as typesn,ws.typicalcode as text1,ws.year as text2,ws.serialno as no) from com.ralnozo.oa.dictionary.model.Watersn as ws where ws.corpid=? ";
		// "00" as catesn selects every row of the account, ordered by category then type code.
		if (catesn.equals("00")) {
			hql = hql + "order by ws.catesn asc,ws.typesn asc";
			list = this.watersnDao.find(hql,new Object[] { corpid });
		} else if (typesn.equals("00")) {
			// With "00" as typesn and a filetype given, the type code comes from the first row
			// matching category and filetype; it is returned as "typesn" and narrows the list.
			if(!filetype.equals("")) {
				String hql000 = "from com.ralnozo.oa.dictionary.model.Watersn as ws where ws.corpid=? and ws.catesn=? and ws.filetype=?";
				List list000 = this.watersnDao.find(hql000,new Object[] { corpid, catesn, filetype });
				if(list000.size() != 0) {
					Watersn ws = (Watersn) list000.get(0);
					String typesn000 = ws.getTypesn();
					result.put("typesn", typesn000);
					hql = hql + "and ws.catesn=? and ws.typesn=?";
					list = this.watersnDao.find(hql,new Object[] { corpid, catesn, typesn000 });
				}
			}
			// Reached when filetype is empty or matched no row; all types of the category are then
			// listed.
			if(list == null) {
				hql = hql + "and ws.catesn=? order by ws.typesn asc";
				list = this.watersnDao.find(hql,new Object[] { corpid, catesn });
			}
		} else {
			hql = hql + "and ws.catesn=? and ws.typesn=?";
			list = this.watersnDao.find(hql,new Object[] { corpid, catesn, typesn });
		}
		if ((list != null) && (list.size() != 0)) {
			for (int i = 0; i < list.size(); i++) {
				Map map = (Map) list.get(i);
				String text1 = (String) map.get("text1");
				String text2 = (String) map.get("text2");
				String no = (String) map.get("no");
				// Previews the next value without saving it: text1 "AB", text2 "24", no "7" give
				// "AB248", the value a later generateWatersn call would return if no other call
				// takes it first.
				int no1 = Integer.valueOf(no).intValue() + 1;
				String currentval = text1 + text2 + String.valueOf(no1);
				map.put("currentval", currentval);
			}
		}
		result.put("code", Integer.valueOf(100));
		result.put("list", list);
		return result;
	}
}
