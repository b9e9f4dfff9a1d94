/*
 * Keeps the current user's notion list and changes their password, taking the user and account id
 * from SysContext. Notions are Wordbook rows filtered by corp id and creator. openNotion joins
 * them in sequence order with ",,,", and updateNotion splits on the same separator to rewrite
 * them, so the two round-trip. Each method returns a map with a numeric "code", 100 on success.
 * Class-level @Transactional runs each public method in one transaction.
 */
package com.ralnozo.oa.my.service;

import com.ralnozo.oa.base.util.Encry;
import com.ralnozo.oa.base.util.SysContext;
import com.ralnozo.oa.organiz.dao.UserDao;
import com.ralnozo.oa.organiz.model.User;
import com.ralnozo.oa.work.dao.WordbookDao;
import com.ralnozo.oa.work.model.Wordbook;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
public class MyService {
	
	@Autowired
	private WordbookDao wordbookDao;
	@Autowired
	private UserDao userDao;
	
	public Map openNotion(){
		Map result = new HashMap();
		User user = SysContext.getUser();
		Long userid = user.getId();
		
		String accountId = SysContext.getAccountId();
		// The account id must be numeric, or Integer.valueOf throws NumberFormatException.
		Integer corpid = Integer.valueOf(accountId);
		
		String hql = "select wb.item from " + Wordbook.class.getName() + " wb where wb.corpid=? and wb.creator.id=? order by wb.sequence asc";
		List<String> list = wordbookDao.find(hql, corpid, userid);
		String items = "";
		for(int i=0; i<list.size(); i++){
			
			// The separator goes only between items, so ["a","b"] gives "a,,,b", and an empty list
			// gives "".
			if(i != 0){
				items += ",,,";
			}
			items += list.get(i);
			
		}
		
		result.put("code", 100);
		result.put("items", items);
		
		return result;
	}
	
	public Map updateNotion(String items){
		Map result = new HashMap();
		User user = SysContext.getUser();
		Long userid = user.getId();
		
		String accountId = SysContext.getAccountId();
		Integer corpid = Integer.valueOf(accountId);
		
		String hql = "from " + Wordbook.class.getName() + " wb where wb.corpid=? and wb.creator.id=?";
		List<Wordbook> list = wordbookDao.find(hql, corpid, userid);
		
		//清空
		for(int i=0; i<list.size(); i++){
			// Every existing row for this user and corp is deleted first, so the saved list
			// replaces the old one rather than merging with it.
			wordbookDao.delete(list.get(i).getId());
		}
		
		// items must be non-null; an empty string only clears the list.
		if(!items.equals("")){
			
			String[] arr = items.split(",,,");
			for(int i=0; i<arr.length; i++){
				String item = arr[i];
				
				Wordbook wb = wordbookDao.newEntity();
				// The array index becomes the sequence, so "a,,,b" is saved as a at 0 and b at 1,
				// the order openNotion reads back. An item that contains ",,," is split into two.
				wb.setSequence(i);
				wb.setCorpid(corpid);
				wb.setItem(item);
				wb.setCreator(user);
				wb.setScope(0);
				wordbookDao.save(wb);
				
			}
		}
		
		
		
		result.put("code", 100);
		
		return result;
	}
	
	public Map saveMyNotion(String notion){
		Map result = new HashMap();
		User user = SysContext.getUser();
		Long userid = user.getId();
		
		String accountId = SysContext.getAccountId();
		Integer corpid = Integer.valueOf(accountId);
		
		String hql = "from " + Wordbook.class.getName() + " wb where wb.corpid=? and wb.creator.id=?";
		int total = wordbookDao.getTotal(hql, corpid, userid);
		
		Wordbook wb = wordbookDao.newEntity();
		// The new row's sequence is the current row count, so with three rows it gets 3 and sorts
		// after the others.
		wb.setSequence(total);
		wb.setCorpid(corpid);
		wb.setItem(notion);
		wb.setCreator(user);
		wb.setScope(0);
		wordbookDao.save(wb);
		
		result.put("code", 100);
		
		return result;
	}
	
	public Map updatePassword(Map values){
		Map result = new HashMap();
		
		User user = SysContext.getUser();
		
		String old = (String) values.get("oldPassword");
		String new1 = (String) values.get("newPassword1");
		String new2 = (String) values.get("newPassword2");
		
		//1、开始验证密码
		String enOld = Encry.encryPassword(old);
		// The old password is checked first, so a wrong old password returns 50 even when the new
		// pair also differs.
		if(!user.getPassword().equals(enOld)){
			result.put("code", 50);
			return result;
		}
		
		//2、两次输入的新密码是否一致
		if(!new1.equals(new2)){
			// Code 0 means the two new passwords differ; nothing is saved.
			result.put("code", 0);
			return result;
		}
		
		//3、开始修改密码
		String enNew = Encry.encryPassword(new1);
		user.setPassword(enNew);
		userDao.update(user);
		
		result.put("code", 100);
		
		return result;
	}
	
}
