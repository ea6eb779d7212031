package com.be.commotion.ui;

import static org.junit.Assert.*;

import android.support.v4.view.ViewPager;

import com.be.commotion.AppTestBase;
import com.be.commotion.R;
import com.be.commotion.modules.Settings;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class StartupJobTest extends AppTestBase {

    @Test
    public void oneStationGoesStraightToMainWithATabPerButton() {
        ActivityController<MainActivity> main = startApp();
        assertEquals("stubfm", Settings.getCommotionSettings(context()).getCurrentStationKey());
        ViewPager pager = main.get().findViewById(R.id.pager);
        assertEquals(7, pager.getAdapter().getCount());
    }
}
