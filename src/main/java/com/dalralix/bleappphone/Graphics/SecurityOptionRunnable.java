/*
 * Opens the security (PIN) dialog on the listener's fragment, for the listener's reader.
 */
package com.dalralix.bleappphone.Graphics;

class SecurityOptionRunnable implements Runnable {
    final SecurityOptionListener listener;

    SecurityOptionRunnable(SecurityOptionListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.fragment.showOptionsDialog(SettingsCategory.SECURITY_OPTIONS, listener.reader);
    }
}
