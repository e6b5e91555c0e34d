/*
 * Stand-in for Realm's RealmObject: the base class of stored model classes. It has no state of its
 * own; the Realm stand-in stores the subclass's fields.
 */
package io.realm;

/**
 * Base class of objects that a Realm stores. Subclasses need a no-argument constructor.
 */
public abstract class RealmObject {
}
