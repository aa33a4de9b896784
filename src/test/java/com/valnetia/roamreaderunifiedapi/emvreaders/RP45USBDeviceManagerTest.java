package com.valnetia.roamreaderunifiedapi.emvreaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.ReaderEvents;
import com.valnetia.roamreaderunifiedapi.RoamReaderUnifiedAPI;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.data.Device;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.ReaderStandIn;
import standin.UsbReaderEnd;

/** RP45USB, the USB-only reader: a search finds it on USB, and it answers there. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RP45USBDeviceManagerTest {
    private final ReaderEvents events = new ReaderEvents();

    @Test
    public void searchFindsTheUsbReaderWhichThenAnswersOverUsb() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        RoamReaderUnifiedAPI.setPostResponseOnUIThread(false);
        ReaderStandIn reader = new ReaderStandIn("RP45USB", "SN4500", "00:11:22:33:44:88");
        new UsbReaderEnd(context, reader, true);

        DeviceManager manager = RoamReaderUnifiedAPI.getDeviceManager(DeviceType.RP45USB);
        List<Device> found = new ArrayList<>();
        // Only completion of the search is queued. Discovered devices go into the found list,
        // which is checked once "complete" has been read.
        manager.searchDevices(context, false, 1000L, new SearchListener() {
            @Override public void onDeviceDiscovered(Device device) { found.add(device); }
            @Override public void onDiscoveryComplete() { events.add("complete"); }
        });
        assertEquals("complete", events.next());
        // Exactly one device must be found, and it must be on USB, which is the reader set up
        // above.
        assertEquals(1, found.size());
        assertEquals(CommunicationType.Usb, found.get(0).getConnectionType());

        // The device returned by the search is activated before initialize, so the connection that
        // follows is to that reader.
        manager.getConfigurationManager().activateDevice(found.get(0));
        assertTrue(manager.initialize(context, events));
        assertEquals("connected", events.next());
        assertEquals(CommunicationType.Usb, manager.getActiveCommunicationType());
        manager.getConfigurationManager().retrieveKSN(events);
        assertEquals(reader.getKsn(), events.response().get(Parameter.KSN));
        manager.release();
        assertEquals("disconnected", events.next());
    }
}
