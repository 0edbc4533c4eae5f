/*
 * Pins down the text Object2Json emits for nulls, numbers, booleans, strings, dates, arrays,
 * collections, maps and getter-based beans. The output is JavaScript-like rather than strict JSON:
 * keys are unquoted, strings take single quotes, and array and collection output carries CRLF
 * breaks while maps and beans stay on one line. Beans contribute only fields whose getter exists
 * and returns normally, and a bean that refers back to itself must raise IllegalStateException.
 */
package org.valrivia.ajax.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class Object2JsonTest {

    /**
     * One converter serves every test, so it must keep no state between calls, including after a
     * failed call.
     */
    private final Object2Json json = new Object2Json();

    public static class Order {
        private String name = "box";
        private List<Integer> items = Arrays.asList(1, 2);
        private Map<String, Object> tags = Collections.<String, Object>singletonMap("color", "red");

        public String getName() {
            return name;
        }

        public List<Integer> getItems() {
            return items;
        }

        public Map<String, Object> getTags() {
            return tags;
        }
    }

    public static class Partial {
        private int shown = 1;
        /**
         * No getter, so it must not appear in the output.
         */
        private int hidden = 2;
        /**
         * Its getter always throws, and the expected text shows such a field is dropped rather
         * than failing the whole call.
         */
        private String broken;
        private String last = "z";

        public int getShown() {
            return shown;
        }

        public String getBroken() {
            throw new IllegalStateException("getter fails");
        }

        public String getLast() {
            return last;
        }
    }

    public static class Node {
        private Node next;

        public Node getNext() {
            return next;
        }
    }

    @Test
    public void beanWithListAndMap() {
        // Fields follow declaration order; the nested list keeps its CRLF breaks while the nested
        // map does not.
        assertEquals("{name:'box',items:[1,\r\n2\r\n]\r\n,tags:{color:'red'}}", json.getJsonString(new Order()));
        // The anonymous subclass declares no fields of its own yet yields identical text, so
        // inherited fields must be read too.
        assertEquals(json.getJsonString(new Order()), json.getJsonString(new Order() {}));
    }

    @Test
    public void scalars() {
        Date date = new Date(0);
        assertEquals("null", json.getJsonString(null));
        assertEquals("1.5", json.getJsonString(1.5));
        assertEquals("true", json.getJsonString(true));
        assertEquals("'hi'", json.getJsonString("hi"));
        // Quote, backslash, CR and LF are each escaped with a backslash.
        assertEquals("'it\\'s \\\\ a\\r\\nb'", json.getJsonString("it's \\ a\r\nb"));
        // Dates fall back to their toString() text wrapped in quotes.
        assertEquals("'" + date + "'", json.getJsonString(date));
    }

    @Test
    public void arraysAndCollections() {
        assertEquals("[1,\r\n2\r\n]\r\n", json.getJsonString(new int[] {1, 2}));
        assertEquals("[[1\r\n]\r\n,\r\n[]\r\n\r\n]\r\n", json.getJsonString(new int[][] {{1}, {}}));
        assertEquals("[]\r\n", json.getJsonString(new Object[0]));
        assertEquals("['a',\r\nnull\r\n]\r\n", json.getJsonString(Arrays.asList("a", null)));
    }

    @Test
    public void maps() {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        assertEquals("{}", json.getJsonString(map));
        map.put("a", 1);
        map.put("b", "x");
        map.put("c", null);
        assertEquals("{a:1,b:'x',c:null}", json.getJsonString(map));
    }

    @Test
    public void beanSkipsFieldsWithoutWorkingGetter() {
        assertEquals("{shown:1,last:'z'}", json.getJsonString(new Partial()));
    }

    @Test
    public void repeatedBeanIsWrittenButBackReferenceFails() {
        Node node = new Node();
        // The same bean twice in a list is not a cycle and is written both times.
        assertEquals("[{next:null},\r\n{next:null}\r\n]\r\n", json.getJsonString(Arrays.asList(node, node)));
        // Now next points at itself, forming a cycle that must end in IllegalStateException
        // instead of endless recursion.
        node.next = node;
        try {
            json.getJsonString(node);
            fail();
        } catch (IllegalStateException expected) {
        }
        // Breaking the cycle checks the earlier failure left nothing behind in the shared
        // converter.
        node.next = null;
        assertEquals("{next:null}", json.getJsonString(node));
    }
}
