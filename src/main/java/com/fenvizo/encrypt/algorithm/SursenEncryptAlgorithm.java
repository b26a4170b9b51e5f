/*
 * Plugs a field-level encryption SDK into ShardingSphere as the encrypt algorithm of type SURSEN.
 * The framework injects schema metadata through setSchemas, and each encrypt or decrypt call
 * rebuilds an SDK Table from that metadata, mapping every column's SQL type to a wrapped Java
 * class. The value is converted to its column's class, placed in a fresh Row and passed to that
 * Field's encrypt or decrypt. A single-column primary key passes through unchanged, and the SDK's
 * checked errors are rethrown as RuntimeException.
 */
package com.fenvizo.encrypt.algorithm;

import com.google.gson.internal.Primitives;
import com.fenvizo.encrypt.sdk.Error;
import com.fenvizo.encrypt.sdk.Field;
import com.fenvizo.encrypt.sdk.Row;
import com.fenvizo.encrypt.sdk.Server;
import com.fenvizo.encrypt.sdk.Table;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.Properties;

import org.apache.calcite.avatica.SqlType;
import org.apache.curator.shaded.com.google.common.base.Preconditions;
import org.apache.shardingsphere.encrypt.spi.EncryptAlgorithm;
import org.apache.shardingsphere.encrypt.spi.context.EncryptContext;
import org.apache.shardingsphere.infra.metadata.database.schema.decorator.model.ShardingSphereSchema;
import org.apache.shardingsphere.infra.metadata.database.schema.decorator.model.ShardingSphereTable;
import org.apache.shardingsphere.infra.rewrite.sql.token.generator.aware.SchemaMetaDataAware;

public final class SursenEncryptAlgorithm implements EncryptAlgorithm<Object, Object>, SchemaMetaDataAware {

    /**
     * Every Row built here gets this same id, so no call passes a real row key to the SDK.
     */
    public static final long DEFAULT_ROW_ID = 1L;

    private Properties props = new Properties();
    private String databaseName;
    private Map<String, ShardingSphereSchema> schemas;

    /**
     * 初始化
     */
    @Override
    public void init(Properties properties) {
        // Replaces the empty default Properties with the caller's; a failed HTTP server start is
        // only printed, so the algorithm still loads.
        props = properties;
        try {
            Server.startHttpServer();
        } catch (IOException ex) {
            System.out.println("[Http]server start err:" + ex);
        }
    }

    @Override
    public void setDatabaseName(String name) {
        this.databaseName = name;
    }


    public String getDatabaseName() {
        return databaseName;
    }

    public Map<String, ShardingSphereSchema> getSchemas() {
        return schemas;
    }

    @Override
    public void setSchemas(Map<String, ShardingSphereSchema> schemaMap) {
        // Must run before encrypt or decrypt, because getTableMetaData reads this map and throws
        // NullPointerException while it is unset.
        this.schemas = schemaMap;
    }

    @Override
    public Object encrypt(Object plainValue, EncryptContext encryptContext) {
        Table table = createTable(encryptContext.getSchemaName(), encryptContext.getTableName());
        try {
            String columnName = encryptContext.getColumnName();
            // The single primary-key column chosen in createTable is returned as given; tables
            // with no key or a composite key have a null key name and skip this check.
            if (table.getKeyName() != null && table.getKeyName().equals(columnName)) {
                return plainValue;
            }

            Row row = table.newRow(DEFAULT_ROW_ID);
            Class fieldType = getFieldType(table, columnName);
            // String values for Timestamp or Date columns stay String here (see
            // convertToTargetType); other values become the column's class first.
            Field field = row.getField(columnName, convertToTargetType(plainValue, fieldType));
            // 加密
            Object res = field.encrypt();
            // date要处理结果格式
            if (fieldType == Timestamp.class && plainValue instanceof String) {
                // Only when a String was given for a date column is the result turned back into
                // text, with seconds for Timestamp and day only for Date.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                return sdf.format(res);
            } else if (fieldType == Date.class && plainValue instanceof String) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                return sdf.format(res);
            }
            return res;
        } catch (Error.LoadKeyFailException | Error.NoTablePermissionException | Error.InvalidFieldNameException | Error.InvalidFieldValueException | Error.NoFieldPermissionException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public Object decrypt(Object cipherValue, EncryptContext encryptContext) {
        Table table = createTable(encryptContext.getSchemaName(), encryptContext.getTableName());
        try {
            String columnName = encryptContext.getColumnName();
            if (table.getKeyName() != null && table.getKeyName().equals(columnName)) {
                return cipherValue;
            }

            Row row = table.newRow(DEFAULT_ROW_ID);
            Class fieldType = getFieldType(table, columnName);
            // Unlike encrypt, the SDK's result is returned as it is, with no text formatting for
            // date columns.
            Field field = row.getField(columnName, convertToTargetType(cipherValue, fieldType));

            // 解密
            return field.decrypt();
        } catch (Error.LoadKeyFailException | Error.NoTablePermissionException | Error.InvalidFieldNameException | Error.InvalidFieldValueException | Error.NoFieldPermissionException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * @return 算法类型
     */
    @Override
    public String getType() {
        return "SURSEN";
    }


    private ShardingSphereTable getTableMetaData(final String schemaName, final String tableName) {
        // The schema name is used as given but the table name is lowercased; a missing schema or
        // table throws NullPointerException with the formatted message.
        ShardingSphereSchema schema = schemas.get(schemaName);
        Preconditions.checkNotNull(schema, "DB %s's metaData can not be null.", schemaName);
        ShardingSphereTable result = schema.get(tableName.toLowerCase());
        Preconditions.checkNotNull(result, "Table %s's metaData can not be null.", tableName);
        return result;
    }

    private Table createTable(final String schemaName, final String tableName) {
        ShardingSphereTable tableMetaData = getTableMetaData(schemaName, tableName);
        String kname = null;
        // With zero or several primary-key columns kname stays null, so no column is treated as
        // the key.
        if (tableMetaData.getPrimaryKeyColumns().size() == 1) {
            kname = tableMetaData.getPrimaryKeyColumns().get(0);
        }
        Table result = new Table(tableMetaData.getName(), kname);
        // Each column's JDBC type code becomes an Avatica SqlType whose Java class is wrapped, so
        // an INTEGER column maps to Integer rather than int.
        tableMetaData.getColumns().values()
            .forEach(each -> result.addField(each.getName(),
                Primitives.wrap(SqlType.valueOf(each.getDataType()).clazz)));
        return result;
    }

    private Object convertToTargetType(Object value, Class<?> targetType) {
        // A value already of the column's class, or a subclass of it, is returned unchanged.
        if (targetType.isAssignableFrom(value.getClass())) {
            return value;
        }

        try {
            // 目标格式非String未处理
            if (targetType == Timestamp.class || targetType == Date.class) {
                // Date columns keep the value as an unparsed String; a non-String value throws
                // ClassCastException.
                return (String) value;
            }
            // Other types are built from the value's text, e.g. Long 42 for an Integer column
            // becomes new Integer("42"); a class lacking a String constructor fails inside
            // RuntimeException.
            return targetType.getConstructor(String.class).newInstance(String.valueOf(value));
        } catch (NoSuchMethodException | SecurityException | InvocationTargetException | InstantiationException | IllegalAccessException ex) {
            throw new RuntimeException(ex);
        }
    }

    private Class<?> getFieldType(Table table, String columnName) {
        return table.getFieldByName(columnName).getType();
    }

    /**
     * 获取配置
     */
    public Properties getProps() {
        return props;
    }
}
