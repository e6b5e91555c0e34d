/*
 * Declares getter and setter pairs for two string values, devcode and cameraName.
 */
package io.realm;

public interface PushModelRealmProxyInterface {
    public String realmGet$devcode();
    public void realmSet$devcode(String value);
    public String realmGet$cameraName();
    public void realmSet$cameraName(String value);
}
