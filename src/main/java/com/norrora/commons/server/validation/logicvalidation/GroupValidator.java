/*
 * Combines several LogicValidator instances checking the same object type into one Validator. Each
 * run clears the shared error list, then runs the validators in the order they were added,
 * appending each one's errors right after it runs. Errors are therefore grouped by validator. test
 * reports whether the list stayed empty, and valid throws a LogicException carrying it.
 */
package com.norrora.commons.server.validation.logicvalidation;

import com.norrora.commons.server.validation.exception.LogicError;
import com.norrora.commons.server.validation.exception.LogicException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.Validate;

public class GroupValidator<T> implements Validator<T> {

    private final List<LogicValidator> validators;
    private final List<LogicError> errors;

    public GroupValidator() {
        validators = new  ArrayList<>();
        errors     = new ArrayList<>();
    }

    public GroupValidator add(LogicValidator<T> validator) {
        validators.add(validator);
        return this;
    }

    public GroupValidator remove(LogicValidator<T> validator) {
        validators.remove(validator);
        return this;
    }

    @Override
    final public void valid(T object) {
        if(!test(object)) {
            // LogicException copies the list into a new array, so the clear at the start of the
            // next run does not alter an exception already thrown.
            throw new LogicException(errors);
        }
    }

    @Override
    final public Boolean test(T object) {
        applyValidate(object);
        return errors.isEmpty();
    }

    protected void applyValidate(T object) {
        Validate.notNull(object, "Object cannot be null");
        errors.clear();
        validators.forEach((validator)-> {
            validator.applyValidate(object);
            errors.addAll(validator.getErrors());
        });
    }
}
