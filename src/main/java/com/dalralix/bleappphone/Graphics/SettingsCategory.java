/*
 * Three settings groups: general, rename and security options.
 */
package com.dalralix.bleappphone.Graphics;

enum SettingsCategory {
    GENERAL_OPTIONS,
    RENAME_OPTIONS,
    SECURITY_OPTIONS,
}
