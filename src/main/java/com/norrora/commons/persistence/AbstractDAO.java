/*
 * Generic Ebean data-access base for one entity type, running each operation on the Ebean server
 * of the current request's tenant. Writes are bracketed by beginTransaction and commitTransaction.
 * The parameter-driven list turns query strings into a RestQuery filter, paging, sorts and a
 * projection. Both list methods end in getPagedList, which applies order, projection and a clamped
 * page size before one paged query.
 */
package com.norrora.commons.persistence;

import com.avaje.ebean.EbeanServer;
import com.avaje.ebean.ExpressionFactory;
import com.avaje.ebean.Query;
import com.norrora.commons.persistence.model.BaseEntity;
import com.norrora.commons.persistence.validation.ProjectionValidator;
import com.norrora.commons.server.api.UserContext;
import com.norrora.commons.server.pagination.PagedList;
import com.norrora.commons.server.pagination.PaginationSearch;
import com.norrora.commons.server.pagination.Sort;
import com.norrora.commons.server.validation.exception.ConflictException;
import com.norrora.commons.server.validation.exception.LogicError;
import com.norrora.commons.server.validation.exception.LogicException;
import com.norrora.commons.server.validation.logicvalidation.LogicValidator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.sql.DataSource;

import org.apache.commons.lang.ArrayUtils;
import org.apache.deltaspike.core.api.provider.BeanProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequestScoped
abstract public class AbstractDAO<T extends BaseEntity> implements IDAO<T> {

	@Inject
	private EbeanFactory ebeanFactory;

	@Inject
	private UserContext userContext;

	@Inject
	private DataSourceConfig dataSource;

	@Inject
	private RestQuery<T> restQuery;

	private Logger logger = LoggerFactory.getLogger(getClass());

	protected Class<T> clazz;

	public abstract Class<T> getEntityClass();

	/**
	 * getEntityClass runs inside this constructor, before subclass field initializers and
	 * injection, so an override must not depend on either; returning a class literal works.
	 */
	public AbstractDAO() {
		if (clazz == null) {
			clazz = getEntityClass();
		}
	}

	@Override
	public void beginTransaction() {
		// Each ebeanServer() call looks up the current tenant's cached server. Begin, commit and
		// end therefore reach the same server and its thread-bound transaction, as long as the
		// tenant does not change in between.
		ebeanServer().beginTransaction();
	}

	/**
	 * A failed commit is rolled back, logged and rethrown; endTransaction runs in every case.
	 */
	@Override
	public void commitTransaction() {
		try {
			ebeanServer().commitTransaction();
		} catch (final Exception e) {
			// Ebean has already rolled back and dropped a transaction whose commit failed; a
			// rollbackTransaction here would throw IllegalStateException and hide this failure.
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			ebeanServer().endTransaction();
		}
	}

	@Override
	public void insert(final T entity) {
		// A null id skips the lookup; an id that findById already finds raises ConflictException
		// and nothing is inserted.
		if (entity.getId() != null && findById(entity.getId()) != null) {
			throw new ConflictException();
		}
		ebeanServer().insert(entity);
	}

	@Override
	public void update(final T entity) {
		ebeanServer().update(entity);
	}

	@Override
	public Integer delete(final UUID id) {
		return ebeanServer().delete(clazz, id);
	}

	@Override
	@Deprecated
	/**
	 * Warning, this removes the register permanently. Use it only if you're sure about it.
	 */
	public Boolean delete(final T entity) {
		return ebeanServer().delete(entity);
	}

	@Override
	public PagedList<T> list() {
		return getPagedList(ebeanServer().find(clazz), new PaginationSearch());
	}

	/**
	 * Only the first value of page, pageSize and select is read, while sort may repeat. For
	 * example, sort=name,desc&sort=id,asc orders by name descending, then by id ascending.
	 */
	public PagedList<T> list(final Map<String, String[]> queryParams) {
		final Query<T> query = find();

		// Adds basic predicate for all querys.
		restQuery.createGETQueryFilter(queryParams, clazz, query);

		int page = 0;
		int pageSize = 0;

		try {
			final String[] pageParam = queryParams.get("page");
			page = pageParam != null ? Integer.parseInt(pageParam[0]) : 0;
		} catch (final NumberFormatException nfe) {
			throw new LogicException(new LogicError("page", "Must be an Integer."));
		}

		try {
			final String[] pageSizeParam = queryParams.get("pageSize");
			pageSize = pageSizeParam != null ? Integer.parseInt(pageSizeParam[0]) : 0;
		} catch (final NumberFormatException nfe) {
			throw new LogicException(new LogicError("pageSize", "Must be an Integer."));
		}

		final PaginationSearch search = new PaginationSearch();
		search.setPage(page);
		search.setPageSize(pageSize);

		final String[] selectParam = queryParams.get("select");
		search.setSelect(selectParam != null ? selectParam[0] : null);

		final String[] multiSort = queryParams.get("sort");
		if (multiSort != null) {
			final List<Sort> sortList = new ArrayList<Sort>();
			for (int i = 0; i < multiSort.length; i++) {
				// Each value must split into exactly two comma parts, so "name" or "name,desc,x"
				// is rejected here; the direction itself is checked later in addOrderBy.
				final String[] sortParams = multiSort[i].split(",");
				if (sortParams.length != 2) {
					throw new LogicException(new LogicError("sort",
							"sort param must contain two values, being the first the field "
							+ "and the second the direction(asc or desc). Example: sort=description,desc"));
				}
				final Sort sort = new Sort();
				sort.setField(sortParams[0]);
				sort.setDir(sortParams[1]);
				sortList.add(sort);
			}
			search.setSort(sortList);
		}

		return getPagedList(query, search);
	}

	protected void bulkUpdate(final String bulkSql) {
		// Runs the given update statement against the current tenant's server for this entity
		// type; the affected-row count is discarded.
		ebeanServer().createUpdate(clazz, bulkSql).execute();
	}

	@Override
	public T findById(final UUID id) {
		return find().where().eq("id", id).findUnique();
	}

	public T findById(final UUID id, final String projection) {
		final Query<T> query = find();
		addProjection(query, projection);
		return query.where().eq("id", id).findUnique();
	}

	protected Query<T> find() {
		return ebeanServer().find(clazz);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void addProjection(final Query query, final String projection) {

		if (query != null && projection != null && !projection.trim().isEmpty()) {
			final LogicValidator<String> validator = BeanProvider.getContextualReference(ProjectionValidator.class);
			validator.valid(projection);

			final Set<String> selectFields = new HashSet<>();
			final Map<String, String> fetchFields = new HashMap<String, String>();

			final String[] fields = projection.split(",");

			for (int i = 0; i < fields.length; i++) {
				if (fields[i].contains(".")) {
					final String[] subFields = fields[i].split("\\.");
					final String fetchPath = String
							.join(".", (String[]) ArrayUtils.remove(subFields, subFields.length - 1));
					final String property = subFields[subFields.length - 1];
					final String fetchProperty = fetchFields.get(fetchPath) != null ? fetchFields.get(fetchPath) + ","
							+ property : property;
					fetchFields.put(fetchPath, fetchProperty);
				} else {
					selectFields.add(fields[i]);
				}
			}

			query.select(String.join(",", selectFields.toArray(new String[selectFields.size()])));

			fetchFields.forEach((key, value) -> {
				query.fetch(key, value);
			});

			query.setDisableLazyLoading(true);

		}
	}

	protected EbeanServer ebeanServer() {
		// The tenant comes from the request's UserContext, and EbeanFactory caches one server per
		// tenant, so repeated calls within a request are cheap.
		return ebeanFactory.getEbeanServer(userContext.getTenantId());
	}

	protected ExpressionFactory expr() {
		return ebeanServer().getExpressionFactory();
	}

	/**
	 * DataSourceConfig builds a new pool on every call, separate from the one behind
	 * ebeanServer(), so the caller owns it and its connections.
	 */
	protected DataSource getDataSource() {
		return dataSource.getInstance(userContext.getTenantId());
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected PagedList<T> getPagedList(final Query query, final PaginationSearch search) {
		addOrderBy(query, search);
		addProjection(query, search.getSelect());

		final int page = search.getPage();
		int pageSize = 500;
		if (search.getPageSize() > 0 && search.getPageSize() < 5000) {
			pageSize = search.getPageSize();
		} else if (search.getPageSize() >= 5000) {
			pageSize = 5000;
		}
		final com.avaje.ebean.PagedList<T> pagedList = query.setFirstRow(page * pageSize).setMaxRows(pageSize)
				.findPagedList();

		return new PagedList<T>(pagedList.getList(), pagedList.getTotalRowCount(), search.getPage(), pageSize);
	}

	@SuppressWarnings("rawtypes")
	private void addOrderBy(final Query query, final PaginationSearch search) {
		if (search.getSort() != null && search.getSort().size() > 0) {
			final List<Sort> sort = search.getSort();
			final StringBuilder orderBy = new StringBuilder();
			for (int i = 0; i < sort.size(); i++) {
				final Sort s = sort.get(i);
				final String field = s.getField() != null ? s.getField().trim() : null;
				final String dir = s.getDir() != null ? s.getDir().trim() : "";
				if (!isPropertyPath(field)) {
					throw new LogicException(new LogicError("sort", "Invalid sort field."));
				}
				if (!dir.isEmpty() && !dir.equalsIgnoreCase("asc") && !dir.equalsIgnoreCase("desc")) {
					throw new LogicException(new LogicError("sort", "Sort direction must be asc or desc."));
				}
				orderBy.append(field);
				if (!dir.isEmpty()) {
					orderBy.append(" ").append(dir.toLowerCase());
				}
				if (i < sort.size() - 1) {
					orderBy.append(", ");
				}
			}
			query.orderBy(orderBy.toString());
		}
	}

	/**
	 * Accepts dot-separated Java identifiers such as owner.name. The -1 limit keeps empty parts,
	 * so "owner.", ".name" and "a..b" fail, as does anything with spaces like "name desc".
	 */
	private static boolean isPropertyPath(final String field) {
		if (field == null || field.isEmpty()) {
			return false;
		}
		for (final String part : field.split("\\.", -1)) {
			if (part.isEmpty() || !Character.isJavaIdentifierStart(part.charAt(0))) {
				return false;
			}
			for (int i = 1; i < part.length(); i++) {
				if (!Character.isJavaIdentifierPart(part.charAt(i))) {
					return false;
				}
			}
		}
		return true;
	}
}
