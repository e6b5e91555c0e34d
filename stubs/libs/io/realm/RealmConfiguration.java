/*
 * Stand-in for Realm's RealmConfiguration: names the file that a Realm keeps its rows in (under the
 * app's files dir) and whether a file written for another schema is wiped instead of migrated.
 */
package io.realm;

/**
 * Immutable settings of a Realm file, made by {@link Builder}.
 */
public class RealmConfiguration {

    /** File name used when the builder is given none. */
    public static final String DEFAULT_REALM_NAME = "default.realm";

    private final String name;
    private final boolean deleteRealmIfMigrationNeeded;

    private RealmConfiguration(Builder builder) {
        this.name = builder.name;
        this.deleteRealmIfMigrationNeeded = builder.deleteRealmIfMigrationNeeded;
    }

    public String getRealmFileName() {
        return name;
    }

    public boolean shouldDeleteRealmIfMigrationNeeded() {
        return deleteRealmIfMigrationNeeded;
    }

    /**
     * Builds a configuration; Realm.init must have been called first.
     */
    public static class Builder {
        private String name = DEFAULT_REALM_NAME;
        private boolean deleteRealmIfMigrationNeeded;

        public Builder() {
            Realm.checkInitialised();
        }

        public Builder name(String filename) {
            if (filename == null || filename.isEmpty()) {
                throw new IllegalArgumentException("A non-empty filename must be provided");
            }
            this.name = filename;
            return this;
        }

        public Builder deleteRealmIfMigrationNeeded() {
            this.deleteRealmIfMigrationNeeded = true;
            return this;
        }

        /**
         * build carries only the file name and the wipe flag, where Realm's own builder also
         * settles the directory, schema version, encryption key and migration.
         */
        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
