import com.telridex.mybatis.MybatisGenerateKit;

/**
 * 示例: 为 kit_test 库中以 demo_ 开头的表生成代码, 写到 target/example 下
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // Mapper interfaces and models share one source root; XML goes to resources/mapper.
        new MybatisGenerateKit().build("jdbc.properties", "demo_", "com.example.mapper", "com.example.model",
                "target/example/java", "target/example/java", "target/example/resources/mapper");
    }
}
