/*
 * Opens the rename dialog on the listener's fragment, for the listener's reader, when it runs.
 */
package com.dalralix.bleappphone.Graphics;

class RenameOptionRunnable implements Runnable {
    final RenameOptionListener listener;

    RenameOptionRunnable(RenameOptionListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.fragment.showOptionsDialog(SettingsCategory.RENAME_OPTIONS, listener.reader);
    }
}
