/*
 * Base JAX-RS resource giving an entity type create, read, update, delete and list endpoints, with
 * search left to subclasses. Each endpoint first checks a Shiro permission built from the entity
 * name, the resource path and an action. It then delegates to the injected AbstractService and
 * wraps the result in a Response. Ids in paths are parsed as UUIDs.
 */
package com.norrora.commons.server;

import com.norrora.commons.persistence.model.BaseEntity;
import com.norrora.commons.server.pagination.PagedList;
import com.norrora.commons.server.pagination.PaginationSearch;

import java.lang.reflect.ParameterizedType;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.shiro.SecurityUtils;

public abstract class AbstractResource<T extends BaseEntity,P extends PaginationSearch> {

    @Inject
    AbstractService<T> service;
    @Context
    HttpServletRequest httpRequest;


    private final String resourcePath = getClass().getAnnotation(Path.class).value().substring(1);
    private final String resource =  ((Class<?>)((ParameterizedType)this.getClass().getGenericSuperclass()).getActualTypeArguments()[0]).getSimpleName().toLowerCase();
    
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response insert(@Valid T obj) {
        SecurityUtils.getSubject().checkPermission(resource+":"+resourcePath+":write");

        obj = service.insert(obj);
        return Response.status(Response.Status.CREATED).entity(new Id(obj)).build();
    }
    
    @PUT
    @Path("/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response update(@PathParam("id") String id, @Valid T obj) {
        SecurityUtils.getSubject().checkPermission(resource+":"+resourcePath+":write");

        // The id from the path overrides any id in the body, so the entity updated is always the
        // one addressed by the URL.
        obj.setId(UUID.fromString(id));
        service.update(obj);
        return Response.ok().build();
    }
    
    @GET
    @Path("/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response get(@PathParam("id") String id) {
        SecurityUtils.getSubject().checkPermission(resource+":"+resourcePath+":read");
        // With a select parameter the projection-aware lookup is used; otherwise the full entity
        // is loaded.
        final String projectionParam = httpRequest.getParameter("select");
        if(projectionParam != null) {
            return Response.ok().entity(service.get(UUID.fromString(id),projectionParam)).build();
        }
        return Response.ok().entity(service.get(UUID.fromString(id))).build();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response list() {
        SecurityUtils.getSubject().checkPermission(resource+":"+resourcePath+":read");

        PagedList<T> list = null;
        Map<String, String[]> queryParams = httpRequest.getParameterMap();
        // A non-null parameter map, even an empty one, goes to the filtered list.
        if (queryParams != null) {
            list = service.list(queryParams);
        } else {
            list = service.list();
        }
        return Response.ok().entity(list).build();
    }
    
    @DELETE
    @Path("/{id}")
    public Response delete(@PathParam("id") String id) {
        SecurityUtils.getSubject().checkPermission(resource+":"+resourcePath+":delete");
        
        service.delete(UUID.fromString(id));
        return Response.ok().build();
    }

    @POST
    @Path("/search")
    @Produces(MediaType.APPLICATION_JSON)
    public abstract Response search(P paginationSearch);
    
}
