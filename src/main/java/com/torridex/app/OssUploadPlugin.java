/*
 * Uploads a local file or an inline Base64 string to an Alibaba Cloud OSS bucket through a
 * Capacitor plugin, using temporary STS credentials supplied by the caller. upload checks the
 * call's options, turns Base64 input into a cache-directory file via base64ToFile, builds an OSS
 * client and then chooses a single PutObject for files up to 5 MiB or a multipart upload for
 * larger ones. Both paths emit "uploadProgress" events while transferring and settle the
 * PluginCall later from the SDK's asynchronous success or failure callbacks, so upload returns
 * before the transfer ends. Files whose path contains "oss_temp_" are deleted before the call is
 * settled in the success, failure and exception paths. isAvailable only reports that the plugin
 * answers.
 */
package com.torridex.app;

import android.util.Base64;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.CompleteMultipartUploadResult;
import com.alibaba.sdk.android.oss.model.MultipartUploadRequest;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

/**
 * 阿里云 OSS 上传插件 - 支持分片上传
 */
@CapacitorPlugin(name = "OssUpload")
public class OssUploadPlugin extends Plugin {
    
    private static final String TAG = "OssUploadPlugin";
    
    /**
     * A resolved call shows only that this native plugin is registered; it checks neither
     * credentials, network nor the OSS SDK.
     */
    @PluginMethod
    public void isAvailable(PluginCall call) {
        Log.d(TAG, "检查插件是否可用");
        
        JSObject result = new JSObject();
        result.put("available", true);
        call.resolve(result);
    }
    
    /**
     * Returns before the transfer is done: the PluginCall is resolved or rejected later from an
     * SDK callback, except for the parameter, file and setup errors that reject synchronously
     * below.
     */
    @PluginMethod
    public void upload(PluginCall call) {
        Log.d(TAG, "开始上传文件到 OSS");
        
        // 获取参数
        String filePath = call.getString("filePath");
        String fileName = call.getString("fileName");
        String bucket = call.getString("bucket");
        String region = call.getString("region");
        String endpoint = call.getString("endpoint");
        String accessKeyId = call.getString("accessKeyId");
        String accessKeySecret = call.getString("accessKeySecret");
        String securityToken = call.getString("securityToken");
        String contentType = call.getString("contentType", "application/octet-stream");
        // Both callbackUrl and callbackBody must be present for a server callback to be configured
        // in either branch; callbackBodyType only matters when they are.
        String callbackUrl = call.getString("callbackUrl");
        String callbackBody = call.getString("callbackBody");
        String callbackBodyType = call.getString("callbackBodyType", "application/json");
        
        // 验证必需参数
        if (filePath == null || fileName == null || bucket == null || region == null || 
            accessKeyId == null || accessKeySecret == null || securityToken == null) {
            // All three credential values are required because the client is built with an STS
            // token provider; endpoint is not part of this check.
            Log.e(TAG, "缺少必需参数");
            call.reject("Missing required parameters");
            return;
        }
        
        // Only non-credential options are written to the debug log here.
        Log.d(TAG, "上传参数:");
        Log.d(TAG, "  - fileName: " + fileName);
        Log.d(TAG, "  - bucket: " + bucket);
        Log.d(TAG, "  - region: " + region);
        Log.d(TAG, "  - endpoint: " + endpoint);
        Log.d(TAG, "  - contentType: " + contentType);
        
        // Declared outside the try so the catch block can reach a decoded temp file and delete it
        // if a later synchronous step throws.
        java.io.File finalUploadFile = null;
        try {
            // 检查是否为 Base64 数据
            
            if (filePath.startsWith("data:") || filePath.startsWith("base64,")) {
                // Base64 数据，需要转换为文件
                Log.d(TAG, "检测到 Base64 数据，转换为临时文件");
                // Input starting with "data:" or "base64," is treated as inline data, not a path;
                // base64ToFile keeps the text after the first comma, so
                // "data:image/png;base64,XYZW" and "base64,XYZW" both decode "XYZW".
                finalUploadFile = base64ToFile(filePath);
            } else {
                // 文件路径
                java.io.File fileToUpload = new java.io.File(filePath);
                
                // 检查文件是否存在
                if (!fileToUpload.exists()) {
                    // A missing path is rejected before any client is built, so no request is
                    // made.
                    Log.e(TAG, "文件不存在: " + filePath);
                    call.reject("File not found: " + filePath);
                    return;
                }
                
                finalUploadFile = fileToUpload;
            }
            
            Log.d(TAG, "文件路径: " + finalUploadFile.getAbsolutePath());
            Log.d(TAG, "文件大小: " + finalUploadFile.length() + " 字节");
            
            // 使用 final 变量以便在回调中使用
            final java.io.File uploadFile = finalUploadFile;
            
            // 使用 STS Token 创建 OSS 客户端（支持分片上传）
            OSSStsTokenCredentialProvider credentialProvider = 
                new OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, securityToken);
            
            // 创建客户端配置
            ClientConfiguration conf = new ClientConfiguration();
            // Each timeout is 60 * 1000 = 60 000 ms. Up to five requests may run at once, which
            // mainly affects multipart parts, and a failing request is retried at most twice
            // before onFailure is reached.
            conf.setConnectionTimeout(60 * 1000); // 连接超时时间（毫秒）- 60秒
            conf.setSocketTimeout(60 * 1000); // Socket 超时时间（毫秒）- 60秒
            conf.setMaxConcurrentRequest(5); // 最大并发请求数
            conf.setMaxErrorRetry(2); // 最大重试次数
            
            // 构建 OSS 客户端
            OSS oss = new OSSClient(getContext(), endpoint, credentialProvider, conf);
            Log.d(TAG, "OSS 客户端创建成功");
            
            // 生成 OSS URL（两种上传方式共用）
            final String ossUrl = "https://" + bucket + "." + endpoint.replaceFirst("^https?://", "") + "/" + fileName;
            
            // 判断是否使用分片上传（文件大于 5MB）
            boolean useMultipartUpload = uploadFile.length() > 5 * 1024 * 1024;
            // The threshold is 5 * 1024 * 1024 = 5 242 880 bytes and the comparison is strict: a
            // file of exactly 5 242 880 bytes goes through PutObject, one of 5 242 881 bytes
            // through multipart.
            Log.d(TAG, "文件大小: " + uploadFile.length() + " 字节");
            Log.d(TAG, "上传方式: " + (useMultipartUpload ? "分片上传" : "普通上传"));
            
            // The multipart request takes only the file path; the SDK reads the file, uploads it
            // in parts and completes the upload before onSuccess runs.
            if (useMultipartUpload) {
                // ===== 分片上传 =====
                
                // 创建分片上传请求
                MultipartUploadRequest multipartUploadRequest = 
                    new MultipartUploadRequest(bucket, fileName, uploadFile.getAbsolutePath());
                
                // 设置内容类型
                ObjectMetadata metadata = new ObjectMetadata();
                metadata.setContentType(contentType);
                multipartUploadRequest.setMetadata(metadata);

                // 设置回调参数（如果提供），由 SDK 在合并分片的请求中以 x-oss-callback 发送
                if (callbackUrl != null && callbackBody != null) {
                    // The callback settings go to the SDK as a plain map, unlike the hand-built
                    // Base64 header in the PutObject branch, and callbackBody is passed without
                    // the escaping that branch applies.
                    java.util.Map<String, String> callbackParam = new java.util.HashMap<>();
                    callbackParam.put("callbackUrl", callbackUrl);
                    callbackParam.put("callbackBody", callbackBody);
                    callbackParam.put("callbackBodyType", callbackBodyType);
                    multipartUploadRequest.setCallbackParam(callbackParam);
                }
                
                // 设置进度回调
                multipartUploadRequest.setProgressCallback(new OSSProgressCallback<MultipartUploadRequest>() {
                    @Override
                    public void onProgress(MultipartUploadRequest request, long currentSize, long totalSize) {
                        // Percent is computed from bytes sent: 2 621 440 of 10 485 760 gives 25.0.
                        // Both branches send the same event name and payload shape, so listeners
                        // need not know which upload method is running.
                        float progress = (currentSize * 100.0f) / totalSize;
                        Log.d(TAG, "上传进度: " + String.format("%.2f%%", progress));
                        
                        // 发送进度到前端
                        JSObject progressData = new JSObject();
                        progressData.put("current", currentSize);
                        progressData.put("total", totalSize);
                        progressData.put("percent", progress);
                        // Fires each time the SDK reports progress, so listeners can receive many
                        // { current, total, percent } events before the call settles.
                        notifyListeners("uploadProgress", progressData);
                    }
                });
                
                // 执行异步分片上传
                oss.asyncMultipartUpload(multipartUploadRequest, new OSSCompletedCallback<MultipartUploadRequest, CompleteMultipartUploadResult>() {
                    @Override
                    public void onSuccess(MultipartUploadRequest request, CompleteMultipartUploadResult result) {
                        Log.d(TAG, "✅ 分片上传成功!");
                        Log.d(TAG, "  - Location: " + result.getLocation());
                        Log.d(TAG, "  - ETag: " + result.getETag());
                        Log.d(TAG, "  - RequestId: " + result.getRequestId());
                        
                        JSObject ret = new JSObject();
                        ret.put("success", true);
                        ret.put("url", ossUrl);
                        ret.put("eTag", result.getETag());
                        ret.put("requestId", result.getRequestId());
                        
                        // 删除临时文件
                        if (uploadFile.getAbsolutePath().contains("oss_temp_")) {
                            // The "oss_temp_" test matches the prefix base64ToFile gives its
                            // files; the boolean returned by delete is ignored, and cleanup runs
                            // before resolve.
                            uploadFile.delete();
                            Log.d(TAG, "临时文件已删除");
                        }
                        
                        call.resolve(ret);
                    }
                    
                    @Override
                    public void onFailure(MultipartUploadRequest request, ClientException clientException, ServiceException serviceException) {
                        // Both exceptions can be non-null; the service message is assigned second
                        // and so replaces the client message in the rejection text.
                        String errorMessage = "分片上传失败";
                        
                        if (clientException != null) {
                            Log.e(TAG, "❌ 客户端错误: " + clientException.getMessage());
                            errorMessage = "客户端错误: " + clientException.getMessage();
                            clientException.printStackTrace();
                        }
                        
                        if (serviceException != null) {
                            Log.e(TAG, "❌ 服务端错误:");
                            Log.e(TAG, "  - StatusCode: " + serviceException.getStatusCode());
                            Log.e(TAG, "  - ErrorCode: " + serviceException.getErrorCode());
                            Log.e(TAG, "  - Message: " + serviceException.getMessage());
                            Log.e(TAG, "  - RequestId: " + serviceException.getRequestId());
                            errorMessage = "服务端错误: " + serviceException.getErrorCode() + " - " + serviceException.getMessage();
                        }
                        
                        // 删除临时文件
                        if (uploadFile.getAbsolutePath().contains("oss_temp_")) {
                            uploadFile.delete();
                        }
                        
                        call.reject(errorMessage);
                    }
                });
                
            } else {
                // ===== 普通上传 =====
                
                // 创建上传请求
                PutObjectRequest putRequest = new PutObjectRequest(bucket, fileName, uploadFile.getAbsolutePath());
                
                // 设置内容类型
                ObjectMetadata metadata = new ObjectMetadata();
                // This metadata is attached to putRequest only after the optional callback header
                // is set below, so the header travels with the request.
                metadata.setContentType(contentType);
                
                // 设置回调参数（如果提供）
                if (callbackUrl != null && callbackBody != null) {
                    // The OSS callback is attached only when both callbackUrl and callbackBody are
                    // non-null; multipart uploads hand the same fields to the SDK above.
                    Log.d(TAG, "设置 OSS Callback");
                    Log.d(TAG, "  - callbackUrl: " + callbackUrl);
                    Log.d(TAG, "  - callbackBody: " + callbackBody);
                    Log.d(TAG, "  - callbackBodyType: " + callbackBodyType);
                    
                    // The JSON is assembled with String.format. Only callbackBody has backslashes
                    // and double quotes escaped, so a body {"id":1} becomes {\"id\":1} inside the
                    // string value, while callbackUrl and callbackBodyType are inserted as given.
                    // getBytes("UTF-8") can throw a checked exception, which the catch below
                    // handles, and NO_WRAP keeps the Base64 on one line for use as a single header
                    // value.
                    try {
                        // 构建 callback JSON
                        String callbackJson = String.format(
                            "{\"callbackUrl\":\"%s\",\"callbackBodyType\":\"%s\",\"callbackBody\":\"%s\"}",
                            callbackUrl,
                            callbackBodyType,
                            callbackBody.replace("\\", "\\\\").replace("\"", "\\\"")
                        );
                        
                        // Base64 编码
                        String callbackBase64 = Base64.encodeToString(
                            callbackJson.getBytes("UTF-8"), 
                            Base64.NO_WRAP
                        );
                        
                        Log.d(TAG, "Callback JSON: " + callbackJson);
                        Log.d(TAG, "Callback Base64: " + callbackBase64);
                        
                        // 通过 x-oss-callback header 传递回调参数
                        metadata.setHeader("x-oss-callback", callbackBase64);
                        
                        Log.d(TAG, "✅ Callback 参数已设置");
                    } catch (Exception e) {
                        // A failure here rejects before any request is sent; the return keeps the
                        // PutObject from starting, and the decoded temp file is removed first, as
                        // in the upload callbacks.
                        Log.e(TAG, "❌ 设置 Callback 失败", e);
                        if (uploadFile.getAbsolutePath().contains("oss_temp_")) {
                            uploadFile.delete();
                        }
                        call.reject("Failed to set callback: " + e.getMessage());
                        return;
                    }
                }
                
                putRequest.setMetadata(metadata);
            
                // 设置进度回调
                putRequest.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
                    @Override
                    public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                        float progress = (currentSize * 100.0f) / totalSize;
                        Log.d(TAG, "上传进度: " + String.format("%.2f%%", progress));
                        
                        // 发送进度到前端
                        JSObject progressData = new JSObject();
                        progressData.put("current", currentSize);
                        progressData.put("total", totalSize);
                        progressData.put("percent", progress);
                        notifyListeners("uploadProgress", progressData);
                    }
                });
                
                // 执行异步上传
                oss.asyncPutObject(putRequest, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                    @Override
                    public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                        Log.d(TAG, "✅ 上传成功!");
                        Log.d(TAG, "  - ETag: " + result.getETag());
                        Log.d(TAG, "  - RequestId: " + result.getRequestId());
                        
                        // 获取回调返回的数据（如果有）
                        String callbackReturnBody = result.getServerCallbackReturnBody();
                        // A non-null reply from the callback server is only logged when it is
                        // non-empty, but it is still returned below.
                        if (callbackReturnBody != null && !callbackReturnBody.isEmpty()) {
                            Log.d(TAG, "📥 Callback 响应: " + callbackReturnBody);
                        }
                        
                        // Only this branch can add callbackResponse. A reply that parses as a JSON
                        // object is nested as an object; anything else, including plain text or an
                        // empty string that JSONObject rejects, is returned as the raw string.
                        JSObject ret = new JSObject();
                        ret.put("success", true);
                        ret.put("url", ossUrl);
                        ret.put("eTag", result.getETag());
                        ret.put("requestId", result.getRequestId());
                        
                        // 添加回调响应数据
                        if (callbackReturnBody != null) {
                            try {
                                JSONObject callbackData = new JSONObject(callbackReturnBody);
                                ret.put("callbackResponse", callbackData);
                            } catch (Exception e) {
                                ret.put("callbackResponse", callbackReturnBody);
                            }
                        }
                        
                        // 删除临时文件
                        if (uploadFile.getAbsolutePath().contains("oss_temp_")) {
                            uploadFile.delete();
                            Log.d(TAG, "临时文件已删除");
                        }
                        
                        call.resolve(ret);
                    }
                    
                    @Override
                    public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                        // Same precedence as the multipart handler: when both exceptions are
                        // present, the service error code and message replace the client message.
                        String errorMessage = "上传失败";
                        
                        if (clientException != null) {
                            Log.e(TAG, "❌ 客户端错误: " + clientException.getMessage());
                            errorMessage = "客户端错误: " + clientException.getMessage();
                            clientException.printStackTrace();
                        }
                        
                        if (serviceException != null) {
                            Log.e(TAG, "❌ 服务端错误:");
                            Log.e(TAG, "  - StatusCode: " + serviceException.getStatusCode());
                            Log.e(TAG, "  - ErrorCode: " + serviceException.getErrorCode());
                            Log.e(TAG, "  - Message: " + serviceException.getMessage());
                            Log.e(TAG, "  - RequestId: " + serviceException.getRequestId());
                            errorMessage = "服务端错误: " + serviceException.getErrorCode() + " - " + serviceException.getMessage();
                        }
                        
                        // 删除临时文件
                        if (uploadFile.getAbsolutePath().contains("oss_temp_")) {
                            uploadFile.delete();
                        }
                        
                        call.reject(errorMessage);
                    }
                });
            }
            
        } catch (Exception e) {
            // This catches synchronous failures only, such as bad Base64, temp file writes and
            // client setup, and removes a decoded temp file. Errors during the transfer arrive
            // through onFailure instead.
            Log.e(TAG, "❌ 上传异常: " + e.getMessage());
            e.printStackTrace();
            // The null check covers failures before any file was chosen, such as a Base64 decode
            // error inside base64ToFile.
            if (finalUploadFile != null && finalUploadFile.getAbsolutePath().contains("oss_temp_")) {
                finalUploadFile.delete();
            }
            call.reject("Upload exception: " + e.getMessage());
        }
    }
    
    /**
     * 将 Base64 数据转换为文件
     * @param base64Data Base64 数据（可能包含 data:xxx;base64, 前缀）
     * @return 临时文件
     */
    private java.io.File base64ToFile(String base64Data) throws Exception {
        // 移除 data:xxx;base64, 前缀
        String base64String = base64Data;
        // The text after the first comma is kept and anything after a second comma is dropped, so
        // "a,b,c" decodes "b". Input without a comma is decoded whole. Input ending in its only
        // comma, such as "base64,", leaves split with one element, so index 1 throws and upload's
        // catch rejects the call. Invalid Base64 makes Base64.decode throw, which reaches the same
        // catch.
        if (base64Data.contains(",")) {
            base64String = base64Data.split(",")[1];
        }
        
        // 解码 Base64
        byte[] decodedBytes = Base64.decode(base64String, Base64.DEFAULT);
        
        // 创建临时文件
        java.io.File tempFile = java.io.File.createTempFile(
            "oss_temp_", 
            ".dat", 
            getContext().getCacheDir()
        );
        
        // 写入文件
        // The "oss_temp_" prefix is what the upload callbacks match before deleting.
        // createTempFile adds a unique middle part, so concurrent uploads never share a file.
        try (java.io.FileOutputStream fos = new java.io.FileOutputStream(tempFile)) {
            // The whole decoded array is held in memory and written in one call;
            // try-with-resources closes the stream even when write throws.
            fos.write(decodedBytes);
        }
        
        Log.d(TAG, "Base64 转换为文件成功: " + tempFile.getAbsolutePath());
        Log.d(TAG, "文件大小: " + tempFile.length() + " 字节");
        
        // The file sits in the app cache directory and is not deleted here; upload's callbacks and
        // catch block remove it by matching "oss_temp_" in its path.
        return tempFile;
    }
}
