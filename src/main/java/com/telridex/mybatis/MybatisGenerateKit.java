/*
 * Reads database settings from a classpath properties file, looks up tables whose names start with
 * a given prefix together with their columns in information_schema, and generates source files for
 * each table. build first collects every table and its columns into Table and Column records,
 * closes the connection, and only then passes the whole list to generate. For each table, generate
 * derives camel-case names, builds JavaPoet fields and accessors for a model class, and fills
 * FreeMarker templates for a mapper interface, a resultMap XML and a mapper XML. The resultMap XML
 * is rewritten on every run, while the mapper interface and mapper XML are only written when their
 * files do not exist yet.
 */
package com.telridex.mybatis;

import com.squareup.javapoet.FieldSpec;
import com.squareup.javapoet.JavaFile;
import com.squareup.javapoet.MethodSpec;
import com.squareup.javapoet.TypeSpec;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.lang.model.element.Modifier;

import org.apache.ibatis.io.Resources;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MybatisGenerateKit {

    private static final Logger log = LoggerFactory.getLogger(MybatisGenerateKit.class);

    /**
     * 从配置文件获取数据库链接信息,
     * 并指定需要生成代码的表名前缀
     *
     * @param config jdbc配置文件地址
     * @param tablePre 要生成的表名的前缀
     */
    public void build(String config, String tablePre, String mapperPackage, String modelPackage, String mapperTarget, String modelTarget, String mapperXmlTarget) throws Exception {
        //加载配置文件
        InputStream stream = Resources.getResourceAsStream(config);
        // The file named by config must hold the four jdbc.* keys read below; a key that is absent
        // comes back as null from getProperty.
        Properties properties = new Properties();
        properties.load(stream);
        String jdbcDriver = properties.getProperty("jdbc.driver");
        String jdbcUrl = properties.getProperty("jdbc.url");
        String jdbcUserName = properties.getProperty("jdbc.username");
        String jdbcPassword = properties.getProperty("jdbc.password");

        //校验jdbcUrl是否合理, 以及匹配数据库名
        Pattern pattern = Pattern.compile("/\\w+\\?");
        Matcher matcher = pattern.matcher(jdbcUrl);
        String tableSchema = null;
        if (matcher.find()) {
            //获取适用于jdbcUrl中的数据库名
            tableSchema = matcher.group(0);
            // Drops the leading slash and the trailing question mark, turning "/shop?" into
            // "shop", which is the TABLE_SCHEMA value used in both queries.
            tableSchema = tableSchema.substring(1, tableSchema.length()-1);
        } else {
            // A URL without a query string, such as one ending in "/shop", has no "?" and lands
            // here, so nothing is generated.
            throw new Exception("未匹配到数据库");
        }
        //获取数据库链接
        Connection conn = null;
        PreparedStatement stmt = null;
        List<Table> tableList = new ArrayList<>();

        try {
            // Loads the driver class named in the properties before a connection is requested.
            Class.forName(jdbcDriver);
            conn = DriverManager.getConnection(jdbcUrl, jdbcUserName, jdbcPassword);
            //获取相应数据库中, 有相应前缀的表名
            String tablesSql = " SELECT * FROM information_schema.TABLES WHERE TABLE_SCHEMA=? AND TABLE_NAME LIKE ?";
            stmt = conn.prepareStatement(tablesSql);
            stmt.setString(1, tableSchema);
            // The trailing % makes this a prefix match; in LIKE, an underscore in tablePre also
            // matches any single character.
            stmt.setString(2, tablePre + "%");
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                String tableName = rs.getString("TABLE_NAME");
                String tableComment = rs.getString("TABLE_COMMENT");
                Table table = new Table();
                table.setName(tableName);
                table.setComment(tableComment);
                tableList.add(table);
            }

            // Columns are only fetched after the table list is complete, so each Table gets its
            // columnList here, in ORDINAL_POSITION order.
            for (Table table : tableList) {
                //在获取到表名后,获取表中所有列
                String sql = " SELECT * FROM information_schema.COLUMNS WHERE TABLE_SCHEMA=? AND TABLE_NAME=? order by ORDINAL_POSITION";
                stmt = conn.prepareStatement(sql);
                stmt.setString(1, tableSchema);
                stmt.setString(2, table.getName());
                rs = stmt.executeQuery();
                List<Column> columnList = new ArrayList();
                while (rs.next()) {
                    String columnName = rs.getString("column_name");
                    String type = rs.getString("data_type");
                    String comment = rs.getString("column_comment");
                    Column column = new Column();
                    column.setName(columnName);
                    column.setType(type);
                    column.setComment(comment);
                    columnList.add(column);
                }
                table.setColumnList(columnList);
            }
            rs.close();
        } catch (Exception e) {
            // Errors from the queries are only logged, so generate still runs with the tables
            // collected so far, which may be none.
            log.error("==>error", e);
        } finally {
            // Only the statement last assigned to stmt and the connection are closed here.
            if (stmt != null)stmt.close();
            if (conn != null)conn.close();
        }

        //生成model和mybatis相关文件
        generate(tableList, mapperPackage, modelPackage, mapperTarget, modelTarget, mapperXmlTarget);
    }

    /**
     * 生成model和mybatis相关文件
     * @param tableList
     * @throws Exception
     */
    private void generate(List<Table> tableList, String mapperPackage, String modelPackage, String mapperTarget, String modelTarget, String mapperXmlTarget) throws Exception {
        // This classpath file maps lower-cased column data_type values to fully qualified Java
        // class names, which Class.forName loads below.
        String javaMysqlProperties = "javaMysqlType.properties";
        InputStream stream = Resources.getResourceAsStream(javaMysqlProperties);
        Properties properties = new Properties();
        properties.load(stream);

        tableList.forEach((Table t) -> {
            String tableName = t.getName();

            // Table user_order becomes modelName userOrder and then modelNameFU UserOrder, which
            // names the class, the Mapper interface and the XML files.
            String modelName = removeSplitChar(tableName);
            String modelNameFU = firstCharUpCase(modelName);


            //初始化成员变量列表参数
            List<FieldSpec> fieldSpecList = new ArrayList();
            List<MethodSpec> methodSpecList = new ArrayList();
            //为resultMap.xml文件添加的属性
            Map<String, String> resultMap = new LinkedHashMap<>();

            // Each column gives one private field plus a getter and a setter, added in column
            // order; resultMap is a LinkedHashMap so that order carries into the XML templates
            // too.
            t.getColumnList().forEach(column -> {
                String columnName = column.getName();
                String fieldName = removeSplitChar(columnName);
                String fieldNameFU = firstCharUpCase(fieldName);
                // A column named exactly "id" gets a field but no resultMap entry; every other
                // column maps its name to its camel-case field, for example create_time to
                // createTime.
                if (!"id".equals(columnName))resultMap.put(columnName, fieldName);
                String type = column.getType();
                String comment = column.getComment();
                // An empty or null column comment becomes the Javadoc text "no comment".
                if (comment == null || "".equals(comment))comment = "no comment";

                Class fieldType = null;
                try {
                    // A data_type with no entry in the properties makes getProperty return null,
                    // and Class.forName(null) throws the NullPointerException logged below;
                    // fieldType then stays null.
                    fieldType = Class.forName(properties.getProperty(type.toLowerCase()));
                } catch (NullPointerException e1) {
                    log.error("==>{} 未找到该properties", type, e1);
                } catch (ClassNotFoundException e1) {
                    log.error("==>error", e1);
                }

                //字段注解
                FieldSpec field = FieldSpec.builder(fieldType, fieldName).addModifiers(Modifier.PRIVATE).addJavadoc(comment + "\n").build();
                // The getter and setter both take fieldType, so the field and its accessors always
                // share one type.
                fieldSpecList.add(field);

                //get方法
                MethodSpec getter = MethodSpec.methodBuilder("get"+fieldNameFU).addModifiers(Modifier.PUBLIC).returns(fieldType).addStatement("return "+fieldName).build();
                methodSpecList.add(getter);

                //set方法
                MethodSpec setter = MethodSpec.methodBuilder("set"+fieldNameFU).addModifiers(Modifier.PUBLIC).addParameter(fieldType, fieldName).addStatement("this.$N = $N", fieldName, fieldName).build();
                methodSpecList.add(setter);

            });

            // modelTarget is the root directory; JavaFile.writeTo adds the package folders under
            // it.
            String basePath = new File(modelTarget).getPath();

            // A new FreeMarker configuration is made for each table, loading templates from the
            // /ftl folder on the classpath.
            Configuration configuration = new Configuration();
            configuration.setDefaultEncoding("UTF-8");
            configuration.setClassForTemplateLoading(this.getClass(), "/ftl");

            //生成模型
            generateModel(t, modelNameFU, modelPackage, fieldSpecList, methodSpecList, basePath);


            //生成MybatisMapper接口
            try {
                // Failures here are printed and the loop goes on, so the XML files for this table
                // are still attempted.
                generateMapperInterface(t, modelName, modelNameFU, modelPackage, mapperPackage, mapperTarget, configuration);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (TemplateException e) {
                e.printStackTrace();
            }

            //生成MybatisMapper XML文件
            try {
                generateMapperXml(t, modelNameFU, modelPackage, mapperPackage, resultMap, configuration, mapperXmlTarget);
            } catch (Exception e) {
                e.printStackTrace();
            }

        });
    }

    /**
     * 生成模型文件
     *
     * @param t
     * @param modelNameFU
     * @param modelPackage
     * @param fieldSpecList
     * @param methodSpecList
     * @param basePath
     */
    private void generateModel(Table t, String modelNameFU, String modelPackage, List<FieldSpec> fieldSpecList, List<MethodSpec> methodSpecList, String basePath) {
        String javadoc = t.getComment();
        if (javadoc == null || "".equals(javadoc))javadoc = "no comment";
        // The table comment becomes the class Javadoc, with "no comment" used when it is empty,
        // just as for the fields.
        TypeSpec typeSpec = TypeSpec.classBuilder(modelNameFU).addModifiers(Modifier.PUBLIC).addFields(fieldSpecList)
                .addMethods(methodSpecList).addJavadoc(javadoc + "\n").build();

        JavaFile model = JavaFile.builder(modelPackage, typeSpec).build();

        try {
            // writeTo creates the package directories for modelPackage under basePath and writes
            // ModelNameFU.java there.
            model.writeTo(new File(basePath));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 生成mybatis mapper接口文件
     *
     * @param t
     * @param modelName
     * @param modelNameFU
     * @param modelPackage
     * @param mapperPackage
     * @param basePath
     * @param configuration
     * @throws IOException
     * @throws TemplateException
     */
    private void generateMapperInterface(Table t, String modelName, String modelNameFU, String modelPackage, String mapperPackage, String basePath, Configuration configuration) throws IOException, TemplateException {
        // For mapperTarget src/main/java and mapperPackage com.a.mapper, this gives
        // src/main/java/com/a/mapper.
        String mapperInterfacePath = basePath + "/" + mapperPackage.replace(".", File.separator);
        log.debug("==>modelMapperPath: {}", mapperInterfacePath);
        File mapperInterfaceDir = new File(mapperInterfacePath);
        File mapperInterface = new File(mapperInterfacePath+ File.separator+modelNameFU+"Mapper.java");
        if (!mapperInterfaceDir.exists()) {
            mapperInterfaceDir.mkdirs();
            log.debug("==>create modelMapperDir");
        }

        // An existing Mapper.java is never overwritten, so later edits to it are kept on a rerun.
        if (!mapperInterface.exists()) {
            Map<String, Object> dataMap = new HashMap<>();
            dataMap.put("mapperPackage", mapperPackage);
            dataMap.put("model", modelPackage + "." + modelNameFU);
            dataMap.put("modelNameFU", modelNameFU);
            dataMap.put("modelName", modelName);
            dataMap.put("comment", t.getComment());
            // Mapper.ftl receives the package, the fully qualified model class, both name forms
            // and the table comment.
            Template template = configuration.getTemplate("Mapper.ftl");
            try (Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(mapperInterface)))) {
                template.process(dataMap, out);
            }
        }
    }

    /**
     * 生成mybatis mapper xml映射文件
     *
     * @param t
     * @param modelNameFU
     * @param modelPackage
     * @param mapperPackage
     * @param resultMap
     * @param configuration
     * @param mapperXmlTarget
     * @throws Exception
     */
    private void generateMapperXml(Table t, String modelNameFU, String modelPackage, String mapperPackage, Map<String, String> resultMap, Configuration configuration, String mapperXmlTarget) throws Exception {

        // resultMap files go into a resultMap subfolder of mapperXmlTarget, kept apart from the
        // Mapper.xml files.
        String resultMapXMLPath = mapperXmlTarget + "/resultMap";
        //添加resultMap数据
        Map<String, Object> resultMapDataMap = new HashMap<>();
        resultMapDataMap.put("resultMap", resultMap);
        resultMapDataMap.put("resultMapModel", modelPackage + "." + modelNameFU);
        // For model UserOrder and package com.a.mapper this namespace is
        // com.a.mapper.resultMap.UserOrderResultMap.
        resultMapDataMap.put("namespaceResultMap", mapperPackage + ".resultMap." + modelNameFU + "ResultMap");

        Template resultMapFtl = configuration.getTemplate("ResultMapXML.ftl");

        File mapperResources = new File(resultMapXMLPath);
        if (!mapperResources.exists()) {
            mapperResources.mkdirs();
            log.debug("==>create mapperResources:{}", mapperResources);
        }

        //生成resultMap.xml文件, 每次都覆盖
        File resultMapXMLFile = new File(resultMapXMLPath + File.separator + modelNameFU + "ResultMap.xml");

        // FileOutputStream truncates any existing file, which is how the resultMap XML stays in
        // step with the current columns.
        try (Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(resultMapXMLFile)))) {
            resultMapFtl.process(resultMapDataMap, out);
        }

        //添加mapperXML数据Map
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("namespace", mapperPackage + "." + modelNameFU + "Mapper");
        // The mapper XML points at the resultMap by adding ".resultMap" to the namespace built
        // above, so the id inside ResultMapXML.ftl must be resultMap for the reference to resolve.
        dataMap.put("selectResultMap", mapperPackage + ".resultMap." + modelNameFU + "ResultMap.resultMap");
        dataMap.put("table", t.getName());
        dataMap.put("resultMap", resultMap);
        dataMap.put("parameterType", modelNameFU);

        Template mapperFtl = configuration.getTemplate("MapperXML.ftl");

        //XML文件存在就不生成, 防止再生成异常时删除原有数据
        File mapperXMLFile = new File(mapperXmlTarget + File.separator + modelNameFU + "Mapper.xml");
        // Only a missing Mapper.xml is generated; an existing one keeps its hand-written SQL even
        // when the columns change.
        if (!mapperXMLFile.exists()) {
            try (Writer mapperOut = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(mapperXMLFile)))) {
                mapperFtl.process(dataMap, mapperOut);
            }
        }
    }

    /**
     * Splits on underscores and upper-cases the first letter of each part after the first, so
     * user_order_item gives userOrderItem; a name without underscores comes back as it is.
     */
    public static String removeSplitChar(String name) {
        String[] parts = name.split("_");
        String removeStr = parts[0];
        for (int i = 1; i < parts.length; i++) {
            String part = parts[i].substring(0, 1).toUpperCase() + parts[i].substring(1);
            removeStr = removeStr + part;
        }
        return removeStr;
    }

    /**
     * Upper-cases only the first character, so userOrder becomes UserOrder; an empty word makes
     * substring(0, 1) throw StringIndexOutOfBoundsException.
     */
    public static String firstCharUpCase(String word) {
        return word.substring(0, 1).toUpperCase() + word.substring(1);
    }
}
