/*
 * Runtime annotation linking a public Record field to a column name.
 */
package com.velvano.database;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    String column();
}
