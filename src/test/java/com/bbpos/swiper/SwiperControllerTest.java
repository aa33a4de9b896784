/*
 * Drives the SwiperController singleton with a SwiperStandIn that can be plugged in, swiped and
 * asked for its KSN and firmware, all under Robolectric. The controller reports through a
 * SwiperStateChangedListener. Recorder appends one name per callback to events and keeps any value
 * the callback carries. awaitEvent pumps SwiperStandIn until the wanted name shows up. A swipe
 * follows this order: plug in, startSwiper moves to STATE_RECORDING, waitingForCardSwipe, the
 * swipe itself, then cardSwipeDetected before decodeCompleted and a return to STATE_IDLE.
 */
package com.bbpos.swiper;

import android.content.Context;
import android.media.AudioManager;

import com.bbpos.swiper.SwiperController.DecodeResult;
import com.bbpos.swiper.SwiperController.SwiperControllerState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import standin.SwiperStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class SwiperControllerTest {

    /**
     * Expected back unchanged, both in the decoded map's ksn entry and through getSwiperKsn.
     */
    private static final String KSN = "FFFF9876543210E00001";
    /**
     * The decoded map's masked PAN, cardholder name and expiry are checked against the fields of
     * these two tracks.
     */
    private static final String TRACK1 = "%B4111111111111111^DOE/JOHN^25121010000000000000?";
    private static final String TRACK2 = ";4111111111111111=25121010000000000000?";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * 1.2.3 is the version that getSwiperFirmwareVersion must return. The third argument is not
     * checked by any test.
     */
    private final SwiperStandIn swiper = new SwiperStandIn(KSN, "1.2.3", 3.7);
    /**
     * Callback names in arrival order. Tests compare positions and, in one case, the exact
     * contents.
     */
    private final List<String> events = new ArrayList<>();
    private HashMap<String, String> cardData;
    private DecodeResult decodeError;
    private String ksn;
    private Boolean here;
    private SwiperController controller;

    @Before
    public void setUp() {
        // A new instance with a new Recorder is created before each test, and getInstance then
        // returns it.
        SwiperController.createInstance(context, new Recorder());
        controller = SwiperController.getInstance();
        // Turned on before any test plugs in the swiper. swiperIsFoundPresent waits for
        // devicePlugged after plugging it in.
        controller.setDetectDeviceChange(true);
    }

    @After
    public void tearDown() {
        controller.deleteSwiper();
        // Waits up to 2000 ms for the controller to get back to STATE_IDLE after deleteSwiper. A
        // timeout here is ignored.
        SwiperStandIn.runUntil(() -> controller.getSwiperControllerState() == SwiperControllerState.STATE_IDLE, 2000);
    }

    private void awaitEvent(String event) {
        // Allows up to 10000 ms. The failure message lists every event seen, which shows how far
        // the flow got.
        if (!SwiperStandIn.runUntil(() -> events.contains(event), 10000))
            fail("no " + event + " in " + events);
    }

    private void startAndWaitForSwipe() {
        swiper.plugIn(context);
        controller.startSwiper();
        // startSwiper switches to STATE_RECORDING at once, before any callback arrives.
        assertEquals(SwiperControllerState.STATE_RECORDING, controller.getSwiperControllerState());
        awaitEvent("waitingForCardSwipe");
    }

    @Test
    public void swiperIsFoundPresent() {
        swiper.plugIn(context);
        awaitEvent("devicePlugged");
        assertTrue(controller.isDevicePresent());

        controller.isSwiperHere();
        awaitEvent("swiperHere");
        assertEquals(Boolean.TRUE, here);
    }

    @Test
    public void swipeDecodesToTheCardsTracksAndKsn() {
        startAndWaitForSwipe();
        swiper.swipe(TRACK1, TRACK2);
        awaitEvent("decodeCompleted");

        // The swipe must be detected before its decode completes. The event list serves as the
        // failure message.
        assertTrue(events.toString(), events.indexOf("cardSwipeDetected") < events.indexOf("decodeCompleted"));
        assertEquals(SwiperControllerState.STATE_IDLE, controller.getSwiperControllerState());
        // Keeps the first six and last four digits of the 16-digit PAN and masks the six in
        // between.
        assertEquals("411111******1111", cardData.get("maskedPAN"));
        assertEquals("DOE/JOHN", cardData.get("cardholderName"));
        // The four digits that follow the separator in both tracks.
        assertEquals("2512", cardData.get("expiryDate"));
        assertEquals(KSN, cardData.get("ksn"));
        assertEquals("0", cardData.get("track1Status"));
        // encTrack is hex text. Decoded, it equals the ASCII bytes of track 1 followed by track 2.
        assertArrayEquals((TRACK1 + TRACK2).getBytes(StandardCharsets.US_ASCII), unhex(cardData.get("encTrack")));
    }

    @Test
    public void ksnAndFirmwareVersionAreRead() {
        swiper.plugIn(context);
        controller.getSwiperKsn();
        awaitEvent("ksn");
        assertEquals(KSN, ksn);

        // Read directly, without a callback, and the read leaves the controller idle.
        assertEquals("1.2.3", controller.getSwiperFirmwareVersion());
        assertEquals(SwiperControllerState.STATE_IDLE, controller.getSwiperControllerState());
    }

    @Test
    public void stoppingInterruptsTheSwipe() {
        startAndWaitForSwipe();
        controller.stopSwiper();
        awaitEvent("interrupted");
        assertEquals(SwiperControllerState.STATE_IDLE, controller.getSwiperControllerState());
    }

    @Test
    public void truncatedSwipeGivesDecodeError() {
        startAndWaitForSwipe();
        // A swipe that stops early yields only decodeError with DECODE_SWIPE_FAIL, never
        // decodeCompleted.
        swiper.swipeCutShort(TRACK1, TRACK2);
        awaitEvent("decodeError");
        assertEquals(DecodeResult.DECODE_SWIPE_FAIL, decodeError);
        assertFalse(events.contains("decodeCompleted"));
    }

    @Test
    public void commandsNeedADeviceAndAnIdleSwiper() {
        // With nothing plugged in, startSwiper reports noDeviceDetected and nothing else, and it
        // stays idle.
        controller.startSwiper();
        assertEquals(List.of("noDeviceDetected"), events);
        assertEquals(SwiperControllerState.STATE_IDLE, controller.getSwiperControllerState());

        startAndWaitForSwipe();
        // With a swipe session open, getSwiperKsn throws IllegalStateException instead of starting
        // a second session.
        try {
            controller.getSwiperKsn();
            fail("a second session started");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void headphonesAreNoSwiper() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // With a wired headset reported and no swiper plugged in, isSwiperHere answers false.
        audioManager.setWiredHeadsetOn(true);
        controller.isSwiperHere();
        awaitEvent("swiperHere");
        assertEquals(Boolean.FALSE, here);
    }

    @Test
    public void corruptPacketsAreDecodeErrors() {
        // Builds a four-byte frame: byte 2, the two body bytes, then a CRC-8 over those first
        // three bytes. decode must return just the body.
        byte[] body = {PacketParser.CARD_PACKET, 38};
        byte[] raw = {2, body[0], body[1], 0};
        raw[3] = (byte) PacketParser.crc8(raw, 3);
        assertArrayEquals(body, PacketParser.decode(raw));

        // Flipping the low bit of one body byte breaks the CRC, and getDecodeResult reports
        // DECODE_CRC_ERROR for the decoded result.
        raw[2] ^= 1;
        assertEquals(DecodeResult.DECODE_CRC_ERROR, PacketParser.getDecodeResult(PacketParser.decode(raw)));
    }

    /**
     * Parses two hex digits per byte. An odd trailing digit would be dropped by the halved length.
     */
    private static byte[] unhex(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    /**
     * Inner class, so each callback writes straight into the test's fields and event list for the
     * assertions to read.
     */
    private class Recorder implements SwiperController.SwiperStateChangedListener {
        @Override public void onCardSwipeDetected() { events.add("cardSwipeDetected"); }
        @Override public void onDecodeCompleted(HashMap<String, String> data) { cardData = data; events.add("decodeCompleted"); }
        @Override public void onDecodeError(DecodeResult result) { decodeError = result; events.add("decodeError"); }
        @Override public void onDevicePlugged() { events.add("devicePlugged"); }
        @Override public void onDeviceUnplugged() { events.add("deviceUnplugged"); }
        @Override public void onError(String message) { events.add("error " + message); }
        @Override public void onGetKsnCompleted(String value) { ksn = value; events.add("ksn"); }
        @Override public void onInterrupted() { events.add("interrupted"); }
        @Override public void onNoDeviceDetected() { events.add("noDeviceDetected"); }
        @Override public void onSwiperHere(boolean isHere) { here = isHere; events.add("swiperHere"); }
        @Override public void onTimeout() { events.add("timeout"); }
        @Override public void onWaitingForCardSwipe() { events.add("waitingForCardSwipe"); }
        @Override public void onWaitingForDevice() { events.add("waitingForDevice"); }
    }
}
