package com.norrora.commons.persistence;

import com.norrora.commons.persistence.model.BaseEntity;
import com.norrora.commons.server.pagination.PagedList;

import java.io.Serializable;
import java.util.UUID;

/**
 * Implementations must be Serializable, including their non-transient fields.
 */
public interface IDAO<T extends BaseEntity> extends Serializable {

	void beginTransaction();

	void commitTransaction();

	void insert(T entity);

	void update(T entity);

	/**
	 * Returns the number of rows removed; zero if the id matched nothing.
	 */
	Integer delete(UUID id);

	@Deprecated
	/**
	 * Warning, this removes the register permanently. Use it only if you're sure about it.
	 */
	Boolean delete(T entity);

	T findById(UUID id);

	PagedList<T> list();

}
