/*
 * Runs LogicValidator subclasses whose annotated methods act as checks, each chosen by the HTTP
 * method of a proxied request, and gathers every failure into one LogicException. GroupValidator,
 * the query and projection validators, and the mappers that turn errors into 422 JSON are covered
 * too. A validator reads its request from a package-visible field, which on sets before any call.
 */
package com.norrora.commons.server.validation.logicvalidation;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.norrora.commons.persistence.validation.ProjectionValidator;
import com.norrora.commons.persistence.validation.RestQueryValidator;
import com.norrora.commons.server.validation.ConstraintViolationExceptionMapper;
import com.norrora.commons.server.validation.constraints.NotNull;
import com.norrora.commons.server.validation.exception.LogicError;
import com.norrora.commons.server.validation.exception.LogicException;
import com.norrora.commons.server.validation.exception.LogicExceptionMapper;
import com.norrora.commons.server.validation.logicvalidation.builderror.ListBuilderLogicError;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.validation.ConstraintViolationException;
import javax.validation.Validation;
import javax.ws.rs.core.Response;

import org.testng.annotations.Test;

public class LogicValidationTest {

    /**
     * Answers only getMethod; any other request call returns null.
     */
    static HttpServletRequest request(String method) {
        return (HttpServletRequest) Proxy.newProxyInstance(LogicValidationTest.class.getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (proxy, m, args) -> m.getName().equals("getMethod") ? method : null);
    }

    static <V extends LogicValidator<?>> V on(String method, V validator) {
        validator.request = request(method);
        return validator;
    }

    public static class Order {
        @NotNull
        String code;
        int amount;
    }

    /**
     * Checks may return Boolean, ValidObject or boolean, and a ValidObject's map becomes the
     * error's params. A method without an annotation is not run, as helper's false never fails a
     * call.
     */
    public static class OrderValidator extends LogicValidator<Order> {
        @Valid(field = "amount", message = "Must be positive.")
        public Boolean positive(Order order) {
            return order.amount > 0;
        }

        @Valid(field = "amount", message = "Too large.")
        public ValidObject limit(Order order) {
            return new ValidObject(order.amount < 100, Collections.singletonMap("max", 100));
        }

        /**
         * Always fails, but runs only for PUT.
         */
        @Valid(field = "code", message = "Only on update.", restMethods = "PUT")
        public boolean updateOnly(Order order) {
            return false;
        }

        /**
         * Adds errors built at run time, only for POST.
         */
        @DynamicValid(restMethods = "POST")
        public ListBuilderLogicError codes(Order order) {
            return new ListBuilderLogicError().addError(new LogicError("code", "Missing " + order.amount));
        }

        public boolean helper(Order order) {
            return false;
        }
    }

    /**
     * A check returning String makes valid throw a RuntimeException.
     */
    public static class BadValidator extends LogicValidator<Order> {
        @Valid(field = "x", message = "y")
        public String wrongType(Order order) {
            return "";
        }
    }

    @Test
    public void checksRunForTheirRestMethodsAndGatherEveryError() {
        Order order = new Order();
        order.amount = 500;
        // POST with amount 500: positive passes, limit fails with max 100, updateOnly is skipped
        // and codes adds 'Missing 500' with empty params, giving two errors.
        LogicException refused = expectThrows(LogicException.class, () -> on("POST", new OrderValidator()).valid(order));
        Map<String, LogicError> byMessage = new HashMap<>();
        for (LogicError error : refused.getErrors()) {
            byMessage.put(error.getMessage(), error);
        }
        assertEquals(byMessage.keySet().size(), 2);
        assertEquals(byMessage.get("Too large.").getParams().get("max"), 100);
        assertEquals(byMessage.get("Missing 500").getParams(), Collections.emptyMap());

        // The same validator answers false and then true once amount is 5, so a failed run leaves
        // nothing behind; a fresh validator reports no errors.
        OrderValidator reused = on("GET", new OrderValidator());
        assertFalse(reused.test(order));
        order.amount = 5;
        assertTrue(reused.test(order));
        assertEquals(on("PUT", new OrderValidator()).getErrors().size(), 0);
        order.amount = -1;
        // With amount -1 the PUT validator fails positive and updateOnly and the GET one fails
        // positive: three errors, and three again on a second call, so errors do not pile up.
        GroupValidator<Order> group = new GroupValidator<Order>().add(on("PUT", new OrderValidator())).add(on("GET", new OrderValidator()));
        assertEquals(expectThrows(LogicException.class, () -> group.valid(order)).getErrors().length, 3);
        assertEquals(expectThrows(LogicException.class, () -> group.valid(order)).getErrors().length, 3);

        expectThrows(RuntimeException.class, () -> on("GET", new BadValidator()).valid(order));
    }

    @Test
    public void restQueryAndProjectionValidatorsRefuseBadInput() {
        Map<String, String[]> params = new HashMap<>();
        params.put("name", new String[] { " " });
        params.put("page", new String[] { "1" });
        // On GET the blank name is refused under field name while page passes; on POST the query
        // is not checked.
        LogicException empty = expectThrows(LogicException.class, () -> on("GET", new RestQueryValidator()).valid(params));
        assertEquals(empty.getErrors().length, 1);
        assertEquals(empty.getErrors()[0].getField(), "name");
        assertTrue(on("POST", new RestQueryValidator()).test(params));

        // Comma-separated, dotted field names pass; a semicolon is refused under field select.
        assertTrue(on("GET", new ProjectionValidator()).test("name,address.city"));
        assertEquals(expectThrows(LogicException.class, () -> on("GET", new ProjectionValidator()).valid("name;drop"))
                .getErrors()[0].getField(), "select");
    }

    @Test
    public void errorsAreMappedTo422WithTheirList() throws Exception {
        LogicError error = new LogicError("amount", "Too large.");
        error.setValue("500");
        error.setParams(Collections.singletonMap("max", 100));
        // The entity is a JSON array string of errors keeping field, value and params.
        Response logic = new LogicExceptionMapper().toResponse(new LogicException(error));
        assertEquals(logic.getStatus(), 422);
        JsonNode logicBody = new ObjectMapper().readTree((String) logic.getEntity()).get(0);
        assertEquals(logicBody.get("field").asText(), "amount");
        assertEquals(logicBody.get("value").asText(), "500");
        assertEquals(logicBody.get("params").get("max").asInt(), 100);

        Order order = new Order();
        // code is null, so bean validation reports the NotNull violation; the mapper gives field
        // code, the text null as value and the message key itself as message.
        ConstraintViolationException violation = new ConstraintViolationException(
                Validation.buildDefaultValidatorFactory().getValidator().validate(order));
        Response bean = new ConstraintViolationExceptionMapper().toResponse(violation);
        assertEquals(bean.getStatus(), 422);
        JsonNode beanBody = new ObjectMapper().readTree((String) bean.getEntity()).get(0);
        assertEquals(beanBody.get("field").asText(), "code");
        assertEquals(beanBody.get("value").asText(), "null");
        assertEquals(beanBody.get("message").asText(), "javax.validation.constraints.NotNull.message");
    }
}
