package com.valnetia.roamreaderunifiedapi.emvreaders;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.ReaderEvents;
import com.valnetia.roamreaderunifiedapi.RoamReaderUnifiedAPI;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.AudioJackReaderEnd;
import standin.ReaderStandIn;

/** RP350x, the audio-jack-only reader: it opens when plugged in and answers over the audio link. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = AudioJackReaderEnd.PhoneOutput.class)
public class RP350XDeviceManagerTest {
    private final ReaderEvents events = new ReaderEvents();

    @Test
    public void pluggedInReaderConnectsAndAnswersOverTheAudioJack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // This is switched off before any manager exists, so responses need not pass through the
        // UI thread, which is the thread that blocks in events.next.
        RoamReaderUnifiedAPI.setPostResponseOnUIThread(false);
        ReaderStandIn reader = new ReaderStandIn("RP350X", "SN3500", "00:11:22:33:44:77");
        new AudioJackReaderEnd(reader).plugIn(context);

        DeviceManager manager = RoamReaderUnifiedAPI.getDeviceManager(DeviceType.RP350x);
        manager.initialize(context, events);
        // In Android's headset-plug broadcast, a state extra of 1 means plugged in. This is the
        // event that leads to the "connected" entry.
        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertEquals("connected", events.next(15000));
        assertEquals(CommunicationType.AudioJack, manager.getActiveCommunicationType());

        manager.getBatteryStatus(events);
        // The battery response is a map keyed by Parameter, and its BatteryLevel entry must equal
        // 87.
        assertEquals(87, ((Map<?, ?>) events.next(15000)).get(Parameter.BatteryLevel));
        manager.release();
        assertEquals("disconnected", events.next(15000));
    }
}
