/*
 * Checks SdkInfo.singleton() under Robolectric: the version string is fixed, while
 * commonSdkVersion and commonSdkModules are expected to come from the replies
 * AIEngine.aiengine_opt gives for its version and modules options.
 */
package com.lanvatia.aiengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkInfoTest {

    @Test
    public void reportsSdkVersionAndEngineReplies() {
        SdkInfo info = SdkInfo.singleton();
        assertEquals("2.0.9-dev", info.version);
        assertEquals("0.0.0-stub", info.commonSdkVersion); // parsed out of the stand-in's JSON reply
        assertEquals("stub", info.commonSdkModules);
        assertTrue(info.toString().contains("version='2.0.9-dev', commonSdkVersion='0.0.0-stub'"));
    }
}
