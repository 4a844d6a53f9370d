/*
 * Builds each row of the scanned-reader list. Count and items come from a static list of
 * BleDeviceItem, while getView reads each reader's state from BLEScan's scan list (direction mode,
 * RSSI average and fence, distance, security, beacon flag) and user settings from
 * PreferencesUtilities. Both lists are indexed by the same position, so they must stay in step.
 * getView first picks the direction icons, then decides whether the reader counts as near, which
 * sets listeners, texts and colors, and finally lays out the distance bar. Clicks are delegated to
 * listener objects created per row with its position.
 */
package com.dalralix.bleappphone.Graphics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalralix.bleappphone.AppsUtility.PreferencesUtilities;
import com.dalralix.bleappphone.R;

import java.util.List;

import pelnoza.zreader.zblelib.Lib.HWIntegration.BLEScan;
import pelnoza.zreader.zblelib.Lib.HWIntegration.Dir_Mode;
import pelnoza.zreader.zblelib.Lib.HWIntegration.Security_Type;

class DeviceListAdapter extends BaseAdapter implements View.OnClickListener {
    private final Context  context;
    /**
     * Static, so every constructor call replaces the list seen by all adapter instances.
     */
    private static List<BleDeviceItem> devices;
    /**
     * Stays 0, and is re-read on each getView, until the distance marker reports a nonzero left
     * position.
     */
    private int leftEdge = 0;
    /**
     * Kept as a field, so between calls it holds the last row's value until getView overwrites it
     * from the scan list.
     */
    private double distance;

    DeviceListAdapter(Context context, List<BleDeviceItem> devices) {
        this.context = context;
        DeviceListAdapter.devices = devices;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // indexOf returns the first equal element, so for distinct items the id equals the
        // position, and duplicates all report the first one's index.
        return devices.indexOf(getItem(position));
    }

    /**
     * Taps are handled by the listeners that getView attaches to each row and button; this
     * adapter-level callback does nothing.
     */
    @Override
    public void onClick (View v) {
    }

    @SuppressLint({"SetTextI18n", "InflateParams"})
    @Override
    public View getView(int position, View view, final ViewGroup parent) {
        // A recycled row keeps the visibilities, backgrounds, listeners and colors of the item it
        // showed before, so most tests below set a value for both outcomes.
        View rowView = view;

        // reuse views
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if(inflater != null)
                rowView = inflater.inflate(R.layout.list_items, null);
        }

        // Lookups assume the list_items layout; rowLayoutView is the only one null-checked before
        // use.
        RelativeLayout rowLayoutView = rowView.findViewById(R.id.item_layout);
        final ImageView distanceMarker =  rowView.findViewById(R.id.imageView3);
        ImageView progressBarContour =  rowView.findViewById(R.id.imageView2);
        TextView tvList =  rowView.findViewById(R.id.item_string);
        TextView tvNearDistance= rowView.findViewById(R.id.tw_distance);
        ImageView bookmarkIcon = rowView.findViewById(R.id.imageView4);
        ImageView lockIcon = rowView.findViewById(R.id.imageView5);
        ImageButton leftButton = rowView.findViewById(R.id.item_left_button);
        ImageButton rightButton = rowView.findViewById(R.id.item_right_button);
        ImageButton checkValidityButton = rowView.findViewById(R.id.checkRdrValidity);

        // set item content in view
        BleDeviceItem device = (BleDeviceItem) getItem(position);

        // With MAC display on, the name and the address go on two lines joined by CRLF; otherwise
        // only the name shows.
        tvList.setText(PreferencesUtilities.getMacVisible() ? device.getName()+"\r\n"+device.getMacAddress() : device.getName());

        // No size guard here, so BLEScan's list must hold an entry at every adapter position. The
        // validity button shows only for ZA beacons in debug mode on KitKat or newer, the same API
        // gate DeviceClickListener applies.
        if (BLEScan.getZAXBLEDevicesArray().get(position).getIsZABeacon() && PreferencesUtilities.getDebugMode() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            checkValidityButton.setVisibility(View.VISIBLE);
        } else {
            checkValidityButton.setVisibility(View.GONE);
        }

        // Set even when the button is GONE; a gone view receives no taps.
        checkValidityButton.setOnClickListener(new DeviceClickListener(this, position, device));

        if (PreferencesUtilities.getReaderPreferred(device.getMacAddress())) {
            bookmarkIcon.setVisibility(View.VISIBLE);
        }
        else {
            // INVISIBLE rather than GONE keeps the icon's space in the layout.
            bookmarkIcon.setVisibility(View.INVISIBLE);
        }

        // With an empty scan list the lock icon keeps whatever state the recycled row had.
        if(BLEScan.getZAXBLEDevicesArray().size() > 0) {
            if (BLEScan.getZAXBLEDevicesArray().get(position).getSecurity() != Security_Type.NO_SECURITY) {
                lockIcon.setVisibility(View.VISIBLE);
            } else {
                lockIcon.setVisibility(View.INVISIBLE);
            }
        }

        // Defaults used when the scan list is empty: no reader direction and a fence of 0, which
        // lets the near tests below pass through their fence == 0 clause.
        Dir_Mode directionRdr = Dir_Mode.DIR_NOT_SET;

        int minRssiFence  = 0;
        double rssiAverage = 0.0;
        String macAddr = "";
        if(BLEScan.getZAXBLEDevicesArray().size() > 0) {
            // Each reader value comes from BLEScan's entry at the same position as the adapter
            // item.
            directionRdr = BLEScan.getZAXBLEDevicesArray().get(position).getDirMode();

            minRssiFence = BLEScan.getZAXBLEDevicesArray().get(position).getMinRssiReader();
            rssiAverage = BLEScan.getZAXBLEDevicesArray().get(position).getRssiAverage();
            distance =  BLEScan.getZAXBLEDevicesArray().get(position).getDistance();
            macAddr = BLEScan.getZAXBLEDevicesArray().get(position).getDevice().getAddress();
        }
//*******
//****** Progress bar setup
//*******
        // Progress bar full dimension obtained in the UI thread
        if (leftEdge == 0) {
            // Read on the UI thread during getView, before this row has been laid out again.
            leftEdge = distanceMarker.getLeft();
        }

        // A contour that has not been measured yet reports 0, which gives a translation of 0.
        float measuredWidth = progressBarContour.getMeasuredWidth();

        // supposing we want to show a distance progress bar lenght proportional to a 10 meters full protogress bar
        if(distance > 10)
            distance = 9.8;
        // The marker moves 1/10.8 of the contour width per meter, and distances above 10 are cut
        // to 9.8. Example: a 540 px contour gives 50 px per meter, so 3.2 m shifts 160 px, 15 m
        // becomes 9.8 m and shifts 490 px, and exactly 10 m is not clamped and shifts 500 px.
        double spaceForProgressBar = measuredWidth/10.8;

        double translation = distance*spaceForProgressBar;
        distanceMarker.setTranslationX((float) translation);

        // Icons are chosen in layers. With direction icons off both buttons are blank. Mode "2"
        // uses the reader's own direction, or the user's saved choice when the reader reports
        // none. Any other mode sets a base layout, then lets the reader's mode and the saved
        // choice overwrite it in that order, since the last setBackground call wins.
        if(PreferencesUtilities.getDirectionIconEnabled()) {
            if (PreferencesUtilities.getDirectionMode().compareTo("2") == 0) {

                // The reader reports no direction, so the icons follow the direction last saved
                // for this MAC, read from preferences again for each comparison.
                if (directionRdr == Dir_Mode.DIR_NOT_SET) {
                    if ( PreferencesUtilities.getOldReaderDirection(macAddr) == Dir_Mode.DIR_ENTRY_FROM_RIGHT) {
                        // entry -----> | ------- exit
                        leftButton.setBackground(context.getResources().getDrawable(R.drawable.out_ico));
                        rightButton.setBackground(context.getResources().getDrawable(R.drawable.in_ico));
                    }
                    else if ( PreferencesUtilities.getOldReaderDirection(macAddr) == Dir_Mode.DIR_EXIT_FROM_RIGHT) {
                        // exit -----> | ------- entry
                        rightButton.setBackground(context.getResources().getDrawable(R.drawable.out_ico));
                        leftButton.setBackground(context.getResources().getDrawable(R.drawable.in_ico));
                    } else if ( PreferencesUtilities.getOldReaderDirection(macAddr) == Dir_Mode.DIR_ENTRY) {
                        leftButton.setBackground(context.getResources().getDrawable(R.drawable.in_ico));
                        rightButton.setBackground(context.getResources().getDrawable(R.drawable.in_ico));
                    } else if ( PreferencesUtilities.getOldReaderDirection(macAddr) == Dir_Mode.DIR_EXIT) {
                        rightButton.setBackground(context.getResources().getDrawable(R.drawable.out_ico));
                        leftButton.setBackground(context.getResources().getDrawable(R.drawable.out_ico));
                    } else if ( PreferencesUtilities.getOldReaderDirection(macAddr) != Dir_Mode.DIR_ENTRY_OR_EXIT) {
                        // Reached for any saved value not matched above other than ENTRY_OR_EXIT,
                        // and gives the same out-left, in-right layout as ENTRY_FROM_RIGHT.
                        leftButton.setBackground(context.getResources().getDrawable(R.drawable.out_ico));
                        rightButton.setBackground(context.getResources().getDrawable(R.drawable.in_ico));
                    } else {
                        // A saved ENTRY_OR_EXIT shows blank drawables on both sides.
                        rightButton.setBackground(context.getResources().getDrawable(R.drawable.empty280x360));
                        leftButton.setBackground(context.getResources().getDrawable(R.drawable.empty280x360));
                    }
                }
                else {
                    // A reader with a fixed direction puts the same icon on both buttons; the near
                    // test only chooses between the normal and the disabled drawables.
                    if ((directionRdr == Dir_Mode.DIR_ENTRY) || (directionRdr == Dir_Mode.DIR_EXIT)) {
                        //No change of direction in the case of a IN or OUT reader
                        if ((rssiAverage > minRssiFence) || minRssiFence == 0 || (BLEScan.getZAXBLEDevicesArray().size() > 0 && BLEScan.getZAXBLEDevicesArray().get(position).isReaderNear())) {
                            if (directionRdr == Dir_Mode.DIR_ENTRY) {
                                rightButton.setBackground(context.getResources().getDrawable(R.drawable.in_ico));
                                leftButton.setBackground(context.getResources().getDrawable(R.drawable.in_ico));
                            } else {
                                rightButton.setBackground(context.getResources().getDrawable(R.drawable.out_ico));
                                leftButton.setBackground(context.getResources().getDrawable(R.drawable.out_ico));
                            }
                        } else {
                            if (directionRdr == Dir_Mode.DIR_ENTRY) {
                                rightButton.setBackground(context.getResources().getDrawable(R.drawable.in_ico_disabled));
                                leftButton.setBackground(context.getResources().getDrawable(R.drawable.in_ico_disabled));
                            } else {
                                rightButton.setBackground(context.getResources().getDrawable(R.drawable.out_ico_disabled));
                                leftButton.setBackground(context.getResources().getDrawable(R.drawable.out_ico_disabled));
                            }
                        }
                    }
                    else if (directionRdr == Dir_Mode.DIR_ENTRY_FROM_RIGHT) {

                        // ENTRY_FROM_RIGHT puts in on the right and out on the left, greyed out
                        // when far.
                        if ((rssiAverage > minRssiFence) || minRssiFence == 0 || (BLEScan.getZAXBLEDevicesArray().size() > 0 && BLEScan.getZAXBLEDevicesArray().get(position).isReaderNear())) {
                            // Enabled arrow and button
                            rightButton.setBackground(context.getResources().getDrawable(R.drawable.in_ico));
                            leftButton.setBackground(context.getResources().getDrawable(R.drawable.out_ico));
                        } else {
                            // Disabled arrow and button
                            leftButton.setBackground(context.getResources().getDrawable(R.drawable.out_ico_disabled));
                            rightButton.setBackground(context.getResources().getDrawable(R.drawable.in_ico_disabled));
                        }
                    } else if (directionRdr == Dir_Mode.DIR_ENTRY_OR_EXIT) {
                        // ENTRY_OR_EXIT shows blank drawables, using the disabled variant when
                        // far.
                        if ((rssiAverage > minRssiFence) || minRssiFence == 0 || (BLEScan.getZAXBLEDevicesArray().size() > 0 && BLEScan.getZAXBLEDevicesArray().get(position).isReaderNear())) {
                            // Enabled arrow and button
                            leftButton.setBackground(context.getResources().getDrawable(R.drawable.empty280x360));
                            rightButton.setBackground(context.getResources().getDrawable(R.drawable.empty280x360));
                        } else {
                            // Disabled arrow and button
                            leftButton.setBackground(context.getResources().getDrawable(R.drawable.empty280x360_disabled));
                            rightButton.setBackground(context.getResources().getDrawable(R.drawable.empty280x360_disabled));
                        }
                    } else if ((rssiAverage > minRssiFence) || minRssiFence == 0 || (BLEScan.getZAXBLEDevicesArray().size() > 0 && BLEScan.getZAXBLEDevicesArray().get(position).isReaderNear())) {
                        // Enabled arrow and button
                        rightButton.setBackground(context.getResources().getDrawable(R.drawable.out_ico));
                        leftButton.setBackground(context.getResources().getDrawable(R.drawable.in_ico));
                    } else {
                        // Disabled arrow and button
                        rightButton.setBackground(context.getResources().getDrawable(R.drawable.out_ico_disabled));
                        leftButton.setBackground(context.getResources().getDrawable(R.drawable.in_ico_disabled));
                    }
                }
            } else {
                // Modes other than "2": the base layout is in-left, out-right for mode "0" and
                // out-left, in-right for every other value, using disabled drawables when far.
                if ((rssiAverage > minRssiFence) || minRssiFence == 0 || (BLEScan.getZAXBLEDevicesArray().size() > 0 && BLEScan.getZAXBLEDevicesArray().get(position).isReaderNear())) {
                    if (PreferencesUtilities.getDirectionMode().compareTo("0") == 0) {
                        leftButton.setBackground(context.getResources().getDrawable(R.drawable.in_ico));
                        rightButton.setBackground(context.getResources().getDrawable(R.drawable.out_ico));
                    } else {
                        leftButton.setBackground(context.getResources().getDrawable(R.drawable.out_ico));
                        rightButton.setBackground(context.getResources().getDrawable(R.drawable.in_ico));
                    }
                } else {
                    // Disabled arrow and button
                    if (PreferencesUtilities.getDirectionMode().compareTo("0") == 0) {
                        leftButton.setBackground(context.getResources().getDrawable(R.drawable.in_ico_disabled));
                        rightButton.setBackground(context.getResources().getDrawable(R.drawable.out_ico_disabled));
                    } else {
                        leftButton.setBackground(context.getResources().getDrawable(R.drawable.out_ico_disabled));
                        rightButton.setBackground(context.getResources().getDrawable(R.drawable.in_ico_disabled));
                    }
                }

                // The reader's own ENTRY, EXIT or ENTRY_OR_EXIT mode then overwrites the base with
                // enabled drawables, even for a far reader; other reader modes keep the base
                // layout.
                if (directionRdr != Dir_Mode.DIR_NOT_SET) {
         // for in and out icons
                    if ((directionRdr == Dir_Mode.DIR_ENTRY) || (directionRdr == Dir_Mode.DIR_EXIT) || (directionRdr == Dir_Mode.DIR_ENTRY_OR_EXIT)) {
                        if (directionRdr == Dir_Mode.DIR_ENTRY) {
                            leftButton.setBackground(context.getResources().getDrawable(R.drawable.in_ico));
                            rightButton.setBackground(context.getResources().getDrawable(R.drawable.in_ico));
                        } else if (directionRdr == Dir_Mode.DIR_EXIT) {
                            rightButton.setBackground(context.getResources().getDrawable(R.drawable.out_ico));
                            leftButton.setBackground(context.getResources().getDrawable(R.drawable.out_ico));
                        } else {
                            rightButton.setBackground(context.getResources().getDrawable(R.drawable.empty280x360));
                            leftButton.setBackground(context.getResources().getDrawable(R.drawable.empty280x360));
                        }
                    }
                }
                        /* Whatever the reader's direction: manage
                        arrow/icons direction according to the latest selection done by the user
                        on read icon pressing
                        Out ---->  | ----- In
                        or
                        In <--     |--- Out
                         */
                if ( PreferencesUtilities.getOldReaderDirection(macAddr) == Dir_Mode.DIR_ENTRY || PreferencesUtilities.getOldReaderDirection(macAddr) == Dir_Mode.DIR_EXIT || PreferencesUtilities.getOldReaderDirection(macAddr) == Dir_Mode.DIR_ENTRY_OR_EXIT) {
                    //Pressed button ENTRY
                    if ( PreferencesUtilities.getOldReaderDirection(macAddr) == Dir_Mode.DIR_ENTRY) {
                        // The saved user choice is applied last, so it wins over both the base
                        // layout and the reader's mode; saved values other than these three leave
                        // the icons as set above.
                        leftButton.setBackground(context.getResources().getDrawable(R.drawable.in_ico));
                        rightButton.setBackground(context.getResources().getDrawable(R.drawable.in_ico));
                    }
                    //Pressed button EXIT
                    else if ( PreferencesUtilities.getOldReaderDirection(macAddr) == Dir_Mode.DIR_EXIT) {
                        rightButton.setBackground(context.getResources().getDrawable(R.drawable.out_ico));
                        leftButton.setBackground(context.getResources().getDrawable(R.drawable.out_ico));
                    }
                            /*else pressed button ENTRY_OR_EXIT */
                    else {
                        rightButton.setBackground(context.getResources().getDrawable(R.drawable.empty280x360));
                        leftButton.setBackground(context.getResources().getDrawable(R.drawable.empty280x360));
                    }
                }
            }
        } else {
            // With direction icons turned off, both buttons get full_empty whatever the reader's
            // mode.
            leftButton.setBackground(context.getResources().getDrawable(R.drawable.full_empty));
            rightButton.setBackground(context.getResources().getDrawable(R.drawable.full_empty));
        }

        // Same near test, here deciding whether the row and its buttons react to taps. With an
        // empty scan list the fence stays 0, so the row counts as near.
        if ((rssiAverage > minRssiFence) || minRssiFence == 0 || (BLEScan.getZAXBLEDevicesArray().size() > 0 && BLEScan.getZAXBLEDevicesArray().get(position).isReaderNear())) {
            // Both outcomes attach a NoOpLongClickListener to the row.
            rowView.setOnLongClickListener(new NoOpLongClickListener(position));
            tvNearDistance.setText(context.getResources().getString(R.string.near_distance_descr));

            // The row and each button get their own DirectionClickListener for this position.
            rowView.setOnClickListener(new DirectionClickListener(position));
            leftButton.setOnClickListener(new DirectionClickListener(position));
            rightButton.setOnClickListener(new DirectionClickListener(position));
            // The green marker is set only here, so a far row keeps whatever marker image it had
            // before.
            if (PreferencesUtilities.getDistanceBarEnabled())
                distanceMarker.setImageResource(R.drawable.distance_green);

            // Masking uiMode yields night yes, night no or undefined; undefined matches no case
            // and leaves the text colors from the row's previous use.
            int nightModeFlags = rowView.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            switch (nightModeFlags) {
                case Configuration.UI_MODE_NIGHT_YES:
                    // night
                    tvList.setTextColor(Color.parseColor("#FFFFFF"));
                    tvNearDistance.setTextColor(Color.parseColor("#FFFFFF"));
                    break;
                case Configuration.UI_MODE_NIGHT_NO:
                    // day
                    tvList.setTextColor(Color.parseColor("#37474F"));
                    tvNearDistance.setTextColor(Color.parseColor("#37474F"));
                    break;
            }
        } else {
            rowView.setOnLongClickListener(new NoOpLongClickListener(position));
            // A recycled row drops the send listeners of the item it showed before.
            rowView.setOnClickListener(null);
            leftButton.setOnClickListener(null);
            rightButton.setOnClickListener(null);
            tvNearDistance.setText(context.getResources().getString(R.string.far_distance_descr));
            // Far rows use light grey text in both day and night mode.
            tvList.setTextColor(Color.parseColor("#BDBDBD"));
            tvNearDistance.setTextColor(Color.parseColor("#BDBDBD"));
        }

        // Long presses on the direction buttons are wired for near and far rows alike.
        leftButton.setOnLongClickListener(new DirectionLongClickListener(position));
        rightButton.setOnLongClickListener(new DirectionLongClickListener(position));
        // No size guard on this lookup either. The bar shows when it is enabled, unless the row is
        // a ZA beacon in debug mode, the case in which the validity button can appear.
        if(PreferencesUtilities.getDistanceBarEnabled() && (!BLEScan.getZAXBLEDevicesArray().get(position).getIsZABeacon() || !PreferencesUtilities.getDebugMode())) {
            if (rowLayoutView != null) {
                // Wrapping the content undoes the fixed height a recycled row may have been given
                // by the other branch.
                rowLayoutView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                progressBarContour.setVisibility(View.VISIBLE);
                tvNearDistance.setVisibility(View.VISIBLE);
                // A translation of 0, from a distance of 0 or an unmeasured contour, hides the
                // marker while the bar itself stays visible.
                distanceMarker.setVisibility(translation != 0 ? View.VISIBLE : View.INVISIBLE);
            }
        } else {
            distanceMarker.setVisibility(View.INVISIBLE);
            progressBarContour.setVisibility(View.INVISIBLE);
            tvNearDistance.setVisibility(View.INVISIBLE);
            if (rowLayoutView != null) {
                float scale = context.getResources().getDisplayMetrics().density;
                // 110 dp is converted to pixels, rounding by adding 0.5 before truncation: density
                // 2.0 gives 220.5, so 220 px, and density 2.625 gives 289.25, so 289 px.
                int dpHeight = (int) (110 * scale + 0.5f);
                rowLayoutView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpHeight));
            }
        }
        return rowView;
    }
}
