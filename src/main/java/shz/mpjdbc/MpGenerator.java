/*
 * Specializes the default code generator for MyBatis-Plus. Each hook returns one declaration or
 * annotation string and records the import lines it needs in the imports set passed in by the
 * caller, so repeated imports collapse. Entities get @TableName and @TableField, extend
 * BaseEntity<Long>, and skip common audit fields. Mapper, service and service-impl types are named
 * from className(table) and import one another under basePackage.moduleName.
 */
package shz.mpjdbc;

import java.util.Properties;
import java.util.Set;

import shz.jdbc.DefaultJdbcExecutor;
import shz.jdbc.JdbcExecutor;
import shz.jdbc.generator.DefaultGenerator;
import shz.jdbc.model.Column;
import shz.jdbc.model.Table;

public class MpGenerator extends DefaultGenerator {
    public MpGenerator(String basePackage, String moduleName, JdbcExecutor jdbcExecutor) {
        super(basePackage, moduleName, jdbcExecutor);
    }

    /**
     * Builds its own DefaultJdbcExecutor from the URL and properties instead of taking one from
     * the caller.
     */
    public MpGenerator(String basePackage, String moduleName, String url, Properties prop) {
        super(basePackage, moduleName, new DefaultJdbcExecutor(url, prop));
    }

    protected String tableAnnotation(Table table, Set<String> imports) {
        imports.add("import com.baomidou.mybatisplus.annotation.TableName;");
        return "@TableName(\"" + tableName(table) + "\")";
    }

    /**
     * Every generated entity uses Long as the BaseEntity type argument, whatever the table's key
     * column type is.
     */
    protected String entityClass(Table table, Set<String> imports) {
        imports.add("import shz.mpjdbc.BaseEntity;");
        return "public class " + className(table) + " extends BaseEntity<Long>";
    }

    @Override
    protected boolean ignoreField(String fieldName) {
        // These field names are dropped from generated entities; any other name falls back to the
        // parent's rule.
        switch (fieldName) {
            case "id":
            case "createTime":
            case "updateTime":
            case "createId":
            case "updateId":
            case "remark":
            case "state":
            case "version":
            case "delFlag":
                return true;
        }
        return super.ignoreField(fieldName);
    }

    /**
     * IdType.INPUT makes MyBatis-Plus expect the id to be set before insert rather than generated
     * by the database. MpJdbcAutoConfiguration's insertFill sets it from the IdProducer when it is
     * blank.
     */
    protected String idAnnotation(Table table, Set<String> imports) {
        imports.add("import com.baomidou.mybatisplus.annotation.TableId;");
        imports.add("import com.baomidou.mybatisplus.annotation.IdType;");
        return "@TableId(type = IdType.INPUT)";
    }

    protected String columnAnnotation(Table table, Column column, Set<String> imports) {
        imports.add("import com.baomidou.mybatisplus.annotation.TableField;");
        // Passes false to the inherited columnName; the returned name is quoted as the
        // annotation's value.
        return "@TableField(value = \"" + columnName(table, column, false) + "\")";
    }

    /**
     * For example, basePackage "a.b", moduleName "user" and class "User" give the import
     * "a.b.user.domain.entity.User" and "public interface UserMapper extends BaseMapper<User>".
     */
    protected String mapperClass(Table table, Set<String> imports) {
        final String className = className(table);
        imports.add("import " + basePackage + "." + moduleName + ".domain.entity." + className + ";");
        imports.add("import com.baomidou.mybatisplus.core.mapper.BaseMapper;");
        return "public interface " + className + "Mapper extends BaseMapper<" + className + ">";
    }

    protected String serviceClass(Table table, Set<String> imports) {
        final String className = className(table);
        imports.add("import " + basePackage + "." + moduleName + ".domain.entity." + className + ";");
        imports.add("import com.baomidou.mybatisplus.extension.service.IService;");
        return "public interface " + className + "Service extends IService<" + className + ">";
    }

    /**
     * The generated impl class has no public modifier, so it is package-private. It imports the
     * mapper and service from the mapper and service subpackages named in the two hooks above.
     */
    protected String serviceImplClass(Table table, Set<String> imports) {
        final String className = className(table);
        imports.add("import " + basePackage + "." + moduleName + ".domain.entity." + className + ";");
        imports.add("import " + basePackage + "." + moduleName + ".mapper." + className + "Mapper;");
        imports.add("import " + basePackage + "." + moduleName + ".service." + className + "Service;");
        imports.add("import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;");
        return "class " + className + "ServiceImpl extends ServiceImpl" +
                "<" + className + "Mapper, " + className + "> implements " + className + "Service";
    }
}
