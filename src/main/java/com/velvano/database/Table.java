/*
 * Runtime class annotation naming a record's table and its id column.
 */
package com.velvano.database;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Table {
    String table();
    String idColumn();
}
