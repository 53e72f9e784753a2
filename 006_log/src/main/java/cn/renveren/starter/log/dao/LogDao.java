package cn.renveren.starter.log.dao;

import cn.renveren.starter.log.model.LogRecord;

/** 操作日志记录 SPI */
@FunctionalInterface
public interface LogDao {

    /**
     * 写入一条操作日志
     *
     * @param logRecord 装配好字段的实体
     */
    void add(LogRecord logRecord);
}
