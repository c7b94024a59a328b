/*
 * Sends usage, conversion, download and error reports and a version check to the app's remote API.
 * Each method queues a GeneralExecutor.Task whose execute() fills a log object with device and app
 * fields, serializes it with fastjson and enqueues an OkHttp POST, so neither the caller nor the
 * task waits for the reply. Replies are only printed, except in sendErrorLog, which deletes the
 * stored error log when the server answers 200. Failed calls are printed and dropped; nothing here
 * sends them again.
 */
package com.pelmebex.utils;

import android.content.Context;
import android.os.Build;

import com.alibaba.fastjson.JSON;
import com.pelmebex.model.DownloadItem;
import com.pelmebex.model.FFmpegTaskItem;
import com.pelmebex.model.UserAccessLog;
import com.pelmebex.model.UserConvertLog;
import com.pelmebex.model.UserDownloadLog;
import com.pelmebex.model.UserErrorLog;
import com.pelmebex.thread.GeneralExecutor;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiUtils {

    /**
     * Sends one access event: the action key plus device, app and user fields.
     */
    public static void sendAccessLog(String actionKey, Context context) {
        // Every method here passes these Task arguments except checkVersion, which passes 0
        // instead of 1000.
        GeneralExecutor.execute(new GeneralExecutor.Task("", 1000, "") {
            @Override
            public void execute() {
                UserAccessLog userAccessLog = new UserAccessLog();
                userAccessLog.setChannel(CommonUtils.CHANNEL);
                userAccessLog.setAppVersion(CommonUtils.VERSION);
                // The Android id, ROM sizes, language and OS version come from DeviceUtil; the
                // user id, channel and version come from CommonUtils.
                userAccessLog.setAndroidId(DeviceUtil.getAndroidId(context));
                userAccessLog.setActionKey(actionKey);
                userAccessLog.setDeviceBrand(Build.BRAND);
                userAccessLog.setDeviceModel(Build.MODEL);
                userAccessLog.setTotalRomSize(DeviceUtil.getTotalRomSize());
                userAccessLog.setAvailRomSize(DeviceUtil.getAvailableRomSize());
                userAccessLog.setUserId(CommonUtils.getUserId());
                userAccessLog.setLanguage(DeviceUtil.getDeviceLanguage());
                userAccessLog.setAndroidVersion(DeviceUtil.getDeviceAndroidVersion());

                OkHttpClient mOkHttpClient = HttpUtils.initOkHttpClient(context);
                // The same JSON string is printed and then posted, device fields included.
                String jsonStr = JSON.toJSONString(userAccessLog);
                System.out.println(jsonStr);
                RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonStr);
                // An empty header set; headers() replaces any earlier headers, and the content
                // type comes from the request body's media type.
                Headers mHeaders = new Headers.Builder().build();
                Request request = new Request.Builder().url("https://api.app-service.example/app/sendAccessLog").post(requestBody).headers(mHeaders).build();
                // enqueue() returns at once, and OkHttp runs the callbacks on its own dispatcher
                // threads.
                mOkHttpClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        int responseCode = response.code();
                        // string() reads the whole body into memory; the text is only printed.
                        String responseStr = response.body().string();
                        System.out.println("*******************************responseStr: " + responseStr);
                        System.out.println("*******************************responseCode: " + responseCode);
                    }
                });

            }
        });
    }

    /**
     * Same payload and endpoint as the one-argument overload, plus the remark.
     */
    public static void sendAccessLog(String actionKey, String accessRemark, Context context) {
        GeneralExecutor.execute(new GeneralExecutor.Task("", 1000, "") {
            @Override
            public void execute() {
                UserAccessLog userAccessLog = new UserAccessLog();
                userAccessLog.setActionKey(actionKey);
                userAccessLog.setRemark(accessRemark);
                userAccessLog.setChannel(CommonUtils.CHANNEL);
                userAccessLog.setAppVersion(CommonUtils.VERSION);
                userAccessLog.setAndroidId(DeviceUtil.getAndroidId(context));
                userAccessLog.setDeviceBrand(Build.BRAND);
                userAccessLog.setDeviceModel(Build.MODEL);
                userAccessLog.setTotalRomSize(DeviceUtil.getTotalRomSize());
                userAccessLog.setAvailRomSize(DeviceUtil.getAvailableRomSize());
                userAccessLog.setUserId(CommonUtils.getUserId());
                userAccessLog.setLanguage(DeviceUtil.getDeviceLanguage());
                userAccessLog.setAndroidVersion(DeviceUtil.getDeviceAndroidVersion());

                OkHttpClient mOkHttpClient = HttpUtils.initOkHttpClient(context);
                String jsonStr = JSON.toJSONString(userAccessLog);
                System.out.println(jsonStr);
                RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonStr);
                Headers mHeaders = new Headers.Builder().build();
                Request request = new Request.Builder().url("https://api.app-service.example/app/sendAccessLog").post(requestBody).headers(mHeaders).build();
                mOkHttpClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        int responseCode = response.code();
                        String responseStr = response.body().string();
                        System.out.println("*******************************responseStr: " + responseStr);
                        System.out.println("*******************************responseCode: " + responseCode);
                    }
                });

            }
        });
    }

    /**
     * The log is built inside execute(), so it holds the task item's fields as they are when the
     * task runs, not when this method is called.
     */
    public static void sendConvertLog(FFmpegTaskItem fFmpegTaskItem, Context context) {
        GeneralExecutor.execute(new GeneralExecutor.Task("", 1000, "") {
            @Override
            public void execute() {
                UserConvertLog userConvertLog = new UserConvertLog();
                // Paths, names, tags and bitrate fields are copied as they are; numeric task
                // fields are turned into strings with String.valueOf.
                userConvertLog.setChannel(CommonUtils.CHANNEL);
                userConvertLog.setAppVersion(CommonUtils.VERSION);
                userConvertLog.setAndroidId(DeviceUtil.getAndroidId(context));
                userConvertLog.setUserId(CommonUtils.getUserId());
                userConvertLog.setBatchId(fFmpegTaskItem.getBatchId());
                userConvertLog.setTaskId(fFmpegTaskItem.getTaskId());
                userConvertLog.setInputFilePath(fFmpegTaskItem.getInputFilePath());
                userConvertLog.setOutputFilePath(fFmpegTaskItem.getOutputFilePath());
                userConvertLog.setOutputName(fFmpegTaskItem.getOutputName());
                userConvertLog.setBitrate(fFmpegTaskItem.getBitrate());
                userConvertLog.setTargetFormat(fFmpegTaskItem.getTargetFormat());
                userConvertLog.setArtist(fFmpegTaskItem.getArtist());
                userConvertLog.setAlbum(fFmpegTaskItem.getAlbum());
                userConvertLog.setAlbumArtist(fFmpegTaskItem.getAlbumArtist());
                userConvertLog.setBitrateType(fFmpegTaskItem.getBitrateType());
                userConvertLog.setFileSize(StorageUtil.getFileSize(fFmpegTaskItem.getFileSize()));
                userConvertLog.setStartMs(String.valueOf(fFmpegTaskItem.getStartMs()));
                userConvertLog.setEndMs(String.valueOf(fFmpegTaskItem.getEndMs()));
                userConvertLog.setOriginDuration(String.valueOf(fFmpegTaskItem.getOriginDuration()));
                userConvertLog.setProgressStatus(String.valueOf(fFmpegTaskItem.getProgressStatus()));
                userConvertLog.setConvertStatus(String.valueOf(fFmpegTaskItem.getConvertStatus()));
                userConvertLog.setTargetResolution(String.valueOf(fFmpegTaskItem.getTargetResolution()));
                userConvertLog.setTaskType(String.valueOf(fFmpegTaskItem.getTaskType()));
                userConvertLog.setVolume(fFmpegTaskItem.getVolume());

                OkHttpClient mOkHttpClient = HttpUtils.initOkHttpClient(context);
                String jsonStr = JSON.toJSONString(userConvertLog);
                System.out.println(jsonStr);
                RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonStr);
                Headers mHeaders = new Headers.Builder().build();
                Request request = new Request.Builder().url("https://api.app-service.example/app/sendConvertLog").post(requestBody).headers(mHeaders).build();
                mOkHttpClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        int responseCode = response.code();
                        String responseStr = response.body().string();
                        System.out.println("*******************************responseStr: " + responseStr);
                        System.out.println("*******************************responseCode: " + responseCode);
                    }
                });

            }
        });
    }

    public static void sendDownloadLog(UserDownloadLog userDownloadLog, Context context) {
        GeneralExecutor.execute(new GeneralExecutor.Task("", 1000, "") {
            @Override
            public void execute() {
                // Changes the caller's object in place and fills only version, Android id and user
                // id, so every other field must already be set.
                userDownloadLog.setAppVersion(CommonUtils.VERSION);
                userDownloadLog.setAndroidId(DeviceUtil.getAndroidId(context));
                userDownloadLog.setUserId(CommonUtils.getUserId());

                OkHttpClient mOkHttpClient = HttpUtils.initOkHttpClient(context);
                String jsonStr = JSON.toJSONString(userDownloadLog);
                System.out.println(jsonStr);
                RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonStr);
                Headers mHeaders = new Headers.Builder().build();
                Request request = new Request.Builder().url("https://api.app-service.example/app/sendDownloadLog").post(requestBody).headers(mHeaders).build();
                mOkHttpClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        int responseCode = response.code();
                        String responseStr = response.body().string();
                        System.out.println("********************sendDownloadLog responseStr: " + responseStr);
                        System.out.println("********************sendDownloadLog responseCode: " + responseCode);
                    }
                });
            }
        });
    }

    /**
     * DownloadAsyncTask calls this with status 100 and the size it measured; unlike the other
     * overload, it builds a fresh log and needs nothing preset.
     */
    public static void sendDownloadLog(DownloadItem downloadItem, final int status, long fileSize, Context context){
        GeneralExecutor.execute(new GeneralExecutor.Task("", 1000, "") {
            @Override
            public void execute() {
                UserDownloadLog userDownloadLog = new UserDownloadLog();
                // Both the source URL and the download URL are the item's single URL.
                userDownloadLog.setFromUrl(downloadItem.getUrl());
                userDownloadLog.setDownloadUrl(downloadItem.getUrl());
                userDownloadLog.setProgressStatus(String.valueOf(status));
                userDownloadLog.setTaskId(downloadItem.getTaskId());
                userDownloadLog.setFileSize(String.valueOf(fileSize));
                userDownloadLog.setSourceType(String.valueOf(downloadItem.getSourceType()));
                // No channel is set here, unlike the access and convert logs.
                userDownloadLog.setAppVersion(CommonUtils.VERSION);
                userDownloadLog.setAndroidId(DeviceUtil.getAndroidId(context));
                userDownloadLog.setUserId(CommonUtils.getUserId());

                OkHttpClient mOkHttpClient = HttpUtils.initOkHttpClient(context);
                String jsonStr = JSON.toJSONString(userDownloadLog);
                System.out.println(jsonStr);
                RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonStr);
                Headers mHeaders = new Headers.Builder().build();
                Request request = new Request.Builder().url("https://api.app-service.example/app/sendDownloadLog").post(requestBody).headers(mHeaders).build();
                mOkHttpClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        int responseCode = response.code();
                        String responseStr = response.body().string();
                        System.out.println("********************sendDownloadLog responseStr: " + responseStr);
                        System.out.println("********************sendDownloadLog responseCode: " + responseCode);

                    }
                });
            }
        });

    }

    /**
     * Posts the current version and prints the answer; nothing in this method acts on the reply.
     */
    public static void checkVersion(Context context){

        GeneralExecutor.execute(new GeneralExecutor.Task("", 0, "") {
            @Override
            public void execute() {

                // The body is a one-field JSON object holding the app version; if put() throws,
                // the empty object {} is sent instead.
                JSONObject object = new JSONObject();
                try {
                    object.put("client_version", CommonUtils.VERSION);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                OkHttpClient mOkHttpClient = HttpUtils.initOkHttpClient(context);
                RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), object.toString());
                Headers mHeaders = new Headers.Builder().build();
                Request request = new Request.Builder().url("https://api.app-service.example/app/checkVersion").post(requestBody).headers(mHeaders).build();
                mOkHttpClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        int responseCode = response.code();
                        String responseStr = response.body().string();
                        System.out.println("*******************************responseStr: " + responseStr);
                        System.out.println("*******************************responseCode: " + responseCode);
                    }
                });

            }
        });
    }

    public static void sendErrorLog(UserErrorLog userErrorLog, Context context) {
        GeneralExecutor.execute(new GeneralExecutor.Task("", 1000, "") {
            @Override
            public void execute() {
                // Fills device fields on the caller's object in place; unlike the access log, no
                // user id or total ROM size is added.
                userErrorLog.setAndroidVersion(DeviceUtil.getDeviceAndroidVersion());
                userErrorLog.setAppVersion(CommonUtils.VERSION);
                userErrorLog.setAvailRomSize(DeviceUtil.getAvailableRomSize());
                userErrorLog.setDeviceBrand(Build.BRAND);
                userErrorLog.setDeviceModel(Build.MODEL);
                userErrorLog.setLanguage(DeviceUtil.getDeviceLanguage());
                userErrorLog.setAndroidId(DeviceUtil.getAndroidId(context));

                OkHttpClient mOkHttpClient = HttpUtils.initOkHttpClient(context);
                String jsonStr = JSON.toJSONString(userErrorLog);
                System.out.println(jsonStr);
                RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonStr);
                Headers mHeaders = new Headers.Builder().build();
                Request request = new Request.Builder().url("https://api.app-service.example/app/sendErrorLog").post(requestBody).headers(mHeaders).build();
                mOkHttpClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        int responseCode = response.code();
                        // Only a 200 passes this same object to ExceptionUtils.deleteErrorLog,
                        // before the body is read; any other code, or a failed call, leaves the
                        // stored log in place.
                        if(responseCode == 200){
                            ExceptionUtils.deleteErrorLog(context,userErrorLog);
                        }
                        String responseStr = response.body().string();
                        System.out.println("*******************************responseStr: " + responseStr);
                        System.out.println("*******************************responseCode: " + responseCode);
                    }
                });

            }
        });
    }
}
