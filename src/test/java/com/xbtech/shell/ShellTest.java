package com.xbtech.shell;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    @Test
    public void launchShowsPortal() throws Exception {
        Shell.portal("--domains", "portal.example");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("https://portal.example/", shadowOf(a.web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, a.splash.getVisibility());
        Shell.settle();
    }
}
