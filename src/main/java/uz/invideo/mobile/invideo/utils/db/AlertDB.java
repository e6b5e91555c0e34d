/*
 * Keeps a local Realm store of PushModel records keyed by devcode, opened under a fixed database
 * name when an AlertDB is constructed. Reads go straight through findAll and checkCamera, while
 * writes follow a fixed order: beginTransaction opens a Realm write transaction and returns an
 * InTransaction. Its addCamera, removeCamera and updateCamera calls chain inside that transaction,
 * and commit ends it and hands back this AlertDB. close releases the Realm, after which neither
 * reads nor writes can run on it.
 */
package uz.invideo.mobile.invideo.utils.db;

import android.content.Context;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmQuery;
import io.realm.RealmResults;

public class AlertDB {
    /**
     * Database name
     */
    private static final String ALERT_DB = "realm_db_ipeye_alert";

    private Realm realm;
    private AlertDB instance;

    /**
     * Create Database Instanse
     *
     * @param context Context
     */

    public AlertDB(Context context) {
        // Realm.init must run before any configuration is built or instance opened.
        Realm.init(context);

        // If the PushModel schema no longer matches the stored file, the whole file is deleted
        // instead of migrated, so saved records are lost rather than the open failing.
        RealmConfiguration configuration = new RealmConfiguration.Builder()
                .deleteRealmIfMigrationNeeded()
                .name(ALERT_DB)
                .build();

        realm = Realm.getInstance(configuration);

        // Kept so the inner transaction object's commit can return the outer AlertDB for chaining.
        instance = this;

    }

    /**
     * Begin Transaction
     *
     * @return InTransection
     */
    public InTransaction beginTransaction() {

        // Every write through the returned object must happen before its commit, since Realm
        // rejects writes made outside a transaction.
        realm.beginTransaction();

        return new InTransactionImp();
    }

    public void close() {
        realm.close();
    }

    /**
     * Returns live results tied to this Realm instance, which cannot be read after close.
     */
    public RealmResults<PushModel> findAll() {

        RealmQuery<PushModel> query = realm.where(PushModel.class);
        RealmResults<PushModel> realmResults = query.findAll();

        return realmResults;
    }

    /**
     * True when at least one stored record has this devcode; with devcode as primary key there is
     * at most one.
     */
    public boolean checkCamera(String devcode) {
        RealmQuery<PushModel> query = realm.where(PushModel.class).equalTo("devcode", devcode);
        RealmResults<PushModel> realmResults = query.findAll();
        return realmResults.size() > 0;
    }

    /**
     * In Transection Implementation
     */
    private class InTransactionImp implements InTransaction {
        @Override
        public InTransaction addCamera(PushModel camera) {
            // A devcode that is already stored is left as is, so adding a duplicate neither fails
            // nor overwrites the camera name; updateCamera is the path that overwrites.
            PushModel temp = findCamera(camera);

            if (temp == null) {
                realm.copyToRealm(camera);
            }

            return this;
        }

        @Override
        public InTransaction removeCamera(String devcode) {
            RealmResults<PushModel> results = realm.where(PushModel.class).equalTo("devcode", devcode).findAll();
            // Deletes at most one record, which is the only possible match under the devcode
            // primary key; an unknown devcode deletes nothing.
            results.deleteFirstFromRealm();
            return this;
        }

        @Override
        public InTransaction updateCamera(PushModel model) {
            // Matches on the devcode primary key, inserting a new record or replacing the stored
            // fields of an existing one.
            realm.copyToRealmOrUpdate(model);
            return this;
        }

        @Override
        public AlertDB commit() {

            realm.commitTransaction();

            return instance;

        }

        private PushModel findCamera(PushModel model) {
            return realm.where(PushModel.class).equalTo("devcode", model.getDevcode()).findFirst();
        }

    }

    /**
     * Interface helper
     */
    public interface InTransaction {

        InTransaction addCamera(PushModel camera);

        InTransaction removeCamera(String devcode);

        InTransaction updateCamera(PushModel model);

        AlertDB commit();

    }
}
