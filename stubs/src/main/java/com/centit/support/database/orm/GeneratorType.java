/*
 * Stand-in for com.centit.support.database.orm.GeneratorType (outside library, not served by any
 * registry): how a generated column value is made.
 */
package com.centit.support.database.orm;

public enum GeneratorType {
    UUID22, RANDOM_ID
}
