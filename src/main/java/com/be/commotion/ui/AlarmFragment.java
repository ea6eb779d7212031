/*
 * Lets the user pick a time of day and toggle an alarm on or off, keeping the alarm's epoch millis
 * and its active flag in Settings. Settings is the source of truth: updateAlarmText reads the
 * active flag to choose the button label and to lock or unlock the picker. A local ACTION_WAKEUP
 * broadcast deactivates an active alarm while the fragment exists. The receiver is registered in
 * onCreate and unregistered in onDestroy.
 */
package com.be.commotion.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TimePicker;

import com.be.commotion.R;
import com.be.commotion.modules.Settings;
import com.be.commotion.service.CommotionAlarmReceiver;
import com.be.commotion.util.CommotionFragment;
import com.be.commotion.util.FastJodaDateTimeZoneProvider;

import org.joda.time.DateTime;

public class AlarmFragment extends CommotionFragment {

    private DateTime mAlarmTime;
    private TimePicker mTimePicker;
    private Button mAlarmToggleBtn;

    private Settings mSettings;

    private static final String TAG = "AlarmFragment";

    public AlarmFragment() {}

    /**
     * Passes the title resource and title graphic URL to the base class; the lint suppression
     * covers a fragment constructor that takes arguments, which the system does not use when it
     * recreates the fragment.
     */
    @SuppressLint("ValidFragment")
    public AlarmFragment(int titleID, String titleGraphicUrl) {
        super(titleID, titleGraphicUrl);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Installs the Joda time-zone provider before any DateTime is created by this fragment.
        FastJodaDateTimeZoneProvider.setProvider();
        super.onCreate(savedInstanceState);

        mSettings = Settings.getCommotionSettings(getContext());

        // When an alarm is received, it can be cancelled no matter what activity is being
        // displayed, so register a receiver to unset the alarm when its intent is broadcasted
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(
                mWakeupReceiver, new IntentFilter(CommotionAlarmReceiver.ACTION_WAKEUP));

        // This fragment has no menu items to display
        setHasOptionsMenu(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver added in onCreate, so wakeup broadcasts stop reaching a
        // destroyed fragment.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mWakeupReceiver);
    }

    private BroadcastReceiver mWakeupReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only an active alarm is cancelled, so repeated wakeup broadcasts leave an already
            // inactive alarm unchanged.
            if(mSettings.isAlarmActive()) {
                cancelAlarm();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.activity_alarm, container, false);

        mTimePicker = (TimePicker)v.findViewById(R.id.tpAlarmTimePicker);
        mAlarmToggleBtn = (Button)v.findViewById(R.id.btnAlarmToggle);

        mAlarmToggleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mSettings.isAlarmActive()){
                    cancelAlarm();
                }
                else
                {
                    // Builds today's midnight in the default zone, then adds the picker's hour and
                    // minute; picking 07:30 gives today at 07:30.
                    mAlarmTime = new DateTime().toDateMidnight().toDateTime()
                            .plusHours(mTimePicker.getCurrentHour())
                            .plusMinutes(mTimePicker.getCurrentMinute());

                    // A time already past rolls over to tomorrow; picking 07:30 at 09:00 stores
                    // tomorrow at 07:30, so a newly set alarm is always in the future.
                    if(mAlarmTime.isBeforeNow())
                        mAlarmTime = mAlarmTime.plusDays(1);

                    // The time is written before the alarm is marked active, so the flag never
                    // points at a stale time.
                    mSettings.setAlarmTime(mAlarmTime.getMillis());
                    mSettings.setAlarmActive(true);
                }

                updateAlarmText();
            }
        });

        // Restores the saved time. A saved time that is already in the past is treated as fired or
        // expired and is deactivated.
        mAlarmTime = new DateTime(mSettings.getAlarmTime());
        if(mAlarmTime.isBeforeNow())
        {
            cancelAlarm();
        }

        // The picker shows the saved hour and minute even when the alarm was just cancelled.
        updatePicker(mAlarmTime);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The button label is refreshed on every start because Settings may have changed while the
        // fragment was not visible.
        updateAlarmText();
    }

    private void updateAlarmText() {
        // The views exist only after onCreateView, but the wakeup receiver and the click handler
        // can reach this method earlier; the null check skips the UI update in that case.
        if(mAlarmToggleBtn != null && mTimePicker != null) {
            if (mSettings.isAlarmActive()) {
                mAlarmToggleBtn.setText(R.string.title_button_cancel_alarm);

                // Disable the time picker
                mTimePicker.setActivated(false);
                // The picker is locked while the alarm is active, so the time it shows stays equal
                // to the stored alarm.
                mTimePicker.setEnabled(false);
            } else {
                mAlarmToggleBtn.setText(R.string.title_button_set_alarm);

                // Enable the time picker
                mTimePicker.setActivated(true);
                mTimePicker.setEnabled(true);
            }
        }
    }

    private void updatePicker(DateTime currentDate) {
        mTimePicker.setCurrentHour(currentDate.getHourOfDay());
        mTimePicker.setCurrentMinute(currentDate.getMinuteOfHour());
    }

    private void cancelAlarm()
    {
        // Deactivate the alarm and update the UI
        mSettings.setAlarmActive(false);
        // Cancelling clears only the active flag; the stored time is kept and reloaded into the
        // picker next time.
        updateAlarmText();
    }
}
