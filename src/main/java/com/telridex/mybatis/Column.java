/*
 * Holds one table column's name, database type and comment as plain mutable fields filled through
 * setters; a Table keeps a list of these to describe all of its columns.
 */
package com.telridex.mybatis;

/**
 * 表中的列: 列名, 数据类型及注释
 */
public class Column {

    private String name;

    private String type;

    private String comment;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
