/*
 * Integration test for MybatisGenerateKit against a live database configured by jdbc.properties:
 * before each test it recreates the tables, then each test runs the generator into a fresh
 * temporary directory and inspects the output. One test compiles the generated Java, parses the
 * generated XML into a hand-built MyBatis Configuration and drives insert, select, update and
 * delete through reflection. Another checks that a second run leaves edited mapper files alone
 * while rewriting the model and result map. A third expects a fixed error message for a URL
 * without a database.
 */
package com.telridex.mybatis;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.apache.ibatis.builder.xml.XMLMapperBuilder;
import org.apache.ibatis.datasource.unpooled.UnpooledDataSource;
import org.apache.ibatis.io.Resources;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * 在本地 MariaDB 的 kit_test 库中建表, 生成代码, 再在 MyBatis 中使用生成的代码
 */
class MybatisGenerateKitTest {

    /**
     * JUnit creates a new empty directory for each test, so every build writes into empty folders
     * and the exact file count below holds.
     */
    @TempDir
    Path dir;

    /**
     * Filled in createTables, so it is loaded again before every test; the same keys feed both the
     * raw JDBC setup and the MyBatis data source.
     */
    private final Properties jdbc = new Properties();

    @BeforeEach
    void createTables() throws Exception {
        jdbc.load(Resources.getResourceAsStream("jdbc.properties"));
        // Dropping first lets reruns start clean; other_item lacks the kit_ prefix and so must
        // yield no files, kit_user carries table and column comments, and kit_log has none.
        execute("DROP TABLE IF EXISTS kit_user, kit_log, other_item",
                "CREATE TABLE kit_user (id BIGINT AUTO_INCREMENT PRIMARY KEY COMMENT '主键', user_name VARCHAR(50) COMMENT '用户名', birth_day DATE COMMENT '生日') COMMENT '用户'",
                "CREATE TABLE kit_log (id INT AUTO_INCREMENT PRIMARY KEY, msg TEXT)",
                "CREATE TABLE other_item (id INT PRIMARY KEY)");
    }

    @Test
    void generatedCodeWorksInMyBatis() throws Exception {
        build();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(dir)) {
            files = walk.filter(Files::isRegularFile).toList();
        }
        // Two matching tables times four files each (model, mapper interface, mapper XML,
        // result-map XML) gives 8.
        assertEquals(8, files.size(), files.toString());
        assertTrue(files.contains(dir.resolve("model-java/test/model/KitLog.java")));
        assertTrue(files.contains(dir.resolve("mapper-java/test/mapper/KitLogMapper.java")));
        assertTrue(files.contains(dir.resolve("xml/KitLogMapper.xml")));
        assertTrue(files.contains(dir.resolve("xml/resultMap/KitLogResultMap.xml")));
        // Confirms nothing was written under the project's own src/main tree, so the output
        // directories passed to build were used.
        assertFalse(new File("src/main/java/test").exists() || new File("src/main/resources/mapper").exists());

        //编译生成的模型和接口, 加载两种XML, 模型包注册为别名
        Stream<String> sources = files.stream().map(Path::toString).filter(f -> f.endsWith(".java"));
        // Compiles every generated source in one javac run into classes; javac returns 0 on
        // success.
        String[] args = Stream.concat(Stream.of("-d", dir + "/classes"), sources).toArray(String[]::new);
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args));
        // The compiled classes become visible by name through this context loader; the finally
        // block restores the old one so later tests are unaffected.
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        try (URLClassLoader loader = new URLClassLoader(new URL[]{dir.resolve("classes").toUri().toURL()}, previous)) {
            Thread.currentThread().setContextClassLoader(loader);
            Configuration configuration = new Configuration(new Environment("test", new JdbcTransactionFactory(),
                    new UnpooledDataSource(jdbc.getProperty("jdbc.driver"), jdbc.getProperty("jdbc.url"), jdbc.getProperty("jdbc.username"), jdbc.getProperty("jdbc.password"))));
            // Registers every class found in test.model as a type alias, found through the context
            // loader just set.
            configuration.getTypeAliasRegistry().registerAliases("test.model");
            for (Path xml : files) {
                if (!xml.toString().endsWith(".xml")) continue;
                try (InputStream in = Files.newInputStream(xml)) {
                    // Mapper and result-map XML are parsed into one configuration and share its
                    // SQL fragment map, so a file can refer to elements defined in another.
                    new XMLMapperBuilder(in, configuration, xml.toString(), configuration.getSqlFragments()).parse();
                }
            }

            // openSession(true) enables auto-commit, so each write takes effect without an
            // explicit commit.
            try (SqlSession session = new SqlSessionFactoryBuilder().build(configuration).openSession(true)) {
                Object mapper = session.getMapper(loader.loadClass("test.mapper.KitUserMapper"));
                Object user = loader.loadClass("test.model.KitUser").getConstructor().newInstance();
                call(user, "setUserName", "张三");
                call(user, "setBirthDay", LocalDate.of(2000, 1, 2));
                // insert reports one affected row; a non-null id afterwards shows the generated
                // key was written back into the object.
                assertEquals(1, call(mapper, "insert", user));
                Object id = call(user, "getId");
                assertNotNull(id);
                Object read = call(mapper, "selectById", id);
                assertEquals("张三", call(read, "getUserName"));
                assertEquals(LocalDate.of(2000, 1, 2), call(read, "getBirthDay"));

                // Reusing the object that now holds the id makes updateById target the inserted
                // row.
                call(user, "setUserName", "李四");
                assertEquals(1, call(mapper, "updateById", user));
                assertEquals("李四", call(call(mapper, "selectById", id), "getUserName"));
                assertEquals(1, call(mapper, "deleteById", id));
                // selectById yields null once no row matches, which confirms the delete.
                assertNull(call(mapper, "selectById", id));
            }
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }

    @Test
    void secondBuildKeepsMapperButRewritesModelAndResultMap() throws Exception {
        build();
        Path mapper = dir.resolve("mapper-java/test/mapper/KitUserMapper.java");
        Path mapperXml = dir.resolve("xml/KitUserMapper.xml");
        // Markers appended to the mapper interface and mapper XML reveal whether the second build
        // overwrote them.
        Files.writeString(mapper, "//已修改\n", StandardOpenOption.APPEND);
        Files.writeString(mapperXml, "<!-- 已修改 -->\n", StandardOpenOption.APPEND);
        // The schema change means a rewritten model and result map must show nick_name mapped to
        // nickName.
        execute("ALTER TABLE kit_user ADD COLUMN nick_name VARCHAR(20)");
        build();
        assertTrue(Files.readString(mapper).endsWith("//已修改\n"));
        assertTrue(Files.readString(mapperXml).endsWith("<!-- 已修改 -->\n"));
        assertTrue(Files.readString(dir.resolve("model-java/test/model/KitUser.java")).contains("private String nickName;"));
        assertTrue(Files.readString(dir.resolve("xml/resultMap/KitUserResultMap.xml")).contains("<result column=\"nick_name\" property=\"nickName\"/>"));
    }

    @Test
    void urlWithoutDatabaseThrows() {
        // The build is expected to fail with exactly this message when given jdbc-nodb.properties.
        Exception e = assertThrows(Exception.class, () -> new MybatisGenerateKit().build("jdbc-nodb.properties", "kit_",
                "test.mapper", "test.model", dir + "/java", dir + "/java", dir + "/xml"));
        assertEquals("未匹配到数据库", e.getMessage());
    }

    private void build() throws Exception {
        // Mapper interfaces and models go to separate roots, so their paths differ in the
        // assertions; the XML directory also receives a resultMap subfolder.
        new MybatisGenerateKit().build("jdbc.properties", "kit_", "test.mapper", "test.model",
                dir + "/mapper-java", dir + "/model-java", dir + "/xml");
    }

    private void execute(String... sqls) throws Exception {
        // Uses plain JDBC outside MyBatis; statements run in the given order, so the drops come
        // before the creates.
        try (Connection conn = DriverManager.getConnection(jdbc.getProperty("jdbc.url"), jdbc.getProperty("jdbc.username"), jdbc.getProperty("jdbc.password"));
             Statement stmt = conn.createStatement()) {
            for (String sql : sqls) stmt.execute(sql);
        }
    }

    /** 按方法名反射调用生成的类 */
    private static Object call(Object target, String name, Object... args) throws Exception {
        // Matches on name alone and invokes the first public method with that name, including
        // inherited ones; the arguments must fit that method.
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name)) return method.invoke(target, args);
        }
        throw new NoSuchMethodException(name);
    }
}
