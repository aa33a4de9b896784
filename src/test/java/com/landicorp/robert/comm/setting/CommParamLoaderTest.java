/*
 * Saves an AudioCommParam with eight fields set to an XML file in a temporary folder through
 * CommParamLoader, then loads it back. The saved and loaded parameters are compared through their
 * toString text from the first '{' onward. The TemporaryFolder rule deletes the file after the
 * test.
 */
package com.landicorp.robert.comm.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommParamLoaderTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private static String values(AudioCommParam param) {
        // Text before the first '{' is dropped, so only the braced values are compared. If
        // toString has no '{', indexOf returns -1 and substring throws.
        return param.toString().substring(param.toString().indexOf('{'));
    }

    @Test
    public void savedParametersLoadBackEqual() throws Exception {
        AudioCommParam saved = new AudioCommParam();
        saved.XCP_setWave(CSetting.WAVE_SHAPE_SINE);
        saved.XCP_setSendVolume(0.2f);
        saved.XCP_setRecvBaud((short) 1837);
        saved.XCP_setVoltage((short) 250);
        saved.XCP_setAudioSource(6);
        saved.XCP_setFrameLength((short) 128);
        saved.XCP_setPlaySampleFrequency(48000);
        saved.XCP_setRecordSampleFrequency(48000);
        String file = new File(folder.getRoot(), "audio.xml").getPath();
        CommParamLoader<AudioCommParam> loader = new CommParamLoader<>("audio");
        // A return of true means the write went through, and the load below reads that same path.
        assertTrue(loader.SaveToFileSystem(file, saved));
        assertEquals(values(saved), values(loader.LoadFromFileSystem(file)));
    }
}
