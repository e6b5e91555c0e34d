package uz.invideo.mobile.invideo.api;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * OkHttp interceptor that sends the device locale as the Accept-Language header, so servers
 * answer their texts (messages, addresses) in the user's language. The locale is read on every
 * request, so a language change applies without rebuilding the client.
 */
public class AcceptLanguageHeaderInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request().newBuilder()
                .header("Accept-Language", Locale.getDefault().toLanguageTag())
                .build();
        return chain.proceed(request);
    }
}
