/*
 * Stand-in for com.centit.support.database.orm.GeneratorTime (outside library, not served by any
 * registry): when a generated column value is made.
 */
package com.centit.support.database.orm;

public enum GeneratorTime {
    NEW
}
