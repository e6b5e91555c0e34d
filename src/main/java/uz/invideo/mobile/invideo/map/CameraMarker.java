/*
 * Ties a map point to the PublicCamera it came from. The parent keeps position and title, and only
 * the camera is stored here.
 */
package uz.invideo.mobile.invideo.map;

import android.content.Context;

import uz.invideo.mobile.invideo.api.pojo.PublicCamera;

/**
 * A camera on the map: keeps the camera it stands for, so a tapped marker or cluster can open it.
 * The context is the one the maps pass; the icon comes from {@link OwnIconRendered}.
 */
public class CameraMarker extends AbstractMarker {
    private final PublicCamera camera;

    public CameraMarker(Context context, PublicCamera camera, String title, double latitude, double longitude) {
        super(title, latitude, longitude);
        this.camera = camera;
    }

    public PublicCamera getCamera() {
        // Returned as is, so the tapped marker gives back the same camera object.
        return camera;
    }
}
