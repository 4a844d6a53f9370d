/*
 * Long-click handler that ignores its position and reports every long press as unhandled.
 */
package com.dalralix.bleappphone.Graphics;

import android.view.View;

class NoOpLongClickListener implements View.OnLongClickListener {
    NoOpLongClickListener(int position) {
    }

    @Override
    public boolean onLongClick(View v) {
        return false; //nothing to do here
    }
}
