package com.example.testunity;

/**
 * 自动生成的，用来相关编译配置的辅助类
 */
public final class BuildConfig {
    // 指示应用程序是否处于调试模式的布尔值。
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    // build type的名称，如 "debug"
    public static final String BUILD_TYPE = "debug";
    // 应用程序的applicationId
    @Deprecated
    public static final String APPLICATION_ID = "com.example.testunity";
    // 在创建库模块时应使用代替 APPLICATION_ID 的包。
    public static final String LIBRARY_PACKAGE_NAME = "com.example.testunity";
    // 用逗号分隔的构建flavor列表（在构建变体中使用）
    // 例如 "flavor=flav1,flav2,flav3"
    public static final String FLAVOR = "";
    // 您的应用程序的版本代码（versionCode）
    public static final int VERSION_CODE = -1;
    // 你的应用程序的版本名称（versionName）
    public static final String VERSION_NAME = "";
}
