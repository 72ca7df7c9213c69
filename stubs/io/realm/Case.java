// Stands in for Realm Java's Case (string matching in queries).
package io.realm;

public enum Case {
    SENSITIVE, INSENSITIVE
}
