/*
 * Drives the reader API the way an app does, over a Bluetooth link to a ReaderStandIn through
 * BluetoothReaderEnd. connect() enables the adapter, grants permission, marks the reader's address
 * as bonded, builds the reader and the link, activates the device and initializes the manager,
 * then waits for "connected". Every request passes the same ReaderEvents as its handler, so send()
 * and response() take the next queued event as that request's answer. Any response a test leaves
 * unread would be taken as the answer to its next request. After each test, release() disconnects
 * the manager if it is still ready.
 */
package com.valnetia.roamreaderunifiedapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.landicorp.emv.comm.api.CommParameter;
import com.landicorp.liu.comm.api.BluetoothCommParam;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.constants.ResponseType;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.CalibrationParameters;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.PublicKey;
import com.valnetia.roamreaderunifiedapi.data.ReaderVersionInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.BluetoothReaderEnd;
import standin.ReaderStandIn;

/** The reader API as an app drives it, against the reader stand-in on its Bluetooth end. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RoamReaderUnifiedAPITest {
    private static final String MAC = "00:11:22:33:44:55";
    /**
     * The card carries two EMV applications. The insert, swipe and keyed tests all compare the
     * reader's answers with its fields.
     */
    private static final ReaderStandIn.Card CARD = new ReaderStandIn.Card("4761739001010010", "DOE/JANE", "2712", "201")
            .withApplication("A0000000031010", "VISA CREDIT").withApplication("A0000000041010", "MASTERCARD");

    private final ReaderEvents events = new ReaderEvents();
    private ReaderStandIn reader;
    private BluetoothReaderEnd link;
    /**
     * Set by connect(). It stays null in searchFindsTheReader, which is why release() checks it.
     */
    private DeviceManager manager;

    private Object next() throws InterruptedException {
        return events.next();
    }

    private Map<Parameter, Object> response() throws InterruptedException {
        return events.response();
    }

    private DeviceManager connect(DeviceType type, String hardware) throws Exception {
        // The setting is static, so each test sets it before getting a manager rather than
        // depending on an earlier test.
        RoamReaderUnifiedAPI.setPostResponseOnUIThread(false);
        reader = new ReaderStandIn(hardware, "SN0042", MAC);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter.getDefaultAdapter().enable();
        // The reader's address is marked as bonded in the Bluetooth shadow before the link end and
        // the manager are built.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)).setBondState(BluetoothDevice.BOND_BONDED);
        link = new BluetoothReaderEnd(MAC, reader);
        manager = RoamReaderUnifiedAPI.getDeviceManager(type);
        // The device is activated on the configuration manager before initialize is called.
        manager.getConfigurationManager().activateDevice(new Device(type, CommunicationType.Bluetooth, hardware, MAC));
        // the link's parameters without its settling delay after connecting
        CalibrationParameters noDelay = new CalibrationParameters(new CommParameter(
                new BluetoothCommParam(BluetoothCommParam.PARAMETER_NUMBER_NO_DELAY), CommParameter.CommParamType.TYPE_BLUETOOTH));
        // initialize only starts the connection. "connected" arrives later through ReaderEvents.
        assertTrue(manager.initialize(RuntimeEnvironment.getApplication(), events, noDelay));
        assertEquals("connected", next());
        return manager;
    }

    @After
    public void release() throws Exception {
        // Skipped when the manager was never connected, or when the test released it itself, so
        // "disconnected" is awaited only once.
        if (manager != null && manager.isReady()) {
            manager.release();
            assertEquals("disconnected", next());
        }
    }

    private Map<Parameter, Object> send(Map<Parameter, Object> command) throws InterruptedException {
        // The answer is taken as the next queued event.
        manager.getTransactionManager().sendCommand(command, events);
        return response();
    }

    private static Map<Parameter, Object> command(Command command, Object... parameters) {
        Map<Parameter, Object> map = new HashMap<>();
        map.put(Parameter.Command, command);
        // Parameters alternate between key and value. For example, command(c, A, "1", B, "2")
        // gives {Command=c, A="1", B="2"}. An odd count throws ArrayIndexOutOfBoundsException, and
        // a repeated key keeps its last value.
        for (int i = 0; i < parameters.length; i += 2) {
            map.put((Parameter) parameters[i], parameters[i + 1]);
        }
        return map;
    }

    @Test
    public void initializeConnectsAndReleaseDisconnects() throws Exception {
        connect(DeviceType.MOBY3000, "MOBY3000");
        assertTrue(manager.isReady());
        assertEquals(CommunicationType.Bluetooth, manager.getActiveCommunicationType());
        List<String> done = new ArrayList<>();
        manager.release(() -> done.add("done"));
        assertEquals("disconnected", next());
        // The release callback must have run by the time "disconnected" has been read.
        assertEquals(Arrays.asList("done"), done);
    }

    @Test
    public void versionBatteryKsnAndSerialAreTheReaders() throws Exception {
        ConfigurationManager configuration = connect(DeviceType.RP450c, "RP450C").getConfigurationManager();
        // The battery level is set before the request, so the response must carry 64.
        reader.setBattery(64);
        configuration.readVersion(events);
        ReaderVersionInfo version = (ReaderVersionInfo) response().get(Parameter.ReaderVersionInfo);
        assertEquals("RP450C", version.getHardwareType());
        assertEquals("SN0042", version.getProductSerialNumber());
        // Only a fragment of the version text is checked, not the whole value.
        assertTrue(version.getBootFileVersion().toString().contains("\"version\":\"1.00\""));
        manager.getBatteryStatus(events);
        assertEquals(64, response().get(Parameter.BatteryLevel));
        configuration.retrieveKSN(events);
        // The KSN is compared with the reader's current one.
        assertEquals(reader.getKsn(), response().get(Parameter.KSN));
        configuration.getDeviceCapabilities(events);
        assertEquals("SN0042", response().get(Parameter.InterfaceDeviceSerialNumber));
    }

    @Test
    public void submittedAidsAndKeysAreHeldByTheReader() throws Exception {
        ConfigurationManager configuration = connect(DeviceType.RP750x, "RP750X").getConfigurationManager();
        // 27 AIDs go out in two batches (25 and 2); only the last batch's success is answered.
        Set<ApplicationIdentifier> aids = new LinkedHashSet<>();
        for (int i = 0; i < 27; i++) {
            aids.add(new ApplicationIdentifier("A0000000" + String.format("%02d", i), "1010", "0096", "0096", "01", "00"));
        }
        configuration.submitAIDList(aids, events);
        assertEquals(ResponseCode.Success, response().get(Parameter.ResponseCode));
        assertEquals(27, reader.getAids().size());
        assertEquals("A0000000261010", reader.getAids().get(26));

        PublicKey key = new PublicKey("A000000003", "99", "C0FFEE", "03");
        configuration.submitPublicKey(key, events);
        // The response is read only to wait for the submit to finish before the reader's keys are
        // checked.
        response();
        // The reader stores a key as its RID followed by its index.
        assertEquals(Arrays.asList("A00000000399"), reader.getPublicKeys());
        configuration.revokePublicKey(key, events);
        response();
        assertTrue(reader.getPublicKeys().isEmpty());
    }

    @Test
    public void emvTransactionOnAnInsertedCardWithTwoApplications() throws Exception {
        ConfigurationManager configuration = connect(DeviceType.RP750x, "RP750X").getConfigurationManager();
        Set<ApplicationIdentifier> aids = new LinkedHashSet<>();
        aids.add(new ApplicationIdentifier("A000000003", "1010", "0096", "0096", "01", "00"));
        aids.add(new ApplicationIdentifier("A000000004", "1010", "0002", "0002", "02", "00"));
        configuration.submitAIDList(aids, events);
        response();
        configuration.setAmountDOL(new ArrayList<>(Arrays.asList(Parameter.ApplicationIdentifier, Parameter.ApplicationLabel,
                Parameter.PAN, Parameter.CardHolderName, Parameter.AmountAuthorizedNumeric)), events);
        response();
        configuration.setOnlineDOL(new ArrayList<>(Arrays.asList(Parameter.CryptogramInformationData,
                Parameter.ApplicationCryptogram, Parameter.TerminalVerificationResults)), events);
        response();
        configuration.setResponseDOL(new ArrayList<>(Arrays.asList(Parameter.CryptogramInformationData)), events);
        response();
        // The card must be inserted before the transaction starts.
        reader.insertCard(CARD);

        Map<Parameter, Object> list = send(command(Command.EMVStartTransaction, Parameter.TransactionCurrencyCode, "0840",
                Parameter.TransactionType, "00", Parameter.TransactionDate, "261216", Parameter.AmountAuthorizedNumeric, "000000015000"));
        assertEquals(ResponseType.LIST_OF_AIDS, list.get(Parameter.ResponseType));
        // Both applications come back, because the card carries both and both RIDs were submitted.
        assertEquals(2, ((List<?>) list.get(Parameter.ListOfApplicationIdentifiers)).size());

        // The full AID of the card's second application is chosen.
        Map<Parameter, Object> selected = send(command(Command.EMVFinalApplicationSelection, Parameter.ApplicationIdentifier, "A0000000041010"));
        assertEquals("MASTERCARD", selected.get(Parameter.ApplicationLabel));
        assertEquals("DOE/JANE", selected.get(Parameter.CardHolderName));
        assertEquals("000000015000", selected.get(Parameter.AmountAuthorizedNumeric));

        // over the floor limit of 100.00: the card goes online, and the KSN and track come after
        String ksn = reader.getKsn();
        Map<Parameter, Object> online = send(command(Command.EMVTransactionData, Parameter.TerminalFloorLimit, "00002710",
                Parameter.ThresholdValue, "00000000", Parameter.TargetPercentage, "00", Parameter.Maximumtargetpercentage, "00",
                Parameter.TerminalActionCodeDefault, "0000000000", Parameter.TerminalActionCodeDenial, "0000000000",
                Parameter.TerminalActionCodeOnline, "0000000000"));
        assertEquals(ResponseType.CONTACT_ONLINE_DOL, online.get(Parameter.ResponseType));
        assertEquals("80", online.get(Parameter.CryptogramInformationData));
        // ksn was read from the reader before this step, and the online response must carry that
        // same value.
        assertEquals(ksn, online.get(Parameter.KSN));

        Map<Parameter, Object> approved = send(command(Command.EMVCompleteTransaction, Parameter.ResultofOnlineProcess, "01",
                Parameter.AuthorizationResponseCode, "3030"));
        // After an approved online result, the cryptogram information changes to "40".
        assertEquals("40", approved.get(Parameter.CryptogramInformationData));
    }

    @Test
    public void readerErrorsAndMissingParametersAreReported() throws Exception {
        connect(DeviceType.RP750x, "RP750X");
        reader.insertCard(CARD);
        // without its currency code the start is refused before anything is sent
        Map<Parameter, Object> missing = send(command(Command.EMVStartTransaction, Parameter.TransactionType, "00", Parameter.TransactionDate, "261216"));
        // The refusal comes back as an ordinary response map with an ErrorCode.
        assertEquals(ErrorCode.MISSING_MANDATORY_PARAMETERS, missing.get(Parameter.ErrorCode));

        // a value outside the range that the reader takes is refused before it is sent
        manager.getConfigurationManager().setEnergySaverModeTime(1801, events);
        // 1801 is outside the range the reader accepts.
        assertEquals(ErrorCode.InvalidParameters, response().get(Parameter.ErrorCode));

        // the reader holds no AIDs: its status word C103 comes back as that error
        Map<Parameter, Object> noAid = send(command(Command.EMVStartTransaction, Parameter.TransactionType, "00",
                Parameter.TransactionDate, "261216", Parameter.TransactionCurrencyCode, "0840"));
        // No AIDs were submitted in this test.
        assertEquals(ErrorCode.NoMutuallySupportedAIDs, noAid.get(Parameter.ErrorCode));
    }

    @Test
    public void swipeReturnsTheTracks() throws Exception {
        connect(DeviceType.MOBY8500, "MOBY8500");
        reader.swipeCard(CARD);
        // The swipe is queued on the reader before the wait, so the wait answers at once.
        manager.getTransactionManager().waitForMagneticCardSwipe(events);
        Map<Parameter, Object> swipe = response();
        assertEquals("4761739001010010", swipe.get(Parameter.PAN));
        assertEquals("DOE/JANE", swipe.get(Parameter.CardHolderName));
        assertEquals("2712", swipe.get(Parameter.CardExpDate));
        // Only the presence of an encrypted track is checked, not its contents.
        assertTrue(swipe.get(Parameter.EncryptedTrack).toString().length() > 0);
    }

    @Test
    public void keypadEntryOnRP750xReturnsWhatWasTyped() throws Exception {
        connect(DeviceType.RP750x, "RP750X");
        // The keyed data is set before it is requested.
        reader.keyInCard("5413330089010012", "2512");
        manager.getConfigurationManager().getKeypadControl().collectKeyedCardData(events);
        Map<Parameter, Object> keyed = response();
        assertEquals("5413330089010012", keyed.get(Parameter.ManuallyEnteredPAN));
        assertEquals("2512", keyed.get(Parameter.ManuallyEnteredExpiryDate));

        // a PIN comes back as its ISO format 0 block, encrypted under the PIN key that the app loaded
        String pinKey = "0123456789ABCDEFFEDCBA9876543210";
        // Slot 0 is used, with the PIN key passed as the third key.
        manager.getConfigurationManager().loadSessionKey(0, "00112233445566778899AABBCCDDEEFF", pinKey,
                "FEDCBA98765432100123456789ABCDEF", null, null, events);
        response();
        reader.typePin("1234");
        manager.getConfigurationManager().getKeypadControl().promptPinTDESBlockWithEncryptedPAN(LanguageCode.ENGLISH,
                "", "000000001000", "", "", true, 30, events);
        String block = (String) response().get(Parameter.EncryptedIsoPinBlock);
        HexFormat hex = HexFormat.of().withUpperCase();
        Cipher des = Cipher.getInstance("DESede/CBC/NoPadding");
        // A 16-byte key becomes the 24 bytes DESede needs by appending its first 8 bytes, the
        // first 16 hex digits, which makes the K1 K2 K1 form. With a zero IV and a single block,
        // CBC decrypts it as a plain block.
        des.init(Cipher.DECRYPT_MODE, new SecretKeySpec(hex.parseHex(pinKey + pinKey.substring(0, 16)), "DESede"),
                new IvParameterSpec(new byte[8]));
        // The clear block is control nibble 0, length 4, the PIN digits and F fill to 16 hex
        // digits. NoPadding requires the cipher text to be exactly one 8-byte block.
        assertEquals("041234FFFFFFFFFF", hex.formatHex(des.doFinal(hex.parseHex(block))));
    }

    @Test
    public void searchFindsTheReader() throws Exception {
        RoamReaderUnifiedAPI.setPostResponseOnUIThread(false);
        Application app = RuntimeEnvironment.getApplication();
        // The search needs the scan permission as well as connect.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter.getDefaultAdapter().enable();
        List<Device> found = new ArrayList<>();
        SearchListener listener = new SearchListener() {
            @Override
            public void onDeviceDiscovered(Device device) {
                found.add(device);
            }

            @Override
            public void onDiscoveryComplete() {
                events.add("complete");
            }
        };
        // The listener reports completion through events.add, so next() can wait for it together
        // with everything else.
        RoamReaderUnifiedAPI.getDeviceManager(DeviceType.RP45BT).searchDevices(app, false, 5000L, listener);
        // the reader answers the phone's inquiry
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC))
                .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -50));
        // The finished broadcast ends the search before its 5000 ms limit, and found is checked
        // only after "complete".
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertEquals("complete", next());
        assertEquals(1, found.size());
        assertEquals(MAC, found.get(0).getIdentifier());
        assertEquals(CommunicationType.Bluetooth, found.get(0).getConnectionType());

        // with Bluetooth off the search can't start, and it completes at once
        BluetoothAdapter.getDefaultAdapter().disable();
        // With the adapter off, "complete" must come straight from this call, without any
        // broadcast.
        RoamReaderUnifiedAPI.getDeviceManager(DeviceType.RP45BT).searchDevices(app, false, 5000L, listener);
        assertEquals("complete", next());
    }

    @Test
    public void aCardNotPresentedTimesOutAndADroppedLinkDisconnects() throws Exception {
        connect(DeviceType.MOBY8500, "MOBY8500");
        // A 100 ms wait for a card runs out before the test reads the response.
        reader.setWaitMillis(100);
        manager.getTransactionManager().waitForMagneticCardSwipe(events);
        assertEquals(ErrorCode.TimeoutExpired, response().get(Parameter.ErrorCode));

        reader.setWaitMillis(5000);
        manager.getTransactionManager().waitForMagneticCardSwipe(events);
        // With a 5000 ms wait still running, dropping the link answers the pending swipe with an
        // error first, followed by "disconnected".
        link.drop();
        assertEquals(ErrorCode.CardReaderNotConnected, response().get(Parameter.ErrorCode));
        assertEquals("disconnected", next());
    }

    @Test
    public void firmwareUpdateReachesTheReaderWithProgress() throws Exception {
        connect(DeviceType.RP45BT, "RP45BT");
        byte[] firmware = new byte[1300];
        // A fixed seed writes the same 1300 bytes on every run.
        new Random(7).nextBytes(firmware);
        File file = File.createTempFile("firmware", ".bin");
        // The temporary file is removed when the JVM exits.
        file.deleteOnExit();
        Files.write(file.toPath(), firmware);
        List<String> progress = new ArrayList<>();
        // Responses go to events so response() can wait for them, while progress goes to its own
        // list, since ReaderEvents drops progress.
        manager.updateFirmware(file.getPath(), new DeviceResponseHandler() {
            @Override
            public void onResponse(Map<Parameter, Object> response) {
                events.add(response);
            }

            @Override
            public void onProgress(ProgressMessage message, String info) {
                progress.add(message + " " + info);
            }
        });
        assertEquals(ResponseCode.Success, response().get(Parameter.ResponseCode));
        // The progress list is read only after success, and its last entry must show the final
        // step out of three.
        assertEquals("UpdatingFirmware 3/3", progress.get(progress.size() - 1));
        // The bytes the link received must equal the whole file.
        assertArrayEquals(firmware, link.download().received());
    }
}
