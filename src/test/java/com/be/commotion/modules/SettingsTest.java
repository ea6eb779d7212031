/*
 * Checks the Settings singleton directly, with no activity launched: notifications kept apart by
 * station key, and the wake-up alarm, whose scheduling is read back through Robolectric's shadow
 * of AlarmManager. AppTestBase clears the singleton before each test, so each test gets a new
 * Settings instance.
 */
package com.be.commotion.modules;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.be.commotion.AppTestBase;
import com.be.commotion.service.CommotionAlarmReceiver;
import com.be.commotion.util.Notification;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class SettingsTest extends AppTestBase {

    @Test
    public void notificationsAreStoredPerStationInArrivalOrder() {
        Settings settings = Settings.getCommotionSettings(context());
        settings.addNotification("stubfm", "first", "1700000000000");
        settings.addNotification("otherfm", "elsewhere", "1700000000001");
        // A timestamp of "0" is still accepted; the test below requires that it yields a non-empty
        // subtext.
        settings.addNotification("stubfm", "second", "0");
        List<Notification> stored = settings.getNotifications("stubfm");
        // Only the two stubfm entries come back, in the order they were added, with the otherfm
        // entry kept separate.
        assertEquals(2, stored.size());
        assertEquals("first", stored.get(0).getMessage());
        assertEquals("second", stored.get(1).getMessage());
        assertFalse(stored.get(1).getSubText().isEmpty());
        assertEquals(1, settings.getNotifications("otherfm").size());
        // A station with no notifications gives an empty list, not null.
        assertTrue(settings.getNotifications("nofm").isEmpty());
    }

    @Test
    public void alarmIsScheduledForTheStationArmedOnceAndCancelled() {
        Settings settings = Settings.getCommotionSettings(context());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
        settings.setCurrentStationKey("stubfm");
        settings.setAlarmActive(true);
        // Switching the alarm on before any time is stored leaves it inactive.
        assertFalse("no time stored yet", settings.isAlarmActive());

        settings.setAlarmTime(1800000000000L);
        // Storing a time does not schedule anything by itself; it takes setAlarmActive(true)
        // afterwards.
        assertTrue("the time alone arms nothing", alarms.getScheduledAlarms().isEmpty());

        settings.setAlarmActive(true);
        assertTrue(settings.isAlarmActive());
        // Exactly one alarm is scheduled, as RTC_WAKEUP at the exact stored time of 1800000000000
        // ms.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(1800000000000L, alarm.getTriggerAtMs());
        Intent wake = shadowOf(alarm.operation).getSavedIntent();
        // The pending intent targets CommotionAlarmReceiver and carries the current station key
        // under that full extra name.
        assertEquals(CommotionAlarmReceiver.class.getName(), wake.getComponent().getClassName());
        assertEquals("stubfm", wake.getStringExtra("com.commotion.be.service.CommotionAlarmReceiver.EXTRA_STATION_ID"));
        settings.setAlarmActive(false);
        assertFalse(settings.isAlarmActive());
        // Switching the alarm off both reports it inactive and removes the scheduled alarm.
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // Set again after a station change, the alarm wakes the new station.
        settings.setCurrentStationKey("otherfm");
        // The time is stored again after the station change, before the alarm is re-armed for
        // otherfm.
        settings.setAlarmTime(1800000000000L);
        settings.setAlarmActive(true);
        wake = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals("otherfm", wake.getStringExtra("com.commotion.be.service.CommotionAlarmReceiver.EXTRA_STATION_ID"));
    }
}
