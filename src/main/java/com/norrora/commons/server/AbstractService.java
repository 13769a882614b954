/*
 * Base service for an entity type. Insert and update are checked by the injected LogicValidator
 * before the injected AbstractDAO writes them, while delete, list and get go straight to the DAO
 * with no validation.
 */
package com.norrora.commons.server;

import com.norrora.commons.persistence.AbstractDAO;
import com.norrora.commons.persistence.model.BaseEntity;
import com.norrora.commons.server.pagination.PagedList;
import com.norrora.commons.server.validation.logicvalidation.LogicValidator;

import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

public abstract class AbstractService<T extends BaseEntity> {

    @Inject
    private AbstractDAO<T> dao;
    
    @Inject
    private LogicValidator<T> validator;
    
    public T insert(T obj){
        validator.valid(obj);
        dao.insert(obj);
        // The same instance passed in is returned, after the DAO has written it.
        return obj;
    }

    public void update(T obj) {
        validator.valid(obj);
        dao.update(obj);
    }

    public void delete(UUID id) {
        dao.delete(id);
    }

    public PagedList<T> list() {
        return dao.list();
    }

    public PagedList<T> list(Map<String, String[]> queryParams) {
        return dao.list(queryParams);
    }

    public T get(UUID id) {
        return dao.findById(id);
    }
    
    public T get(UUID id, String projection) {
        return dao.findById(id,projection);
    }
           
}
