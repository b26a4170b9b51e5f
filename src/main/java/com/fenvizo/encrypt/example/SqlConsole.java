/*
 * Opens one JDBC connection from the YAML-configured data source and runs each non-blank line from
 * standard input as its own SQL statement. It prints either the update count or every result row,
 * with columns separated by tabs. An error in one statement is printed and the loop goes on. The
 * finally block stops the HTTP server when input ends, and also when getting the connection
 * throws.
 */
package com.fenvizo.encrypt.example;

import com.fenvizo.encrypt.factory.YamlDataSourceFactory;
import com.fenvizo.encrypt.sdk.Server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * 示例：宿主程序的部分。从encrypt.yaml创建数据源，逐行执行标准输入的SQL并打印结果，输入结束时停止Http服务。
 */
public class SqlConsole {

    public static void main(String[] args) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        try (Connection conn = YamlDataSourceFactory.newInstance().getConnection()) {
            String sql;
            while ((sql = in.readLine()) != null) {
                if (sql.trim().isEmpty()) {
                    continue;
                }
                try (Statement st = conn.createStatement()) {
                    // execute returns false when the first result is an update count rather than a
                    // result set; for example, an UPDATE touching three rows prints "updated 3".
                    if (!st.execute(sql)) {
                        System.out.println("updated " + st.getUpdateCount());
                        continue;
                    }
                    ResultSet rs = st.getResultSet();
                    int n = rs.getMetaData().getColumnCount();
                    while (rs.next()) {
                        StringBuilder row = new StringBuilder();
                        // JDBC columns are 1-based, and the tab goes before every column except
                        // the first; a SQL NULL prints as "null".
                        for (int i = 1; i <= n; i++) {
                            row.append(i > 1 ? "\t" : "").append(rs.getObject(i));
                        }
                        System.out.println(row);
                    }
                } catch (SQLException | RuntimeException ex) {
                    System.out.println("error: " + ex.getMessage());
                }
            }
        } finally {
            Server.stopHttpServer();
        }
    }
}
