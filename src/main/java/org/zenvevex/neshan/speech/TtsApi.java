/*
 * Retrofit GET on tts with the text as the string query parameter, returning the raw response
 * body.
 */
package org.zenvevex.neshan.speech;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface TtsApi {

    @GET("tts")
    Call<ResponseBody> fetchTts(@Query("string") String text);
}
