/*
 * Builds a ShardingSphere DataSource from the encrypt.yaml resource located next to this class on
 * the classpath; a missing resource throws NullPointerException before any file is read.
 */
package com.fenvizo.encrypt.factory;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Objects;

import javax.sql.DataSource;

import org.apache.shardingsphere.driver.api.yaml.YamlShardingSphereDataSourceFactory;

/**
 * 配置文件创建数据源
 */
public final class YamlDataSourceFactory {
    public static DataSource newInstance() throws SQLException, IOException {
        System.out.println("[DataSourceFactory]读取数据库配置:/config/encrypt.yaml");
        File file = new File(Objects.requireNonNull(YamlDataSourceFactory.class.getResource("encrypt.yaml")).getFile());
        return YamlShardingSphereDataSourceFactory.createDataSource(file);
    }
}
