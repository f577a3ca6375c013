<?xml version="1.0" encoding="UTF-8"?>
<!DOCTYPE mapper PUBLIC "-//mybatis.org//DTD Mapper 3.0//EN" "http://mybatis.org/dtd/mybatis-3-mapper.dtd">
<mapper namespace="${namespace}">
    <insert id="insert" parameterType="${parameterType}" useGeneratedKeys="true" keyProperty="id">
        INSERT INTO ${table} (<#list resultMap?keys as column>${column}<#sep>, </#list>)
        VALUES (<#list resultMap?values as property>${r"#{"}${property}}<#sep>, </#list>)
    </insert>
    <update id="updateById" parameterType="${parameterType}">
        UPDATE ${table} SET <#list resultMap as column, property>${column} = ${r"#{"}${property}}<#sep>, </#list>
        WHERE id = <#noparse>#{id}</#noparse>
    </update>
    <delete id="deleteById">
        DELETE FROM ${table} WHERE id = <#noparse>#{id}</#noparse>
    </delete>
    <select id="selectById" resultMap="${selectResultMap}">
        SELECT * FROM ${table} WHERE id = <#noparse>#{id}</#noparse>
    </select>
</mapper>
