/*
 * Describes one database table by name and comment, together with its columns as a list of Column
 * objects; all state is plain mutable fields set through setters.
 */
package com.telridex.mybatis;

import java.util.List;

/**
 * 数据库表: 表名, 注释及其所有列
 */
public class Table {

    private String name;

    private String comment;

    /**
     * Not initialised here, so getColumnList returns null until setColumnList has been called.
     */
    private List<Column> columnList;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public List<Column> getColumnList() {
        return columnList;
    }

    public void setColumnList(List<Column> columnList) {
        this.columnList = columnList;
    }
}
