/*
 * Spring configuration that wires MyBatis-Plus to this library. It registers a
 * DefaultMpJdbcExecutor carrying the IdProducer, plus a MetaObjectHandler that fills id,
 * timestamps and current-user ids on insert and update. After field injection, @PostConstruct runs
 * and, when a SqlSessionFactory and DataSource exist and no type-aliases package is configured,
 * builds a fresh MyBatis-Plus factory with fixed settings and copies it into the injected one. The
 * handler and SQL injector fields feed that rebuilt configuration, so a user-defined handler
 * replaces the one declared here.
 */
package shz.mpjdbc;

import com.baomidou.mybatisplus.annotation.FieldStrategy;
import com.baomidou.mybatisplus.annotation.TableName;
import com.baomidou.mybatisplus.autoconfigure.MybatisPlusProperties;
import com.baomidou.mybatisplus.core.MybatisConfiguration;
import com.baomidou.mybatisplus.core.config.GlobalConfig;
import com.baomidou.mybatisplus.core.handlers.MetaObjectHandler;
import com.baomidou.mybatisplus.core.injector.ISqlInjector;
import com.baomidou.mybatisplus.extension.spring.MybatisSqlSessionFactoryBean;

import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.sql.DataSource;

import org.apache.ibatis.logging.stdout.StdOutImpl;
import org.apache.ibatis.reflection.MetaObject;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

import shz.AccessibleHelp;
import shz.ToObject;
import shz.Validator;
import shz.id.IdProducer;

@Configuration(proxyBeanMethods = false)
class MpJdbcAutoConfiguration {
    /**
     * Every autowired field is optional and may stay null; initSqlSessionFactory checks the ones
     * it needs before use.
     */
    @Autowired(required = false)
    SqlSessionFactory sqlSessionFactory;

    /**
     * Defaults to an empty string when the property is absent, which is the case that lets the
     * factory rebuild run.
     */
    @Value("${mybatis-plus.type-aliases-package:}")
    String typeAliasesPackage;

    @Autowired(required = false)
    MybatisPlusProperties mybatisPlusProperties;
    @Autowired(required = false)
    DataSource dataSource;
    @Autowired(required = false)
    MetaObjectHandler metaObjectHandler;
    @Autowired(required = false)
    ISqlInjector sqlInjector;

    /**
     * Created unless jdbc.executor.enabled is set to something other than "true", and skipped when
     * the application defines its own DefaultMpJdbcExecutor.
     */
    @Bean
    @ConditionalOnProperty(name = "jdbc.executor.enabled", havingValue = "true", matchIfMissing = true)
    @ConditionalOnBean({DataSource.class, IdProducer.class})
    @ConditionalOnMissingBean(DefaultMpJdbcExecutor.class)
    DefaultMpJdbcExecutor mpJdbcExecutor(DataSource dataSource, IdProducer<?, ?> idProducer) {
        final DefaultMpJdbcExecutor mpJdbcExecutor = new DefaultMpJdbcExecutor(dataSource);
        mpJdbcExecutor.setIdProducer(idProducer);
        return mpJdbcExecutor;
    }

    /**
     * Declared static so Spring can call it without first creating this configuration instance,
     * which itself autowires a MetaObjectHandler.
     */
    @Bean
    @ConditionalOnBean({DataSource.class, IdProducer.class, CurrentUserIdProvider.class})
    @ConditionalOnMissingBean(MetaObjectHandler.class)
    static MetaObjectHandler metaObjectHandler(IdProducer<?, ?> idProducer, CurrentUserIdProvider<?> idProvider) {
        return new MetaObjectHandler() {
            @Override
            public void insertFill(MetaObject metaObject) {
                Object id = getFieldValByName("id", metaObject);
                // Each fill only writes a field whose current value Validator.isBlank reports as
                // blank, so values already set by the caller are kept.
                if (Validator.isBlank(id))
                    setFieldValByName("id", idProducer.next(), metaObject);

                Object createTime = getFieldValByName("createTime", metaObject);
                if (Validator.isBlank(createTime))
                    setFieldValByName("createTime", LocalDateTime.now(), metaObject);

                // When the provider returns null there is no current user and createId is left as
                // it is.
                Object currentUserId = idProvider.id();
                if (currentUserId != null) {
                    Object createId = getFieldValByName("createId", metaObject);
                    if (Validator.isBlank(createId))
                        setFieldValByName("createId", currentUserId, metaObject);
                }
            }

            @Override
            public void updateFill(MetaObject metaObject) {
                // An updateTime that is already non-blank on the entity is kept rather than
                // refreshed to now.
                Object updateTime = getFieldValByName("updateTime", metaObject);
                if (Validator.isBlank(updateTime))
                    setFieldValByName("updateTime", LocalDateTime.now(), metaObject);

                Object currentUserId = idProvider.id();
                if (currentUserId != null) {
                    Object updateId = getFieldValByName("updateId", metaObject);
                    if (Validator.isBlank(updateId))
                        setFieldValByName("updateId", currentUserId, metaObject);
                }
            }
        };
    }

    @PostConstruct
    void initSqlSessionFactory() throws Exception {
        // Only rebuilds when a factory exists to copy into, no aliases package was configured, and
        // a DataSource is available for the new factory.
        if (sqlSessionFactory != null && Validator.isBlank(typeAliasesPackage) && dataSource != null) {
            // Scans for @TableName classes and joins their package names with commas. For example,
            // entities in a.b and a.c give "a.b,a.c", and a package appears once per class found
            // there.
            final List<Class<?>> classes = AccessibleHelp.getClasses(cls -> cls.isAnnotationPresent(TableName.class));
            if (mybatisPlusProperties != null && !classes.isEmpty())
                mybatisPlusProperties.setTypeAliasesPackage(classes.stream().map(cls -> cls.getPackage().getName()).collect(Collectors.joining(",")));

            final MybatisSqlSessionFactoryBean sessionFactory = new MybatisSqlSessionFactoryBean();
            sessionFactory.setDataSource(dataSource);
            // classpath*: searches every classpath root, including jars, for XML mapper files
            // under a mapper directory at any depth.
            sessionFactory.setMapperLocations(new PathMatchingResourcePatternResolver().getResources("classpath*:/mapper/**/*.xml"));

            final MybatisConfiguration configuration = new MybatisConfiguration();
            sessionFactory.setConfiguration(configuration);

            // Columns such as create_time map to the property createTime. Setters are called even
            // for null column values, and SQL logging goes to standard output.
            configuration.setMapUnderscoreToCamelCase(true);
            configuration.setCallSettersOnNulls(true);
            configuration.setLogImpl(StdOutImpl.class);

            final GlobalConfig globalConfig = new GlobalConfig();
            sessionFactory.setGlobalConfig(globalConfig);

            globalConfig.setBanner(false);
            // Without these beans the GlobalConfig keeps MyBatis-Plus defaults for the handler and
            // the injector.
            if (metaObjectHandler != null) globalConfig.setMetaObjectHandler(metaObjectHandler);
            if (sqlInjector != null) globalConfig.setSqlInjector(sqlInjector);

            final GlobalConfig.DbConfig dbConfig = new GlobalConfig.DbConfig();
            globalConfig.setDbConfig(dbConfig);

            // Table names are derived from class names in underscore form.
            dbConfig.setTableUnderline(true);
            // Logical delete on the delFlag property: deletes set it to "1", and generated queries
            // only match rows where it is "0".
            dbConfig.setLogicDeleteField("delFlag");
            dbConfig.setLogicDeleteValue("1");
            dbConfig.setLogicNotDeleteValue("0");
            // NOT_EMPTY leaves null and empty-string properties out of inserts, updates and
            // generated where conditions.
            dbConfig.setInsertStrategy(FieldStrategy.NOT_EMPTY);
            dbConfig.setUpdateStrategy(FieldStrategy.NOT_EMPTY);
            dbConfig.setSelectStrategy(FieldStrategy.NOT_EMPTY);

            // Copy the newly built factory's state into the injected factory
            ToObject.copyProperty(sessionFactory.getObject(), sqlSessionFactory);
        }
    }
}
