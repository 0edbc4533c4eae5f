/*
 * Builds an ordered map holding a bean, an int array and a null, then prints the JavaScript-style
 * text Object2Json produces for it.
 */
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.valrivia.ajax.util.Object2Json;

public class Example {

    public static class User {
        private String name = "Ann";
        private List<String> roles = Arrays.asList("admin", "editor");
        /**
         * Has no getter, so by the tests' expectations it is left out of the printed text.
         */
        private String password = "secret";

        public String getName() {
            return name;
        }

        public List<String> getRoles() {
            return roles;
        }
    }

    public static void main(String[] args) {
        // LinkedHashMap keeps insertion order, so keys print as user, scores, note.
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("user", new User());
        map.put("scores", new int[] {7, 9});
        map.put("note", null);
        System.out.println(new Object2Json().getJsonString(map));
    }
}
