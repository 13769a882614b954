/*
 * Chooses how LogicValidator treats one declared method, based on its annotations and return type.
 * @Valid is checked first, so a method carrying both annotations is handled as @Valid. Its return
 * type must be exactly ValidObject, Boolean or boolean; otherwise a RuntimeException is thrown at
 * validation time. Example: a @Valid method returning String fails here.
 */
package com.norrora.commons.server.validation.logicvalidation.validation;

import com.norrora.commons.server.validation.logicvalidation.DynamicValid;
import com.norrora.commons.server.validation.logicvalidation.Valid;
import com.norrora.commons.server.validation.logicvalidation.ValidObject;

import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;

public class ValidationFactory {

    public static <T> Validation<T> get(Method method, HttpServletRequest request) {
        if (method.isAnnotationPresent(Valid.class)) {
            Valid valid = method.getAnnotation(Valid.class);
            Class<?> returnType = method.getReturnType();
            // Compared by identity, so a method declared to return a subclass of ValidObject is
            // rejected.
            if (returnType == ValidObject.class) {
                return new ValidObjectValidation<>(method, valid, request);
            } else if (returnType == Boolean.class || returnType == boolean.class) {
                return new SimpleValidation<>(method, valid, request);
            } else {
                throw new RuntimeException(
                        String.format("Return type non valid to @%s. Return types valid : [{%s}, {%s}]",
                                Valid.class.getName(), ValidObject.class.getName(), Boolean.class.getName()));
            }
        }
        else if(method.isAnnotationPresent(DynamicValid.class))
            return new DynamicFieldValidation<>(method, request);
        else return new WithoutValidation<>();
    }
}
