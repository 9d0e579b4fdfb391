/*
 * Spring Boot sample wiring DefaultMpJdbcExecutor and MpGenerator to a sys_user table. It
 * registers an id producer and a fixed current-user id as beans, and declares a User entity on
 * BaseEntity, an empty Dept for joins, a join result type and a mapper. main inserts, updates and
 * deletes users through the mapper and prints the stored rows. It then queries the users through
 * the executor with a Java filter, in-memory paging, a join and database paging. Finally it
 * generates sources for sys_user and prints the generated entity.
 */
package example;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.ibatis.annotations.Mapper;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.jdbc.core.JdbcTemplate;

import shz.id.IdProducer;
import shz.jdbc.PageInfo;
import shz.jdbc.sql.MultiQueryWrapper.From;
import shz.mpjdbc.BaseEntity;
import shz.mpjdbc.CurrentUserIdProvider;
import shz.mpjdbc.DefaultMpJdbcExecutor;
import shz.mpjdbc.MpGenerator;
import shz.mpjdbc.page.SpecialPageVo;

@SpringBootApplication
public class ExampleApplication {
    /**
     * Shared join of users to their departments on u.dept_id; the u and d aliases are what the
     * where text and UserDeptBo's columns refer to.
     */
    static final From USER_DEPT = From.of(User.class, "u").join("LEFT", Dept.class, "d", "u.dept_id = d.id");

    @Bean
    IdProducer<Long, Void> idProducer() {
        // next is bound to incrementAndGet, so ids start at 101.
        return new AtomicLong(100)::incrementAndGet;
    }

    @Bean
    CurrentUserIdProvider<Long> currentUserIdProvider() {
        // The tests expect create_id and update_id to be 7 wherever these columns are auto-filled.
        return () -> 7L;
    }

    @TableName("sys_user")
    public static class User extends BaseEntity<Long> {
        /**
         * Maps userName to the name column instead of user_name.
         */
        @TableField("name")
        String userName;
        Integer age;
        Long deptId;
        /**
         * exist = false marks note as not a table column.
         */
        @TableField(exist = false)
        String note;

        User() {
        }

        User(String userName, Integer age, Long deptId) {
            this.userName = userName;
            this.age = age;
            this.deptId = deptId;
        }

        @Override
        public String toString() {
            return userName;
        }
    }

    @TableName("sys_dept")
    public static class Dept {
    }

    public static class UserDeptBo {
        /**
         * The column is qualified by the join alias, so it resolves inside USER_DEPT.
         */
        @TableField("u.name")
        String userName;
        @TableField("d.name")
        String deptName;

        @Override
        public String toString() {
            return userName + "@" + deptName;
        }
    }

    @Mapper
    public interface UserMapper extends BaseMapper<User> {
    }

    public static void main(String[] args) throws Exception {
        final ApplicationContext context = SpringApplication.run(ExampleApplication.class, args);
        final UserMapper userMapper = context.getBean(UserMapper.class);
        final DefaultMpJdbcExecutor executor = context.getBean(DefaultMpJdbcExecutor.class);
        final User ann = new User("Ann", 31, 1L), bob = new User("Bob", 25, 2L), cat = new User("Cat", 40, 1L);
        for (User user : Arrays.asList(ann, bob, cat)) System.out.println("insert " + userMapper.insert(user) + ": " + user);
        // bob changes only in memory until updateById writes him; cat is then deleted.
        bob.age = 26;
        System.out.println("update: " + userMapper.updateById(bob) + ", delete: " + userMapper.deleteById(cat));
        context.getBean(JdbcTemplate.class).queryForList("SELECT * FROM sys_user").forEach(row -> System.out.println("stored: " + row));

        System.out.println("age > 30: " + executor.filter(User.class, user -> user.age > 30));
        // Sorts by descending age in Java and maps each user to a name before paging with the
        // default page 1 of 10.
        final SpecialPageVo.Vo<String> names = executor.page(User.class, new SpecialPageVo(), (a, b) -> b.age - a.age, new QueryWrapper<>().eq("del_flag", 0), user -> user.userName);
        System.out.println("names by age: " + names.getTotal() + " " + names.getList());
        final QueryWrapper<?> alive = new QueryWrapper<>().eq("u.del_flag", 0);
        System.out.println("join: " + executor.selectList(UserDeptBo.class, USER_DEPT, alive, Arrays.asList("u.name")));
        // Asks for page 2 with one row per page, which is the second user in u.name order.
        final PageInfo<UserDeptBo> page = executor.page(UserDeptBo.class, new PageInfo<>(2, 1), USER_DEPT, alive, Arrays.asList("u.name"));
        System.out.println("join page 2: " + page.getTotal() + " " + page.getData());

        // Reads sys_user's metadata through the executor and writes sources under
        // target/generated/com/example/sys.
        new MpGenerator("com.example", "sys", executor).generate("target/generated", "sys_user");
        System.out.println(new String(Files.readAllBytes(Paths.get("target/generated/com/example/sys/domain/entity/SysUser.java"))));
    }
}
