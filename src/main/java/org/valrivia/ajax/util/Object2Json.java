/*
 * Turns an object graph into JavaScript-literal text by recursion. getJsonString picks a format
 * from the runtime type and hands any unrecognised type to getClassString, which serializes each
 * field that has a matching public getter by passing the getter's result back to getJsonString.
 * Strings and dates are single-quoted, map and bean keys are bare, and list elements are separated
 * by CRLF. A per-thread identity set shared by both methods holds the beans whose getters are
 * running, so a bean that reaches itself throws instead of recursing forever.
 */
package org.valrivia.ajax.util;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Object2Json {

    /**
     * Follows every array or collection element and closing bracket; the comma trims below count
     * its two characters.
     */
    public static final String NEW_LINE = "\r\n";

    // The beans whose fields this thread is serializing, to stop at a back reference
    private final ThreadLocal<Set<Object>> visiting =
            ThreadLocal.withInitial(() -> Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>()));

    /**
     * An IllegalStateException from a cyclic bean passes straight out to the caller.
     */
    public String getJsonString(Object obj) {

        if (obj == null) {
            return "null";
        }
        StringBuffer stringBuffer = new StringBuffer();

        if (obj instanceof Number || obj instanceof Boolean) {
            stringBuffer.append(obj.toString());
        } else if (obj instanceof String || obj instanceof Date) {
            // Backslashes are escaped first so those added for quotes, CR and LF are not doubled;
            // a Date is written as its toString text.
            stringBuffer.append("'").append(obj.toString().replace("\\", "\\\\").replace("'", "\\'")
                    .replace("\r", "\\r").replace("\n", "\\n")).append("'");
        } else if (obj.getClass().isArray()) {
            stringBuffer.append("[");
            for (int index = 0; index < Array.getLength(obj); index++) {
                Object simpleObj = Array.get(obj, index);
                stringBuffer.append(getJsonString(simpleObj)).append(",").append(NEW_LINE);
            }
            // Each element ends with ",\r\n", so the last comma is three characters from the end:
            // "[1,\r\n2,\r\n" becomes "[1,\r\n2\r\n". An empty array leaves only "[" and nothing
            // is deleted.
            if (stringBuffer.length() > 3 && stringBuffer.charAt(stringBuffer.length() - 3) == ',') {
                stringBuffer.deleteCharAt(stringBuffer.length() - 3);
            }
            stringBuffer.append("]").append(NEW_LINE);
        } else if (obj instanceof Collection) {
            @SuppressWarnings("rawtypes")
            Collection list = (Collection) obj;
            stringBuffer.append("[");
            // Holds the collection's own monitor while iterating, which keeps out writers that
            // lock the same object.
            synchronized (list) {
                @SuppressWarnings("rawtypes")
                Iterator iter = list.iterator();
                while (iter.hasNext()) {
                    Object object = iter.next();
                    stringBuffer.append(getJsonString(object));
                    stringBuffer.append(",").append(NEW_LINE);
                }
            }
            if (stringBuffer.length() > 3 && stringBuffer.charAt(stringBuffer.length() - 3) == ',') {
                stringBuffer.deleteCharAt(stringBuffer.length() - 3);
            }
            stringBuffer.append("]").append(NEW_LINE);
        } else if (obj instanceof Map) {
            @SuppressWarnings("rawtypes")
            Map map = (Map) obj;
            @SuppressWarnings("rawtypes")
            Set entrys = map.entrySet();
            stringBuffer.append("{");

            synchronized (map) {
                @SuppressWarnings("rawtypes")
                Iterator iter = entrys.iterator();
                while (iter.hasNext()) {
                    @SuppressWarnings("rawtypes")
                    Map.Entry entry = (Map.Entry) iter.next();
                    // Keys go through toString, not getJsonString, and a null key throws
                    // NullPointerException. Entries have no line break, so the trim below checks
                    // the last character.
                    stringBuffer.append(entry.getKey().toString())
                            .append(":")
                            .append(getJsonString(entry.getValue()))
                            .append(",");
                }
            }
            if (stringBuffer.length() > 3 && stringBuffer.charAt(stringBuffer.length() - 1) == ',') {
                stringBuffer.deleteCharAt(stringBuffer.length() - 1);
            }
            stringBuffer.append("}");
        } else {
            stringBuffer.append("{").append(getClassString(obj)).append("}");
        }
        return stringBuffer.toString();
    }

    private String getClassString(Object obj) {
        // Identity membership, and obj stays in the set only while its getters' results are
        // serialized, so one bean may appear twice side by side but a bean containing itself fails
        // here.
        if (visiting.get().contains(obj)) {
            throw new IllegalStateException("Cyclic reference to " + obj.getClass().getName());
        }
        Class<?> clazz = obj.getClass();
        StringBuffer stringBuffer = new StringBuffer();
        Method[] methods = clazz.getMethods();
        Field[] fields = clazz.getDeclaredFields();
        List<Field> all = new ArrayList<Field>(Arrays.asList(fields));
        // A field name declared in both a class and a superclass is matched and written twice.
        for (Class<?> superclass = clazz.getSuperclass(); superclass != null; superclass = superclass.getSuperclass()) {
            all.addAll(Arrays.asList(superclass.getDeclaredFields()));
        }
        fields = all.toArray(new Field[all.size()]);
        // Serialize each declared field that has a matching public getter
        for (Field field : fields) {
            for (Method method : methods) {
                String methodName = method.getName();
                // Lowercases the fourth character, so getUserName gives userName and must equal
                // the field name exactly.
                if (methodName.startsWith("get") && methodName.length() > 3) {
                    String propertyName = String.valueOf(methodName.charAt(3)).toLowerCase()
                            + methodName.substring(4);

                    if (!propertyName.equals(field.getName())) {
                        continue;
                    }

                    try {
                        visiting.get().add(obj);
                        Object objField = method.invoke(obj);
                        String fieldString = field.getName() + ":" + getJsonString(objField);
                        stringBuffer.append(fieldString).append(",");
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    } finally {
                        visiting.get().remove(obj);
                    }
                }
            }
        }
        // "a:1,b:2," becomes "a:1,b:2"; a bean with no matched getters gives "".
        if(stringBuffer.length()>1&&stringBuffer.charAt(stringBuffer.length()-1)==','){
        	stringBuffer.deleteCharAt(stringBuffer.length()-1);
        }
        return stringBuffer.toString();
    }
}
