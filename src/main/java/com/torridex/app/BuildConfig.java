package com.torridex.app;

/**
 * 构建配置常量
 */
public final class BuildConfig {
    
    /** 环境模式 */
    public static final String ENVIRONMENT = "PRODUCTION";
    
    /** 构建类型 */
    public static final String BUILD_TYPE = "release";
    
    /** 是否为调试构建 */
    public static final boolean DEBUG = false;
    
    /** 逻辑调试模式开关 */
    public static final boolean DEBUG_MODE = false;
    
    /** 后端 API 基础地址 */
    public static final String API_BASE_URL = "https://www.app-backend.example";
    
    /** WebSocket 地址（wss 安全连接） */
    public static final String WEB_SOCKET_URL = "wss://www.app-backend.example";
    
    // ===== 构建版本信息 =====
    
    /** 应用 ID（包名） */
    public static final String APPLICATION_ID = "com.torridex.app";
    
    /** 版本名 */
    public static final String VERSION_NAME = "2.0.5";
    
    /** 内部版本号 */
    public static final int VERSION_CODE = 73;
    
    /** 构建环境标识，区别于 ENVIRONMENT */
    public static final String FLAVOR = "production";
}
