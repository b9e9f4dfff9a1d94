/*
 * Generic Hibernate DAO that each entity DAO subclasses. The constructor discovers the entity
 * class from the subclass's type argument, and every method works on the current session. Queries
 * are built either with positional binding (createQuery) or with named binding (createNamedQuery
 * with setNamedParam), and the paging and counting variants reuse those builders. getTotal pairs
 * with findByPage by deriving a count query from the same HQL through countHql.
 */
package com.ralnozo.oa.base.baseDao;

import com.ralnozo.oa.base.exception.BusinessException;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.hibernate.LockMode;
import org.hibernate.LockOptions;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/**
 * 通用Hibernate数据访问类，各实体的Dao继承该类。
 * HQL使用?位置参数（按顺序绑定）或:name命名参数（值可为集合或数组）。
 * 在服务的事务中调用时加入该事务，没有事务时自行开启。
 */
@Transactional
public class BaseDao<T> {

	@Autowired
	private SessionFactory sessionFactory;

	private Class<T> entityClass;

	@SuppressWarnings("unchecked")
	public BaseDao() {
		// Climbs the superclass chain until it meets BaseDao<X>, so a subclass of a subclass still
		// resolves X; e.g. UserDao extends BaseDao<User> gives User. A raw BaseDao has no type
		// argument: the chain ends in null and the next call fails with NullPointerException.
		Type type = getClass().getGenericSuperclass();
		while (!(type instanceof ParameterizedType)) {
			type = ((Class<?>) type).getGenericSuperclass();
		}
		entityClass = (Class<T>) ((ParameterizedType) type).getActualTypeArguments()[0];
	}

	protected Session getSession() {
		// Every read and write in this class goes through this session, so they all share the
		// caller's transaction and its first-level cache.
		return sessionFactory.getCurrentSession();
	}

	public T get(Serializable id) {
		return getSession().get(entityClass, id);
	}

	public List find(String hql, Object... params) {
		return createQuery(hql, params).list();
	}

	public T findUnique(String hql, Object... params) {
		// Only the first row is fetched, so extra matches are ignored rather than reported, and an
		// empty result gives null.
		List list = createQuery(hql, params).setMaxResults(1).list();
		return list.isEmpty() ? null : (T) list.get(0);
	}

	public T findUniqueByProperty(String propertyName, Object value) {
		// propertyName is put into the HQL text unchanged and must be a property path of the
		// entity; only value is bound as a parameter.
		return findUnique("from " + entityClass.getName() + " where " + propertyName + " = ?", value);
	}

	public List findByNamedParam(String hql, String paramName, Object value) {
		Query query = getSession().createQuery(hql);
		setNamedParam(query, paramName, value);
		return query.list();
	}

	public List findByNamedParams(String hql, Map<String, ?> params) {
		return createNamedQuery(hql, params).list();
	}

	public List findByPage(String hql, int start, int limit, Object... params) {
		// start is the zero-based offset of the first row and limit the most rows returned; e.g.
		// start 20 with limit 10 returns rows 21 to 30.
		return createQuery(hql, params).setFirstResult(start).setMaxResults(limit).list();
	}

	public List findByPageAndNamedParams(String hql, int start, int limit, Map<String, ?> params) {
		return createNamedQuery(hql, params).setFirstResult(start).setMaxResults(limit).list();
	}

	/**
	 * 与同一HQL返回的行数相同：去掉select子句和末尾的order by，改为select count(*)
	 */
	public int getTotal(String hql, Object... params) {
		// count(*) comes back as a Number and is narrowed with intValue.
		return ((Number) createQuery(countHql(hql), params).uniqueResult()).intValue();
	}

	public int getTotalByNamedParam(String hql, Map<String, ?> params) {
		return ((Number) createNamedQuery(countHql(hql), params).uniqueResult()).intValue();
	}

	public Serializable save(T entity) {
		return getSession().save(entity);
	}

	/**
	 * 新建的实体保存，游离的实体（如session中的当前用户）重新关联后更新
	 */
	public void update(T entity) {
		getSession().saveOrUpdate(entity);
	}

	/**
	 * 按最新提交的值重新读出该行并加行锁（select ... for update），锁到事务结束
	 */
	public void lockForUpdate(T entity) {
		getSession().refresh(entity, new LockOptions(LockMode.PESSIMISTIC_WRITE));
	}

	public void delete(Serializable id) {
		// Loads the entity first, so a missing id is a silent no-op rather than an error.
		Object entity = getSession().get(entityClass, id);
		if (entity != null) {
			getSession().delete(entity);
		}
	}

	public T newEntity() {
		try {
			// Needs a no-argument constructor that can be called; any reflective failure becomes
			// BusinessException B005.
			return entityClass.newInstance();
		} catch (Exception e) {
			throw new BusinessException("B005");
		}
	}

	private Query createQuery(String hql, Object... params) {
		Query query = getSession().createQuery(hql);
		// Binds params[i] to position i, in order. A null array, from an explicit null vararg,
		// binds nothing.
		for (int i = 0; params != null && i < params.length; i++) {
			query.setParameter(i, params[i]);
		}
		return query;
	}

	private Query createNamedQuery(String hql, Map<String, ?> params) {
		Query query = getSession().createQuery(hql);
		// params must not be null; an empty map leaves the query with no bindings.
		for (Map.Entry<String, ?> param : params.entrySet()) {
			setNamedParam(query, param.getKey(), param.getValue());
		}
		return query;
	}

	private void setNamedParam(Query query, String name, Object value) {
		// Collections and arrays go through setParameterList, so a single name can fill an in
		// (:name) list. Any other value, null included, is bound as a single parameter.
		if (value instanceof Collection) {
			query.setParameterList(name, (Collection) value);
		} else if (value instanceof Object[]) {
			query.setParameterList(name, (Object[]) value);
		} else {
			query.setParameter(name, value);
		}
	}

	/** 在括号外的第一个from前加select count(*)，并去掉括号外的order by */
	private static String countHql(String hql) {
		// The lowercased copy is used only for matching; the result is cut from the original hql,
		// so its case is kept.
		String lower = hql.toLowerCase();
		int depth = 0;
		int from = -1;
		int orderBy = -1;
		// Tracks parenthesis depth so that from and order by inside subqueries are ignored. A
		// keyword also needs a non-letter, non-digit before it, so a name such as datefrom does
		// not match. The first outer from is kept, while orderBy moves on to the last outer order
		// by.
		for (int i = 0; i < lower.length(); i++) {
			char c = lower.charAt(i);
			if (c == '(') {
				depth++;
			} else if (c == ')') {
				depth--;
			} else if (depth == 0 && (i == 0 || !Character.isLetterOrDigit(lower.charAt(i - 1)))) {
				if (from < 0 && lower.startsWith("from ", i)) {
					from = i;
				} else if (lower.startsWith("order ", i) && lower.substring(i + 6).trim().startsWith("by")) {
					orderBy = i;
				}
			}
		}
		// Example: "select w from Work w where w.x in (select y.id from Y y) order by w.id" gives
		// "select count(*) from Work w where w.x in (select y.id from Y y) ". With no outer "from
		// " (e.g. from followed by a line break) from stays -1 and substring throws
		// StringIndexOutOfBoundsException.
		return "select count(*) " + hql.substring(from, orderBy > from ? orderBy : hql.length());
	}
}
