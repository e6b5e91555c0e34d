package uz.invideo.mobile.invideo.api;

import android.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Builds Retrofit clients of the video service. There are three servers, each with its own base
 * URL setting (a Java system property, read on every call, so a new value holds from the next call on):
 * <ul>
 * <li>createService: the account service (users, cameras, tariffs, balance, map),
 * property {@link #SERVICE_URL_PROPERTY};</li>
 * <li>createServiceApi: the stream server (stream and archive URLs, camera system info, PTZ,
 * ONVIF, cloud id and audio server), property {@link #API_URL_PROPERTY};</li>
 * <li>createServiceNewApi: the newer events server (motion alarms), property
 * {@link #NEW_API_URL_PROPERTY}.</li>
 * </ul>
 * A base URL must end with "/". Every client converts plain-text bodies to String first
 * (scalars) and everything else with Gson.
 * <p>
 * The two flags of each method: {@code localized} adds {@link AcceptLanguageHeaderInterceptor}, so
 * the server's messages come in the device language; {@code logging} writes each request line
 * and its answer code to the log (sign-in turns it off so the login never reaches the log).
 */
public class IPEYEBasicService {

    public static final String SERVICE_URL_PROPERTY = "invideo.service.url";
    public static final String API_URL_PROPERTY = "invideo.api.url";
    public static final String NEW_API_URL_PROPERTY = "invideo.newapi.url";

    private static final String SERVICE_URL_DEFAULT = "https://api.invideo.uz/";
    private static final String API_URL_DEFAULT = "https://stream.invideo.uz/";
    private static final String NEW_API_URL_DEFAULT = "https://events.invideo.uz/";

    private static final String TAG = "IPEYEBasicService";

    /**
     * Shared so that every client built from it reuses one connection pool and dispatcher.
     */
    private static final OkHttpClient BASE_CLIENT = new OkHttpClient();

    /**
     * Base URL of the account service, also used to build URLs the app loads itself (posters).
     */
    public static String serviceUrl() {
        return System.getProperty(SERVICE_URL_PROPERTY, SERVICE_URL_DEFAULT);
    }

    public <S> S createService(Class<S> serviceClass, boolean localized, boolean logging) {
        return create(serviceUrl(), serviceClass, localized, logging);
    }

    public <S> S createServiceApi(Class<S> serviceClass, boolean localized, boolean logging) {
        return create(System.getProperty(API_URL_PROPERTY, API_URL_DEFAULT), serviceClass, localized, logging);
    }

    public <S> S createServiceNewApi(Class<S> serviceClass, boolean localized, boolean logging) {
        return create(System.getProperty(NEW_API_URL_PROPERTY, NEW_API_URL_DEFAULT), serviceClass, localized, logging);
    }

    private <S> S create(String baseUrl, Class<S> serviceClass, boolean localized, boolean logging) {
        OkHttpClient.Builder httpClient = BASE_CLIENT.newBuilder();
        if (localized) {
            httpClient.addInterceptor(new AcceptLanguageHeaderInterceptor());
        }
        if (logging) {
            httpClient.addInterceptor(new LogInterceptor());
        }

        // Scalars must come first: Gson would also claim String and fail on a plain-text body.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient.build())
                .build();

        return retrofit.create(serviceClass);
    }

    /**
     * Logs "--> METHOD url" before a request and "<-- code url (ms)" after it. Bodies are not
     * logged.
     */
    private static class LogInterceptor implements Interceptor {

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            Log.d(TAG, "--> " + request.method() + " " + request.url());

            long start = System.nanoTime();
            Response response;
            try {
                response = chain.proceed(request);
            } catch (IOException e) {
                Log.d(TAG, "<-- failed " + request.url() + ": " + e);
                throw e;
            }
            long ms = (System.nanoTime() - start) / 1000000L;
            Log.d(TAG, "<-- " + response.code() + " " + request.url() + " (" + ms + " ms)");
            return response;
        }
    }
}
