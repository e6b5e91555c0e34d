/*
 * Stand-in for Realm's @PrimaryKey annotation: marks the field whose value identifies a stored row.
 * Kept at run time so the Realm stand-in finds the field by reflection.
 */
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the primary key field of a RealmObject subclass; at most one row per key value.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
