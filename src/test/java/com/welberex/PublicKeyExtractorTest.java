package com.welberex;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PublicKeyExtractorTest {
    @Test
    public void placeholder() {
        Context c = RuntimeEnvironment.getApplication();
        assertEquals("com.sellarix.epicforces", c.getPackageName());
    }
}
