package com.quatefen.sdk_ui;

import com.quatefen.sdk_common.AppConstants;

/**
 * 予定表示共通定数
 */
public interface EventDisplayExtension extends AppConstants {
}
