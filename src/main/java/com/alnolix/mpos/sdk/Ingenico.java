package com.alnolix.mpos.sdk;

import android.content.Context;

import com.alnolix.mpos.sdk.jni.NativeHelper;
import com.alnolix.mpos.sdk.utils.NativeDelegateImpl;

/**
 * The SDK's entry point: start it once with the payment gateway's URL, then use the one User,
 * Payment, PaymentDevice and StoreAndForward that it holds.
 */
public class Ingenico {
    private static final Ingenico INSTANCE = new Ingenico();

    private final User user = new User();
    private final Payment payment = new Payment();
    private final PaymentDevice paymentDevice = new PaymentDevice();
    private final StoreAndForward storeAndForward = new StoreAndForward();
    /**
     * The payment gateway's URL, e.g. "https://gateway.example"; the SDK's requests go under
     * its "/wsapi/". Null until initialize.
     */
    volatile String webServiceUrl;

    private Ingenico() {
    }

    public static Ingenico getInstance() {
        return INSTANCE;
    }

    /**
     * Starts the SDK: its files go beside the app's databases, and its requests to the gateway at
     * webServiceUrl.
     */
    public void initialize(Context context, String webServiceUrl) {
        this.webServiceUrl = webServiceUrl;
        String databasePath = context.getDatabasePath("mpos").getParent();
        NativeHelper.initialize(new NativeDelegateImpl(databasePath), webServiceUrl);
    }

    public User user() {
        return user;
    }

    public Payment payment() {
        return payment;
    }

    public PaymentDevice device() {
        return paymentDevice;
    }

    public StoreAndForward storeAndForward() {
        return storeAndForward;
    }
}
