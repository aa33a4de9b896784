package com.alnolix.mpos.sdk;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.alnolix.mpos.sdk.data.UserProfile;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import standin.PaymentGateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Starts the SDK against a fresh gateway stand-in, and waits for callbacks on the main looper. */
final class SdkTestSupport {
    static final String USER = "merchant@example.com";
    static final String PASSWORD = "secret";

    private SdkTestSupport() {
    }

    static PaymentGateway startGateway() throws IOException {
        PaymentGateway gateway = new PaymentGateway(0);
        gateway.addUser(USER, PASSWORD, "Mary", "Merchant");
        Ingenico.getInstance().initialize(RuntimeEnvironment.getApplication(), gateway.url());
        return gateway;
    }

    /** Runs the main looper until the reference is set (5 s at most). */
    static <T> T await(AtomicReference<T> result) {
        awaitUntil(() -> result.get() != null);
        assertNotNull("no callback", result.get());
        return result.get();
    }

    /** Runs the main looper until the condition holds (5 s at most). */
    static void awaitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Makes the reader at mac the phone's one paired Bluetooth device, with the app allowed to use Bluetooth. */
    static void pairReader(String mac) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        shadowOf(adapter.getRemoteDevice(mac)).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Set.of(adapter.getRemoteDevice(mac)));
    }

    static UserProfile login() {
        AtomicReference<Object[]> result = new AtomicReference<>();
        Ingenico.getInstance().user().login(USER, PASSWORD, (status, profile) -> result.set(new Object[]{status, profile}));
        assertEquals(TransactionResponseCode.SUCCESS, await(result)[0]);
        return (UserProfile) result.get()[1];
    }
}
