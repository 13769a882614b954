/*
 * Turns the query string of a GET request into Ebean where-conditions on a query for entity type
 * T. createGETQueryFilter validates the parameter map, matches each key to a field declared on the
 * entity class, splits the first value on commas and passes one value to addCondition or several
 * to addArrayCondition. Both pick the comparison from the field's Java type: text fields get a
 * case-insensitive contains and other scalars an equality, while several temporal values give a
 * between range and several other values an in-list. Temporal text is parsed by deserializer beans
 * looked up from the container on each call.
 */
package com.norrora.commons.persistence;

import com.avaje.ebean.Query;
import com.norrora.commons.persistence.validation.RestQueryValidator;
import com.norrora.commons.server.json.LocalDateDeserializer;
import com.norrora.commons.server.json.LocalTimeDeserializer;
import com.norrora.commons.server.json.OffsetDateTimeDeserializer;
import com.norrora.commons.server.json.OffsetTimeDeserializer;
import com.norrora.commons.server.validation.exception.LogicError;
import com.norrora.commons.server.validation.exception.LogicException;

import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.util.Map;

import javax.inject.Inject;

import org.apache.deltaspike.core.api.provider.BeanProvider;

public class RestQuery<T> {
    
    /**
     * Injected, so it is set only when the instance is created by the CDI container.
     */
    @Inject
    private RestQueryValidator validator;
        
    void createGETQueryFilter(Map<String, String[]> queryParams, Class<T> clazz, Query<T> query) {
        
        // Runs before any condition is added, so the whole map is checked before the query is
        // touched.
        validator.valid(queryParams);
        
        queryParams.forEach((key, restParams) -> {
            // getDeclaredFields returns only fields declared on clazz itself, so keys naming
            // inherited fields or no field at all add no condition.
            Field[] fields = clazz.getDeclaredFields();
            for (Field f : fields) {
                f.setAccessible(true);
                if (key.equals(f.getName())) {
                    if (restParams.length > 0) {
                        // Only the first value of a repeated parameter is used. For example,
                        // age=3,5 splits into two values and becomes an in-list, while name=ann
                        // stays single and becomes a contains test; a trailing comma as in age=3,
                        // is dropped by split and leaves one value.
                        String[] parameter = restParams[0].split(",");
                        try {
                            if (parameter.length == 1) {
                                addCondition(parameter[0], f, query);
                            } else {
                                addArrayCondition(parameter, f, query);
                            }
                        } catch (IOException e) {
                            // Only IOException from the temporal deserializers is caught here, and
                            // that parameter then adds no condition; parse errors from the number
                            // converters are unchecked and propagate.
                            e.printStackTrace();
                        }
                    }
                    // Stops at the first field with the key's name, since a field name is unique
                    // within one class.
                    break;
                }
            }


        });
    }

    /**
     * Reached only with two or more comma-separated values. The branches test isAssignableFrom in
     * order, so a field declared as a supertype such as Object matches the first branch that fits.
     */
    private void addArrayCondition(String[] parameters, Field f, Query<T> query) throws IOException {
        if (f.getType().isAssignableFrom(LocalDate.class)) {
            // Exactly two values form a range: from=a,b becomes between(from, a, b), with both
            // parsed by the same converter; a third value raises a LogicException keyed by the
            // field name.
            if (parameters.length > 2) {
                throw new LogicException(new LogicError(f.getName(), "Date parameters must not contain more than two values."));
            }
            query.where().between(f.getName(), convertLocalDate(parameters[0]), convertLocalDate(parameters[1]));
        } else if (f.getType().isAssignableFrom(LocalTime.class)) {
            if (parameters.length > 2) {
                throw new LogicException(new LogicError(f.getName(), "Date parameters must not contain more than two values."));
            }
            query.where().between(f.getName(), convertLocalTime(parameters[0]), convertLocalTime(parameters[1]));
        } else if (f.getType().isAssignableFrom(OffsetDateTime.class)) {
            if (parameters.length > 2) {
                throw new LogicException(new LogicError(f.getName(), "Date parameters must not contain more than two values."));
            }
            query.where().between(f.getName(), convertOffSetDateTime(parameters[0]), convertOffSetDateTime(parameters[1]));
        } else if (f.getType().isAssignableFrom(OffsetTime.class)) {
            if (parameters.length > 2) {
                throw new LogicException(new LogicError(f.getName(), "Date parameters must not contain more than two values."));
            }
            query.where().between(f.getName(), convertOffSetTime(parameters[0]), convertOffSetTime(parameters[1]));
        } else {
            // Scalar types go through paramArrayConverter, which parses every value with the same
            // rules addCondition uses for one.
            Object[] values = paramArrayConverter(parameters, f);
            // Types with no converter give no values and, as in addCondition, no condition.
            if (values.length > 0) {
                query.where().in(f.getName(), values);
            }
        }
    }

    /**
     * Handles a single value. Only wrapper types are tested, so a primitive int or boolean field
     * matches no branch and adds nothing, as does any type not listed.
     */
    private void addCondition(String parameter, Field f, Query<T> query)throws IOException {
        if (f.getType().isAssignableFrom(String.class)) {
            // Text is matched as a case-insensitive substring, not as an equality.
            query.where().icontains(f.getName(), parameter);
        } else if (f.getType().isAssignableFrom(Integer.class)) {
            query.where().eq(f.getName(), Integer.parseInt(parameter));
        } else if (f.getType().isAssignableFrom(Boolean.class)) {
            // parseBoolean yields true only for true in any letter case; any other text becomes
            // false rather than an error.
            query.where().eq(f.getName(), Boolean.parseBoolean(parameter));
        } else if (f.getType().isAssignableFrom(Float.class)) {
            query.where().eq(f.getName(), Float.parseFloat(parameter));
        } else if (f.getType().isAssignableFrom(Double.class)) {
            query.where().eq(f.getName(), Double.parseDouble(parameter));
        } else if (f.getType().isAssignableFrom(LocalDate.class)) {
            query.where().eq(f.getName(), convertLocalDate(parameter));
        } else if (f.getType().isAssignableFrom(LocalTime.class)) {
            query.where().eq(f.getName(), convertLocalTime(parameter));
        } else if (f.getType().isAssignableFrom(OffsetDateTime.class)) {
            query.where().eq(f.getName(), convertOffSetDateTime(parameter));
        } else if (f.getType().isAssignableFrom(OffsetTime.class)) {
            query.where().eq(f.getName(), convertOffSetTime(parameter));
        } else if (f.getType().isAssignableFrom(BigDecimal.class)) {
            query.where().eq(f.getName(), new BigDecimal(parameter));
        }
    }
    
    /**
     * Returns one converted value per input, in input order, or an empty array for an unsupported
     * type, which the caller takes as no condition.
     */
    private Object[] paramArrayConverter(String parameters[], Field f) {
        
        Object[] converted = new Object[parameters.length];
        if (f.getType().isAssignableFrom(String.class)) {
            // String values need no parsing, so the split array itself is returned and the
            // preallocated array goes unused.
            return parameters;
        } else if (f.getType().isAssignableFrom(Integer.class)) {
            for (int i = 0; i < parameters.length; i++) {
                converted[i] = Integer.parseInt(parameters[i]);
            }
            return converted;
        } else if (f.getType().isAssignableFrom(Boolean.class)) {
            for (int i = 0; i < parameters.length; i++) {
                converted[i] = Boolean.parseBoolean(parameters[i]);
            }
            return converted;
        } else if (f.getType().isAssignableFrom(Float.class)) {
            for (int i = 0; i < parameters.length; i++) {
                converted[i] = Float.parseFloat(parameters[i]);
            }
            return converted;
        } else if (f.getType().isAssignableFrom(Double.class)) {
            for (int i = 0; i < parameters.length; i++) {
                converted[i] = Double.parseDouble(parameters[i]);
            }
            return converted;
        } else if (f.getType().isAssignableFrom(BigDecimal.class)) {
            for (int i = 0; i < parameters.length; i++) {
                converted[i] = new BigDecimal(parameters[i]);
            }
            return converted;
        } else {
            return new Object[0];
        }
    }
    
    private LocalDate convertLocalDate(final String date) throws IOException {
        // The deserializer bean is looked up on every call, so a two-value range does two lookups.
        LocalDateDeserializer ld = BeanProvider.getContextualReference(LocalDateDeserializer.class);
        return ld.deserialize(date);
    }
    
    private LocalTime convertLocalTime(final String date) throws IOException {
        LocalTimeDeserializer ld = BeanProvider.getContextualReference(LocalTimeDeserializer.class);
        return ld.deserialize(date);
    }

    private OffsetDateTime convertOffSetDateTime(final String date) throws IOException {
        OffsetDateTimeDeserializer od = BeanProvider.getContextualReference(OffsetDateTimeDeserializer.class);
        return od.deserialize(date);
    }

    private OffsetTime convertOffSetTime(final String time) throws IOException {
        OffsetTimeDeserializer od = BeanProvider.getContextualReference(OffsetTimeDeserializer.class);
        return od.deserialize(time);
    }
}
