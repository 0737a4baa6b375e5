/*
 * Checks that Glide, once built anew, starts with the decode format PREFER_ARGB_8888.
 */
package com.bridatix.weeknd.aslam;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void glideAppliesTheModuleFromTheManifestWhenItStarts() {
        // Clearing the static instance makes Glide.get build a new one, so an instance left over
        // from an earlier test cannot pass the check.
        ReflectionHelpers.setStaticField(Glide.class, "glide", null);
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
    }
}
