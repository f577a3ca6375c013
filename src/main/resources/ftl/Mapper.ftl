package ${mapperPackage};

import ${model};

/**
 * ${comment!}
 */
public interface ${modelNameFU}Mapper {

    int insert(${modelNameFU} ${modelName});

    int updateById(${modelNameFU} ${modelName});

    int deleteById(Long id);

    ${modelNameFU} selectById(Long id);
}
