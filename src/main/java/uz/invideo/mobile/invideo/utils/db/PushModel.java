/*
 * Realm-persisted record pairing a camera's devcode with its display name, read and written by
 * AlertDB.
 */
package uz.invideo.mobile.invideo.utils.db;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Push notification saved in DB
 */

public class PushModel extends RealmObject {

    /**
     * Realm keeps devcode unique, which AlertDB's lookups and copyToRealmOrUpdate rely on.
     */
    @PrimaryKey
    private String devcode;
    private String cameraName;


    /**
     * Realm needs this no-argument constructor to create instances when reading from the database.
     */
    public PushModel() {
    }

    public PushModel(String devcode, String cameraName) {
        this.devcode = devcode;
        this.cameraName = cameraName;
    }

    public String getDevcode() {
        return devcode;
    }

    public void setDevcode(String devcode) {
        this.devcode = devcode;
    }

    public String getCameraName() {
        return cameraName;
    }

    public void setCameraName(String cameraName) {
        this.cameraName = cameraName;
    }
}
