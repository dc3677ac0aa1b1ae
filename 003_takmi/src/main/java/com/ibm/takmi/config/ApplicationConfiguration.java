package com.ibm.takmi.config;

/**
 *
 * アプリケーション固有の設定
 */
public interface ApplicationConfiguration {
}
