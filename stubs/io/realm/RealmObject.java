// Stands in for Realm Java's RealmObject: only the superclass of the models.
package io.realm;

public abstract class RealmObject {
}
