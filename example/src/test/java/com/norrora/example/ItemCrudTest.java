/*
 * Integration tests of the item endpoints against the running App and a database loaded from two
 * data sets, the authorization tables first and then the items. Three seeded items are used: Drill
 * bit and Hammer with quantity 3, and Saw with quantity 7, which is also the only inactive item.
 * TestNG priorities order the methods: the listing at priority 0 runs before the priority 1 tests
 * add a Chisel, so its counts of three still hold. The priority 2 test goes below HTTP and drives
 * ItemDAO directly, inside a hand-built Shiro subject and request context.
 */
package com.norrora.example;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import com.fasterxml.jackson.databind.JsonNode;
import com.norrora.commons.persistence.EbeanFactory;
import com.norrora.commons.test.DatabaseIntegrationTest;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.PersistenceException;

import org.apache.deltaspike.core.api.provider.BeanProvider;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.dbunit.database.IDatabaseConnection;
import org.jboss.weld.context.RequestContext;
import org.jboss.weld.context.unbound.UnboundLiteral;
import org.testng.annotations.Test;

/**
 * Runs as a service's test: the app through its main, the mocked user, data sets for the
 * authorization tables and the items.
 */
public class ItemCrudTest extends DatabaseIntegrationTest<App> {

    /**
     * An id already present among the seeded items, so posting a new item with it conflicts; the
     * listing also uses it as a supplierId filter value.
     */
    private static final String SAW = "dddddddd-0000-0000-0000-000000000002";

    @Override
    protected Set<String> getDataSetFiles() {
        // A LinkedHashSet keeps the files in load order, so the authorization data is loaded
        // before the items.
        return new LinkedHashSet<>(Arrays.asList("authorization.xml", "items.xml"));
    }

    /**
     * Runs a GET list with the given query string, requires status 200, and returns the names in
     * response order.
     */
    private List<String> names(String query) throws Exception {
        Http answer = Http.call("GET", baseUrl + "/items" + query, null);
        assertEquals(answer.status, 200, answer.body);
        List<String> names = new ArrayList<>();
        answer.json().get("list").forEach(item -> names.add(item.get("name").asText()));
        return names;
    }

    @Test(priority = 0)
    public void listFiltersPagesSortsAndSelects() throws Exception {
        // The name filter matches regardless of case: "sA" finds only Saw.
        assertEquals(names("?name=sA"), Arrays.asList("Saw"));
        assertEquals(names("?active=false"), Arrays.asList("Saw"));
        // A single quantity value selects the two items with quantity 3; sorting by name ascending
        // puts Drill bit before Hammer.
        assertEquals(names("?quantity=3&sort=name,asc"), Arrays.asList("Drill bit", "Hammer"));
        // Two quantity values select items having either value, so Saw (7) joins the two items
        // with quantity 3.
        assertEquals(names("?quantity=3,7&sort=name,desc"), Arrays.asList("Saw", "Hammer", "Drill bit"));
        // Two due dates select Drill bit and Hammer; sorting by date descending shows that Drill
        // bit has the later date.
        assertEquals(names("?dueDate=2026-12-01,2027-12-31&sort=dueDate,desc"), Arrays.asList("Drill bit", "Hammer"));
        // Repeated sort parameters apply in order: quantity descending puts Saw (7) first, and
        // name ascending then breaks the tie between the items with quantity 3.
        assertEquals(names("?sort=quantity,desc&sort=name,asc"), Arrays.asList("Saw", "Drill bit", "Hammer"));
        // a list for a type that no filter covers adds no condition, as one value of it does
        assertEquals(names("?supplierId=" + SAW + "," + SAW + "&sort=name,asc"), Arrays.asList("Drill bit", "Hammer", "Saw"));

        // Pages are zero-based: with a page size of 2, sorted by name, page 1 holds only the third
        // item, Saw.
        JsonNode page = Http.call("GET", baseUrl + "/items?page=1&pageSize=2&sort=name,asc&select=name", null).json();
        // totalCount counts every matching row, here 3, not only the rows on the returned page.
        assertEquals(page.get("totalCount").asInt(), 3);
        assertEquals(page.get("list").size(), 1);
        assertEquals(page.get("list").get(0).get("name").asText(), "Saw");
        // select=name returns only that field, so quantity comes back as JSON null.
        assertTrue(page.get("list").get(0).get("quantity").isNull());
        // With no paging parameters at all, the reported pageSize is 500.
        assertEquals(Http.call("GET", baseUrl + "/items", null).json().get("pageSize").asInt(), 500);

        // The POST search body takes the same paging and sort as the query string: a page size of
        // 2 sorted by name descending starts with Saw.
        JsonNode search = Http.call("POST", baseUrl + "/items/search",
                "{\"page\": 0, \"pageSize\": 2, \"sort\": [{\"field\": \"name\", \"dir\": \"desc\"}]}").json();
        assertEquals(search.get("list").get(0).get("name").asText(), "Saw");
        assertEquals(search.get("list").size(), 2);
    }

    @Test(priority = 1)
    public void createReadUpdateAndDeleteWithPermissions() throws Exception {
        // The name is sent with surrounding spaces; the string deserializer trims it, so it reads
        // back as "Chisel".
        Http created = Http.call("POST", baseUrl + "/items",
                "{\"name\": \"  Chisel \", \"quantity\": 11, \"dueDate\": \"2025-01-31\"}");
        assertEquals(created.status, 201, created.body);
        // The create response body holds only the new id, which is used to build the item URL.
        String url = baseUrl + "/items/" + created.json().get("id").asText();

        Http read = Http.call("GET", url, null);
        assertEquals(read.json().get("name").asText(), "Chisel");
        // The date comes back in the same ISO text it was sent in, because dates are written with
        // their toString.
        assertEquals(read.json().get("dueDate").asText(), "2025-01-31");
        assertTrue(Http.call("GET", url + "?select=name", null).json().get("quantity").isNull());

        // Edits the JSON that was read, so the PUT carries every field, including the id.
        String changed = read.body.replace("Chisel", "Wood chisel");
        assertEquals(Http.call("PUT", url, changed).status, 200);
        assertEquals(Http.call("GET", url, null).json().get("name").asText(), "Wood chisel");

        // delete is granted only through an inactive role
        assertEquals(Http.call("DELETE", url, null).status, 403);
        // Adds a profile_permission row with ids taken from the loaded data set, using the schema
        // name reported by the DbUnit connection. The ?::uuid casts turn the text parameters into
        // uuid values; the same DELETE then succeeds.
        IDatabaseConnection database = getConnection();
        try (Connection connection = database.getConnection();
                PreparedStatement grant = connection.prepareStatement("insert into " + database.getSchema()
                        + ".profile_permission (profile_id, permission_id) values (?::uuid, ?::uuid)")) {
            grant.setString(1, "bbbbbbbb-0000-0000-0000-000000000001");
            grant.setString(2, "cccccccc-0000-0000-0000-000000000003");
            grant.executeUpdate();
        }
        assertEquals(Http.call("DELETE", url, null).status, 200);
        // After the delete, reading the item gives an empty body.
        assertEquals(Http.call("GET", url, null).body, "");
    }

    @Test(priority = 1)
    public void refusedInputGivesTheMappedStatus() throws Exception {
        // A negative quantity fails ItemValidator; the 422 body lists the failing field together
        // with the message from the Valid annotation.
        Http negative = Http.call("POST", baseUrl + "/items", "{\"name\": \"Bad\", \"quantity\": -1}");
        assertEquals(negative.status, 422);
        assertEquals(negative.json().get(0).get("field").asText(), "quantity");
        assertEquals(negative.json().get(0).get("message").asText(), "Quantity must not be negative.");

        // Creating an item with an id that already exists is answered with 409.
        assertEquals(Http.call("POST", baseUrl + "/items", "{\"id\": \"" + SAW + "\", \"name\": \"Copy\"}").status, 409);

        // Each query is rejected with 422: a page that is not a number, a page size that is not an
        // integer, a sort with no direction, an unknown direction, a field or select containing a
        // semicolon, and an empty filter value.
        for (String query : new String[] { "page=x", "pageSize=1.5", "sort=name", "sort=name,sideways",
                "sort=name;drop,asc", "select=name;drop", "name=" }) {
            Http answer = Http.call("GET", baseUrl + "/items?" + query, null);
            assertEquals(answer.status, 422, query + " " + answer.body);
        }
    }

    @Test(priority = 2)
    public void aCommitRefusedByTheDatabaseReachesTheCaller() {
        // An authenticated Shiro subject whose session carries the tenant and user id attributes.
        Subject tester = new Subject.Builder(new DefaultSecurityManager()).authenticated(true)
                .principals(new SimplePrincipalCollection("tester", "test")).buildSubject();
        tester.getSession().setAttribute("tenant", "acme");
        tester.getSession().setAttribute("user_id", "33333333-3333-3333-3333-333333333333");
        // Binding the subject to the thread stands in for the login an HTTP request would normally
        // bring.
        ThreadContext.bind(tester);
        // Activates Weld's unbound request context so that request-scoped beans resolve outside an
        // HTTP request.
        BeanProvider.getContextualReference(RequestContext.class, false, UnboundLiteral.INSTANCE).activate();
        ItemDAO dao = BeanProvider.getContextualReference(ItemDAO.class);
        dao.beginTransaction();
        // Batch mode holds the insert in Ebean's batch, so the database refusal surfaces when the
        // transaction commits rather than at insert.
        BeanProvider.getContextualReference(EbeanFactory.class).getEbeanServer("acme").currentTransaction().setBatchMode(true);
        Item tooLong = new Item();
        // A 300-character name that the database refuses when the statement is finally executed.
        tooLong.setName(String.join("", Collections.nCopies(300, "x")));
        dao.insert(tooLong);
        expectThrows(PersistenceException.class, dao::commitTransaction);
    }
}
