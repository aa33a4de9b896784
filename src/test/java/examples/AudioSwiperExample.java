package examples;

import android.content.Context;

import com.bbpos.swiper.SwiperController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

import standin.SwiperStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** An app waits for a card swipe on the audio-jack swiper and reads the card's masked PAN and KSN. */
@RunWith(RobolectricTestRunner.class)
public class AudioSwiperExample {

    private HashMap<String, String> card;

    @Test
    public void readOneSwipe() {
        Context context = RuntimeEnvironment.getApplication();
        // The swiper in the headset jack (played by the stand-in), with its KSN, firmware and battery.
        SwiperStandIn swiper = new SwiperStandIn("FFFF9876543210E00001", "1.2.3", 3.7);
        swiper.plugIn(context);

        SwiperController.createInstance(context, new SwiperController.SwiperStateChangedListener() {
            @Override public void onWaitingForCardSwipe() {
                System.out.println("Swipe a card");
                // The customer swipes (played by the stand-in).
                swiper.swipe("%B5454545454545454^SMITH/ANN^27081010000000000000?", ";5454545454545454=27081010000000000000?");
            }
            @Override public void onCardSwipeDetected() { System.out.println("Reading the card..."); }
            @Override public void onDecodeCompleted(HashMap<String, String> cardData) { card = cardData; }
            @Override public void onDecodeError(SwiperController.DecodeResult result) { System.out.println("Swipe again: " + result); }
            @Override public void onDevicePlugged() { }
            @Override public void onDeviceUnplugged() { }
            @Override public void onError(String message) { System.out.println("Swiper error: " + message); }
            @Override public void onGetKsnCompleted(String ksn) { }
            @Override public void onInterrupted() { }
            @Override public void onNoDeviceDetected() { System.out.println("Plug in the swiper"); }
            @Override public void onSwiperHere(boolean isHere) { }
            @Override public void onTimeout() { }
            @Override public void onWaitingForDevice() { }
        });
        SwiperController controller = SwiperController.getInstance();
        controller.startSwiper();

        // The app's main thread runs until the card is decoded.
        assertTrue(SwiperStandIn.runUntil(() -> card != null, 10000));

        assertEquals("545454******5454", card.get("maskedPAN"));
        assertEquals("FFFF9876543210E00001", card.get("ksn"));
        System.out.println("Card " + card.get("maskedPAN") + " of " + card.get("cardholderName") + ", KSN " + card.get("ksn"));
        controller.deleteSwiper();
    }
}
