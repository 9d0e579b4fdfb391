/*
 * Spring Boot tests against the sample's sys_user data. Before each test the table is cleared and
 * reseeded with five users, one of them without a department. The tests check three areas:
 * MyBatis-Plus audit filling and logical deletion through the mapper; the executor's filter,
 * in-memory paging, joins, database paging and error wrapping; and that MpGenerator writes sources
 * which javac compiles. The expected join output takes department 1 to be Sales and department 2
 * to be Research.
 */
package example;

import static example.ExampleApplication.USER_DEPT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

import example.ExampleApplication.User;
import example.ExampleApplication.UserDeptBo;
import example.ExampleApplication.UserMapper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Properties;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

import shz.jdbc.PageInfo;
import shz.mpjdbc.DefaultMpJdbcExecutor;
import shz.mpjdbc.MpGenerator;
import shz.mpjdbc.page.SpecialPageVo;

@SpringBootTest
class ExampleApplicationTest {
    @Autowired
    UserMapper userMapper;
    @Autowired
    DefaultMpJdbcExecutor executor;
    @Autowired
    JdbcTemplate jdbc;

    @BeforeEach
    void users() {
        // Raw SQL clears every row, including logically deleted ones, so each test starts from the
        // same five users.
        jdbc.update("DELETE FROM sys_user");
        Arrays.asList(new User("Ann", 31, 1L), new User("Bob", 25, 2L), new User("Cat", 40, 1L), new User("Dan", 35, null), new User("Eva", 28, 2L)).forEach(userMapper::insert);
    }

    @Test
    void fillsAuditColumnsAndDeletesLogically() {
        final User fay = new User("Fay", 50, 1L);
        // Presetting id and createId checks that values already set are kept rather than
        // overwritten by the fills.
        fay.id = 5L;
        fay.createId = 9L;
        userMapper.insert(fay);
        userMapper.updateById(fay);
        userMapper.deleteById(fay);
        // Exactly two rows must match: Ann, with a produced id, create_id 7 and no update time;
        // and Fay, with her own id 5 and create_id 9, update_id 7 from the update, and del_flag 1
        // from the delete.
        assertEquals(2, jdbc.queryForObject("SELECT COUNT(*) FROM sys_user WHERE create_time IS NOT NULL AND (name = 'Ann' AND id > 100 AND create_id = 7 AND update_time IS NULL"
                + " OR id = 5 AND create_id = 9 AND update_id = 7 AND update_time IS NOT NULL AND del_flag = 1)", Integer.class));
        // Six rows exist, but the mapper is expected to hide the logically deleted Fay.
        assertEquals(5, userMapper.selectList(null).size());
    }

    @Test
    void queriesEntitiesAndJoins() {
        // Users over 30 are Ann 31, Cat 40 and Dan 35; age DESC orders them Cat, Dan, Ann.
        assertEquals("[Cat, Dan, Ann]", executor.filter(User.class, user -> user.age > 30, null, Arrays.asList("age DESC")).toString());
        final SpecialPageVo pageParam = new SpecialPageVo();
        pageParam.setPageSize(1);
        pageParam.setPageNum(2);
        // Departments 1 and 2 hold Ann, Bob, Cat and Eva. The expected total of 2 means only Cat
        // and Eva match the name filter, and both pass age > 26. Ascending age gives Eva 28, then
        // Cat 40, so page 2 of size 1 is Cat.
        final SpecialPageVo.Vo<String> names = executor.page(User.class, pageParam, user -> user.age > 26, (a, b) -> a.age - b.age, Arrays.asList("name", "age"),
                new QueryWrapper<User>().in("dept_id", 1, 2).like("name", "a"), user -> user.userName);
        assertEquals("2 [Cat]", names.getTotal() + " " + names.getList());

        final QueryWrapper<?> hasDept = new QueryWrapper<>().isNotNull("d.name");
        // Dan has no department, so the left join gives him a null d.name and he is excluded,
        // leaving four rows in descending name order.
        assertEquals("[Eva@Research, Cat@Sales, Bob@Research, Ann@Sales]", executor.selectList(UserDeptBo.class, USER_DEPT, hasDept, Arrays.asList("u.name DESC")).toString());
        final PageInfo<UserDeptBo> page = executor.page(UserDeptBo.class, new PageInfo<>(2, 3), USER_DEPT, hasDept, Arrays.asList("u.name"));
        // In ascending order Ann, Bob and Cat fill page 1 of size 3, so page 2 holds only Eva, and
        // the count still reports 4.
        assertEquals("4 [Eva@Research]", page.getTotal() + " " + page.getData());
        // With no where clause Dan's null department fails the Sales test; descending names put
        // Cat before Ann.
        final SpecialPageVo.Vo<UserDeptBo> sales = executor.page(UserDeptBo.class, new SpecialPageVo(), bo -> "Sales".equals(bo.deptName), (a, b) -> b.userName.compareTo(a.userName), USER_DEPT);
        assertEquals("2 [Cat@Sales, Ann@Sales]", sales.getTotal() + " " + sales.getList());

        // An unknown column makes the database reject the query, and the test expects an unchecked
        // exception whose cause is the SQLException.
        assertInstanceOf(SQLException.class, assertThrows(RuntimeException.class, () -> executor.selectList(UserDeptBo.class, USER_DEPT, new QueryWrapper<>().eq("u.nope", 1))).getCause());
    }

    @Test
    void generatesCompilableSources() throws Exception {
        final String url = "jdbc:h2:mem:gen;DB_CLOSE_DELAY=-1";
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after this connection, so the
        // generator's own connections see the table.
        DriverManager.getConnection(url).createStatement().execute("CREATE TABLE crm_customer (id BIGINT PRIMARY KEY, create_time TIMESTAMP, create_id BIGINT,"
                + " update_time TIMESTAMP, update_id BIGINT, remark VARCHAR, state INT, version INT, del_flag INT, user_name VARCHAR, born DATE)");
        new MpGenerator("com.acme", "crm", url, new Properties()).generate("target/gen", "crm_customer");

        final String dir = "target/gen/com/acme/crm/";
        // The expected entity declares only user_name and born, so the base columns are expected
        // to come from BaseEntity; born's DATE type gives LocalDate.
        assertTrue(new String(Files.readAllBytes(Paths.get(dir + "domain/entity/CrmCustomer.java"))).endsWith("\n@TableName(\"crm_customer\")\npublic class CrmCustomer extends BaseEntity<Long> {\n    @TableField(value = \"user_name\")\n    private String userName;\n"
                + "    @TableField(value = \"born\")\n    private LocalDate born;\n}\n"));
        assertTrue(new String(Files.readAllBytes(Paths.get(dir + "service/impl/CrmCustomerServiceImpl.java"))).contains("extends ServiceImpl<CrmCustomerMapper, CrmCustomer>"));
        // javac returns 0 on success. The generated tree is both the output directory and the
        // source path, so the mapper, service and entity that the implementation references
        // compile with it.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", "target/gen", "-cp", System.getProperty("java.class.path"), "-sourcepath", "target/gen",
                dir + "service/impl/CrmCustomerServiceImpl.java"));
    }
}
