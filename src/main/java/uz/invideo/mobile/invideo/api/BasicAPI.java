package uz.invideo.mobile.invideo.api;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import uz.invideo.mobile.invideo.api.pojo.CameraInfo;
import uz.invideo.mobile.invideo.api.pojo.PublicCamera;
import uz.invideo.mobile.invideo.api.pojo.UserBalance;
import uz.invideo.mobile.invideo.api.pojo.sys.CameraCharacteristics;

/**
 * Retrofit interface of every call the app makes. The calls belong to different servers (see
 * {@link IPEYEBasicService}); each group below names the factory method its callers use, and all
 * paths are relative to that server's base URL. Call&lt;String&gt; answers are the raw body
 * (plain text, or JSON that the caller parses itself); other types are read from JSON by Gson.
 */
public interface BasicAPI {

    // ---- Account service: IPEYEBasicService.createService ----

    /**
     * Signs in. The password is the MD5 hex of the user's password.
     * Answer, plain text: the user id ("42"), or "id,subId" for a sub-user ("42,7"); an empty body
     * when login or password is wrong.
     */
    @FormUrlEncoded
    @POST("users/id")
    Call<String> getUserId(@Field("login") String login, @Field("password") String password);

    /**
     * Creates an account. The password is the MD5 hex of the chosen password.
     * Answer, plain text: the new user's id ("43"); an empty body when the login is taken.
     */
    @FormUrlEncoded
    @POST("users/register")
    Call<String> registerUser(@Field("login") String login, @Field("password") String password,
                              @Field("email") String email);

    /**
     * Balance of a user. Answer, JSON: {"balance": "12.50", "allcost": "1.20"}, both numbers as
     * strings; allcost is what all the user's cameras cost per day.
     */
    @GET("users/balance")
    Call<UserBalance> getUserBalance(@Query("user_id") int userId);

    /**
     * Cameras of a user. Answer, JSON array of {@link CameraInfo}:
     * [{"devcode": "abc123", "name": "Gate", "url": "rtsp://admin:pass@10.0.0.5:554/live",
     * "pzt": "0", "pzt_port": "80", "stream_type": "4", "status": 1,
     * "poster": "https://.../poster.jpg", "lat": "41.31", "lng": "69.24"}, ...];
     * poster, lat and lng may be missing or null (not on the map; without a poster the app loads
     * the image from GET cameras/poster?devcode=abc123&amp;size=1 of this server).
     */
    @GET("cameras")
    Call<List<CameraInfo>> getCamerasList(@Query("user_id") int userId);

    /**
     * Cameras a sub-user of the user may see. Answer: as {@link #getCamerasList}.
     */
    @GET("cameras")
    Call<List<CameraInfo>> getCamerasListSub(@Query("user_id") int userId, @Query("sub_id") int subId);

    /**
     * Adds a camera by its RTSP address, sent Base64-encoded (it may contain line breaks).
     * Answer, plain text or HTML: a message to show the user (success or error).
     */
    @FormUrlEncoded
    @POST("cameras/add")
    Call<String> addDevice(@Field("user_id") int userId, @Field("url") String base64Url);

    /**
     * Tariffs that can be chosen for a camera, and its current one. Answer, JSON parsed by the
     * caller: {"danger": "", "success": {"current_tariff_id": "2",
     * "1": {"tariff_id": "1", "tariff_name": "Basic", "tariff_cost_length": "1.00 / day",
     * "tariff_desc": "...", "activeu": "1"}, "2": {...}}}. current_tariff_id and every tariff
     * field are strings; activeu "0" hides a tariff. On error: {"danger": "message"}.
     */
    @GET("cameras/tariffs")
    Call<String> getCurrentUserTariff(@Query("user_id") int userId, @Query("devcode") String devcode);

    /**
     * Renames a camera and sets its tariff; its url is sent along unchanged. HTTP 200 means done
     * (body: a plain-text message); any other code is an error.
     */
    @FormUrlEncoded
    @POST("cameras/edit")
    Call<String> editDeviceName(@Field("user_id") int userId, @Field("devcode") String devcode,
                                @Field("name") String name, @Field("tariff_id") String tariffId,
                                @Field("url") String url);

    /**
     * Puts a camera on the map: coordinates as decimal text, the geocoded address (left out when
     * unknown) and public = 1 to show it on the public map, 0 otherwise.
     * Answer, plain text: a message to show the user.
     */
    @FormUrlEncoded
    @POST("cameras/coords")
    Call<String> editDeviceCoords(@Field("user_id") int userId, @Field("devcode") String devcode,
                                  @Field("lat") String lat, @Field("lng") String lng,
                                  @Field("address") String address, @Field("public") int isPublic);

    /**
     * Cameras on the public map. Answer, JSON array of {@link PublicCamera}:
     * [{"devcode": "abc123", "name": "Square", "url": "rtsp://...", "lat": "41.31",
     * "lon": "69.24", "thumb_url": "https://.../thumb.jpg"}, ...].
     */
    @GET("cameras/public")
    Call<List<PublicCamera>> getPublicCameras();

    // ---- Stream server: IPEYEBasicService.createServiceApi ----

    /**
     * What the camera streams. Answer, JSON ({@link CameraCharacteristics}):
     * {"orign": {"code": 200, "status": 1, "message": {"name": "...", "status": 1,
     * "codec": {"video": {"width": 1920, "height": 1080}}, "codec_second": {"video": {...},
     * "audio": {"codec": "pcm_mulaw"}}, "clients": {"all": 0, ...}, ...}}};
     * the app reads orign.message.codec.video.width and height.
     */
    @GET("stream/info")
    Call<CameraCharacteristics> getCameraSysInfo(@Query("devcode") String devcode);

    /**
     * Answer, plain text: the RTMP application URL ("rtmp://host/live"); the app appends
     * "/" + devcode to it.
     */
    @GET("stream/rtmp")
    Call<String> getRTMPUrl(@Query("devcode") String devcode);

    /**
     * Answer, plain text: the full HLS URL of the live stream ("http://host/hls/abc123/index.m3u8").
     */
    @GET("stream/hls")
    Call<String> getHLSUrl(@Query("devcode") String devcode);

    /**
     * Archive from start (Unix seconds) for duration seconds. Answer, plain text: the full URL
     * to play; an empty body when there is no record.
     */
    @GET("stream/archive")
    Call<String> getArchiveURL(@Query("devcode") String devcode, @Query("start") long start,
                               @Query("duration") int duration);

    /**
     * Moves a PTZ camera: action is up, down, left, right, zoomin, zoomout or stop; host, port,
     * login and password are the camera's own. Answer, plain text, not read by the app.
     */
    @FormUrlEncoded
    @POST("ptz")
    Call<String> doPTZAction(@Field("action") String action, @Field("host") String host,
                             @Field("port") String port, @Field("login") String login,
                             @Field("password") String password);

    /**
     * Asks the ONVIF camera at ip:port for its stream. Answer, plain text: the RTSP URL
     * ("rtsp://login:pass@ip:554/..."), or an error text without "rtsp://".
     */
    @GET("onvif/url")
    Call<String> getONVIFUrl(@Query("ip") String ip, @Query("port") String port,
                             @Query("login") String login, @Query("password") String password);

    /**
     * Answer, plain text: the camera's id in the cloud, "uuid/channel"
     * ("0f8fad5b-d9cb-469f-a165-70867728950e/1"); only cameras with such an id take two-way
     * audio.
     */
    @GET("cloud/id")
    Call<String> getCloudId(@Query("devcode") String devcode);

    /**
     * Answer, plain text: the address of the cloud server that takes the camera's audio
     * ("203.0.113.7"); the app connects to it on TCP port 5511.
     */
    @GET("cloud/server")
    Call<String> getCloudServerIp(@Query("cloud_id") String cloudId);

    // ---- Events server: IPEYEBasicService.createServiceNewApi ----

    /**
     * Motion alarms between start and end (Unix seconds). Answer, JSON parsed by the caller
     * (bodies of 50 characters or fewer are taken as "none"):
     * {"code": 200, "message": {"1700000000": {"s": 1, "p": {"Area": {"ActivePrecent": 12.5}}},
     * "1700000060": {"s": 0}, ...}}. Keys are Unix seconds; "s" 1 starts an alarm and "s" 0 ends
     * it; "p" (with s = 1) gives the share of the frame in motion. A value may also be that
     * object written as a JSON string.
     */
    @GET("alarms")
    Call<String> getAlarmRange(@Query("devcode") String devcode, @Query("start") long start,
                               @Query("end") long end);

    // ---- Geocoder (another server: AddOnMapActivity builds its own client) ----

    /**
     * Address of a point; latlng is "lat,lng". Answer, JSON parsed by the caller:
     * {"results": [{"formatted_address": "..."}, ...], "status": "OK"}.
     */
    @GET("json")
    Call<String> callGetCurrentAddress(@Query("latlng") String latlng, @Query("key") String key);
}
