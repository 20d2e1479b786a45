/*
 * Declares the Retrofit HTTP endpoints the app calls for scripts, update checks, file downloads
 * and account actions. Most methods are suspend functions whose JSON body is decoded into an
 * MBResponse wrapper. The form-encoded POSTs send their fields as the request body.
 */
package com.prirebex.auto.network

import com.prirebex.auto.model.ScriptModel
import com.prirebex.auto.model.WebVersionModel

import java.util.HashMap

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Streaming
import retrofit2.http.Url

interface Api {

    /**
     * 更新的脚本内容
     */
    @FormUrlEncoded
    @POST("/api/v1/script")
    suspend fun postScript(@Field("module") module: String): MBResponse<ScriptModel>

    @GET
    fun getZipFile(@Url url: String): Call<ResponseBody>

    /**
     * 检查脚本更新
     */
    @GET
    suspend fun version(@Url url: String): MBResponse<String>

    /**
     * 获取脚本更新的zip文件
     */
    @Streaming
    @GET
    suspend fun webFile(@Url url: String): MBResponse<String>

    /**
     * Unlike version(), the payload is decoded straight into WebVersionModel, so its JSON keys
     * must match that class's snake_case property names.
     */
    @GET
    suspend fun webVersion(@Url url: String): MBResponse<WebVersionModel>

    /**
     * 用户账号登录
     */
    @FormUrlEncoded
    @POST("/api/v1/login/pwd")
    suspend fun accountLogin(@FieldMap params: HashMap<String, String>): MBResponse<String>

    /**
     * 注册账户
     */
    @FormUrlEncoded
    @POST("/api/v1/register/app")
    suspend fun register(
        @Field("mobile") mobile: String,
        @Field("password") password: String,
        @Field("password_confirmation") password_confirmation: String,
        @Field("code") code: String
    ): MBResponse<Void>

    /**
     * 重置账户密码
     */
    @FormUrlEncoded
    @POST("/api/v1/password/reset")
    suspend fun resetPwd(@FieldMap params: HashMap<String, String>): MBResponse<String>


    /**
     * 获取短信验证码
     */
    @FormUrlEncoded
    @POST("/api/v1/sms/send")
    suspend fun smsSend(@Field("mobile") mobile: String): MBResponse<Void>

}
