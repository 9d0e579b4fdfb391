/*
 * Describes a FROM clause as an ordered mix of entity classes and raw SQL fragments.
 */
package shz.jdbc.sql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

public class MultiQueryWrapper {
    /**
     * Classes are stored rather than table names, so the caller's resolver decides the name each
     * time sql is rendered. join mutates and returns the same object, so a shared instance, such
     * as the example's static one, must be fully built before use.
     */
    public static class From {
        private final List<Object> parts = new ArrayList<>();

        public static From of(Class<?> cls, String alias) {
            final From from = new From();
            from.parts.addAll(Arrays.asList(cls, " " + alias));
            return from;
        }

        public From join(String type, Class<?> cls, String alias, String on) {
            parts.addAll(Arrays.asList(" " + type + " JOIN ", cls, " " + alias + " ON " + on));
            return this;
        }

        public String sql(Function<Class<?>, String> table) {
            // If the resolver returns sys_user and sys_dept, From.of(User, u).join(LEFT, Dept, d,
            // u.dept_id = d.id) renders sys_user u LEFT JOIN sys_dept d ON u.dept_id = d.id.
            return parts.stream().map(part -> part instanceof Class ? table.apply((Class<?>) part) : (String) part).collect(Collectors.joining());
        }
    }
}
