package com.valnetia.roamreaderunifiedapi.magstripereaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.RoamReaderUnifiedAPI;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.SwiperStandIn;

/** The G4x manager from RoamReaderUnifiedAPI, over the audio-jack swiper stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class G4XDeviceManagerTest {

    @Test
    public void initializeFindsTheSwiperAndASwipeReturnsItsTracks() {
        Context context = RuntimeEnvironment.getApplication();
        // The first argument is the KSN that the swipe response must carry back. The other two are
        // the firmware version and the battery voltage.
        SwiperStandIn swiper = new SwiperStandIn("FFFF9876543210E00007", "1.2.3", 3.7);
        swiper.plugIn(context);
        List<ProgressMessage> progress = new ArrayList<>();
        List<String> status = new ArrayList<>();
        List<Map<Parameter, Object>> responses = new ArrayList<>();

        DeviceManager manager = RoamReaderUnifiedAPI.getDeviceManager(DeviceType.G4x);
        // A true return from initialize is not taken as a connection. The test also waits for the
        // first status entry and requires it to be "connected" rather than an error message.
        assertTrue(manager.initialize(context, new DeviceStatusHandler() {
            @Override public void onConnected() { status.add("connected"); }
            @Override public void onDisconnected() { status.add("disconnected"); }
            @Override public void onError(String message) { status.add(message); }
        }));
        assertTrue(SwiperStandIn.runUntil(() -> !status.isEmpty(), 5000));
        assertEquals("connected", status.get(0));

        manager.getTransactionManager().waitForMagneticCardSwipe(new DeviceResponseHandler() {
            @Override public void onResponse(Map<Parameter, Object> response) { responses.add(response); }
            @Override public void onProgress(ProgressMessage message, String info) { progress.add(message); }
        });
        // the customer swipes once the swiper waits for the card
        assertTrue(SwiperStandIn.runUntil(() -> progress.contains(ProgressMessage.WaitingforCardSwipe), 5000));
        // These are track 1 and track 2 of one card, with PAN 5454545454545454. Keeping the first
        // six and last four digits and masking the middle six gives 545454******5454.
        swiper.swipe("%B5454545454545454^SMITH/ANN^27081010000000000000?", ";5454545454545454=27081010000000000000?");
        assertTrue(SwiperStandIn.runUntil(() -> !responses.isEmpty(), 5000));
        Map<Parameter, Object> card = responses.get(0);
        System.out.println(card);
        assertEquals("545454******5454", card.get(Parameter.PAN));
        assertEquals("FFFF9876543210E00007", card.get(Parameter.KSN));
        // Release ends the test, and no disconnect status is checked after it.
        manager.release();
    }
}
