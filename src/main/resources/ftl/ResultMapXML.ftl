<?xml version="1.0" encoding="UTF-8"?>
<!DOCTYPE mapper PUBLIC "-//mybatis.org//DTD Mapper 3.0//EN" "http://mybatis.org/dtd/mybatis-3-mapper.dtd">
<mapper namespace="${namespaceResultMap}">
    <resultMap id="resultMap" type="${resultMapModel}">
        <id column="id" property="id"/>
<#list resultMap as column, property>
        <result column="${column}" property="${property}"/>
</#list>
    </resultMap>
</mapper>
