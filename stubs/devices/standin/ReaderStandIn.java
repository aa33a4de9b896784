/*
 * Stand-in for an EMV card reader's firmware (a device that can't be had here): the reader's side of the
 * commands that the reader API sends (ConfigurationManager, TransactionManager, keypad and display). It keeps
 * the reader's state (version, serial, battery, DUKPT KSN, the AIDs, CA public keys, DOLs and session keys
 * loaded, the beep and power settings) and the card that the run inserts, taps, swipes or keys in, or the PIN
 * that it types, and answers each command from that state: the reply's data followed by a status word
 * (90 00, or the reader's error code). It sits behind any link end (audio jack, Bluetooth, USB).
 */
package standin;

import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ValueFormat;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ReaderStandIn implements ReaderFirmware {

    /** A card: PAN, name, expiry (YYMM), service code, and the applications (AID hex to label) on its chip. */
    public static class Card {
        final String pan;
        final String name;
        final String expiry;
        final String serviceCode;
        final Map<String, String> applications = new LinkedHashMap<>();

        public Card(String pan, String name, String expiry, String serviceCode) {
            this.pan = pan;
            this.name = name;
            this.expiry = expiry;
            this.serviceCode = serviceCode;
        }

        public Card withApplication(String aid, String label) {
            applications.put(aid, label);
            return this;
        }

        String track1() {
            return "%B" + pan + "^" + name + "^" + expiry + serviceCode + "0000000000?";
        }

        String track2() {
            return ";" + pan + "=" + expiry + serviceCode + "00000000?";
        }

        String track2Equivalent() {
            String t = pan + "D" + expiry + serviceCode + "00000000";
            return (t.length() % 2 == 0) ? t : t + "F";
        }
    }

    enum Presentation { INSERTED, TAPPED, SWIPED }

    private static final int OK = 0x9000;
    private static final int INVALID_LENGTH = 0x8E02;
    private static final int NOT_SUPPORTED = 0x8E04;
    private static final int NOT_VALID_NOW = 0x8E09;
    private static final int TIMEOUT = 0x8E0A;
    private static final int NO_MUTUAL_AID = 0xC103;
    private static final int AID_NOT_IN_LIST = 0xC104;
    private static final int DOL_NOT_CONFIGURED = 0xC105;
    private static final int RSA_KEY_NOT_FOUND = 0xC106;
    private static final String DEFAULT_KEY = "0123456789ABCDEFFEDCBA9876543210";

    private final String hardwareType;
    private final String serial;
    private final String btAddress;
    private String ksn = "FFFF9876543210E00000";
    private int battery = 87;
    private long waitMillis = 3000;

    // loaded by the phone
    private final Map<String, String> contactAids = new LinkedHashMap<>();
    private final Map<String, String> contactlessAids = new LinkedHashMap<>();
    private final Map<String, String> publicKeys = new LinkedHashMap<>();
    private final Map<Integer, List<Integer>> dols = new HashMap<>();
    private final Map<String, String> sessionKeys = new HashMap<>();
    private final String[] firmwareVersions = {"", "", ""};
    private int beepSettings;
    private int energySaverSeconds;
    private int shutdownMinutes;
    private boolean contactlessEnabled = true;
    private boolean rkiMode;
    private final int[] counters = new int[18];

    // the cardholder's side
    private Card card;
    private Presentation presentation;
    private boolean cardUsed;
    private String typedPin;
    private String keyedPan;
    private String keyedExpiry;

    // the transaction
    private final Map<Integer, byte[]> terminalData = new HashMap<>();
    private String selectedAid;
    private boolean cardRead;

    public ReaderStandIn(String hardwareType, String serial, String btAddress) {
        this.hardwareType = hardwareType;
        this.serial = serial;
        this.btAddress = btAddress;
        counters[0] = 1;
    }

    // ---- what the run does to the reader ----

    public synchronized void insertCard(Card c) { present(c, Presentation.INSERTED); }

    public synchronized void tapCard(Card c) { present(c, Presentation.TAPPED); }

    public synchronized void swipeCard(Card c) { present(c, Presentation.SWIPED); }

    public synchronized void removeCard() {
        card = null;
        presentation = null;
        notifyAll();
    }

    public synchronized void typePin(String pin) {
        typedPin = pin;
        notifyAll();
    }

    public synchronized void keyInCard(String pan, String expiry) {
        keyedPan = pan;
        keyedExpiry = expiry;
        notifyAll();
    }

    public synchronized void setBattery(int percent) { battery = percent; }

    /** How long the reader waits for the cardholder (card, PIN, keyed entry) before it answers "timeout". */
    public synchronized void setWaitMillis(long millis) { waitMillis = millis; }

    public synchronized String getKsn() { return ksn; }

    public synchronized List<String> getAids() { return new ArrayList<>(contactAids.keySet()); }

    public synchronized List<String> getContactlessAids() { return new ArrayList<>(contactlessAids.keySet()); }

    /** The CA public keys held, as RID + index. */
    public synchronized List<String> getPublicKeys() { return new ArrayList<>(publicKeys.keySet()); }

    public synchronized int getBeepSettings() { return beepSettings; }

    private void present(Card c, Presentation p) {
        card = c;
        presentation = p;
        cardUsed = false;
        if (p == Presentation.SWIPED) counters[2]++;
        if (p == Presentation.INSERTED) counters[7]++;
        notifyAll();
    }

    // ---- the reader's side of a command ----

    @Override
    public synchronized byte[] answer(byte[] command) {
        if (command.length == 0) {
            // the pairing probe over the audio jack: the reader names its Bluetooth side
            return concat(lv(btAddress.getBytes(StandardCharsets.US_ASCII)), lv(hardwareType.getBytes(StandardCharsets.US_ASCII)));
        }
        counters[17]++;
        if (command.length < 5 || (command[0] & 0xFF) != 0xFF) {
            return reply(NOT_SUPPORTED);
        }
        int ins = command[1] & 0xFF, p1 = command[2] & 0xFF, p2 = command[3] & 0xFF;
        byte[] data = dataOf(command);
        if (data == null) {
            return reply(INVALID_LENGTH);
        }
        try {
            switch (ins) {
                case 0x00: return device(p1);
                case 0x01: return waitForRemoval(data);
                case 0x03: return waitForSwipe();
                case 0x06: return reply(OK); // display: text, clear and backlight have nothing to answer
                case 0x07: return keypad(p1, data);
                case 0x0A: return reply(OK); // beep
                case 0x81: return emv(p1, p2, data);
                case 0x84: return encryptedDataStatus();
                case 0x85: return reply(OK, bytes(ksn));
                case 0x87: return keys(p1, p2, data);
                case 0x88: return settings(p1, p2, data);
                case 0x89:
                    if (p1 == 0x00) rkiMode = true;
                    return reply(OK);
                default: return reply(NOT_SUPPORTED);
            }
        } catch (RuntimeException e) {
            return reply(INVALID_LENGTH);
        }
    }

    private byte[] device(int p1) {
        switch (p1) {
            case 0x00: // reset
                endTransaction();
                return reply(OK);
            case 0x01: return reply(OK, versionBlock());
            case 0x02: return reply(OK, capabilities());
            default: return reply(NOT_SUPPORTED);
        }
    }

    private byte[] settings(int p1, int p2, byte[] data) {
        switch (p1) {
            case 0x00: return reply(OK, new byte[]{(byte) battery});
            case 0x01: {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                for (int counter : counters) out.write(intBytes(counter), 0, 4);
                return reply(OK, out.toByteArray());
            }
            case 0x02:
                contactlessEnabled = p2 == 0x01;
                return reply(OK);
            case 0x04:
                if (p2 == 0x00) energySaverSeconds = new BigInteger(1, data).intValue();
                else shutdownMinutes = new BigInteger(1, data).intValue();
                return reply(OK);
            case 0x05: return reply(OK, certificateVersions());
            case 0x07:
                beepSettings = data[0] & 0xFF;
                return reply(OK);
            case 0x09:
                if (p2 <= 2) {
                    firmwareVersions[p2] = new String(data, StandardCharsets.US_ASCII);
                    return reply(OK);
                }
                String name = hex(firmwareVersions[p2 - 3].getBytes(StandardCharsets.US_ASCII));
                String json = "{\"version\":\"{\\\"name\\\":\\\"" + name + "\\\"}\"}";
                return reply(OK, json.getBytes(StandardCharsets.UTF_8));
            default: return reply(NOT_SUPPORTED);
        }
    }

    private byte[] keys(int p1, int p2, byte[] data) {
        if (p1 == 0x01) { // session keys: EMV, DUKPT filler, PIN, filler, MAC[, PAN], CVV, 16 bytes each but the fillers
            String h = hex(data);
            sessionKeys.put("EMV", h.substring(0, 32));
            sessionKeys.put("PIN", h.substring(40, 72));
            sessionKeys.put("MAC", h.substring(80, 112));
            return reply(OK);
        }
        // key mapping: the DUKPT key with its KSN, then each session key with its check value
        StringBuilder map = new StringBuilder("[KYNDUKPT;KSN" + ksn + ";CPD" + hex(encrypt(key("EMV"), new byte[8])) + ";]");
        for (Map.Entry<String, String> k : sessionKeys.entrySet()) {
            map.append("[KYN").append(k.getKey()).append(";KCV").append(hex(encrypt(k.getValue(), new byte[8])).substring(0, 6)).append(";]");
        }
        return reply(OK, map.toString().getBytes(StandardCharsets.US_ASCII));
    }

    private byte[] emv(int p1, int p2, byte[] data) {
        switch (p1) {
            case 0x00: { // AIDs: a count, then the AIDs in the phone's format
                Map<String, String> into = p2 == 0x02 ? contactlessAids : contactAids;
                int n = data[0] & 0xFF, i = 1;
                for (int k = 0; k < n; k++) {
                    int len = data[i] & 0xFF;
                    String aid = hex(Arrays.copyOfRange(data, i + 1, i + 1 + len));
                    i += 1 + len + 6; // versions (2 + 2), priority, selection flags
                    if (p2 == 0x02) i += 6 + 6 + 6 + 3; // floor, CVM and transaction limits, capabilities
                    if (p2 != 0x00) i += 2 + (((data[i] & 0xFF) << 8) | (data[i + 1] & 0xFF));
                    into.put(aid, aid);
                }
                return reply(OK);
            }
            case 0x01:
                contactAids.clear();
                contactlessAids.clear();
                return reply(OK);
            case 0x02: { // RID(5) index(1) length(1) modulus exponent checksum
                String h = hex(data);
                publicKeys.put(h.substring(0, 12), h.substring(12));
                return reply(OK);
            }
            case 0x03:
                return publicKeys.remove(hex(data)) == null ? reply(RSA_KEY_NOT_FOUND) : reply(OK);
            case 0x04:
                publicKeys.clear();
                return reply(OK);
            case 0x06:
            case 0x24:
                return reply(OK); // user interface and contactless options
            case 0x07: { // DOL: tag, max length pairs
                List<Integer> tags = new ArrayList<>();
                int i = 0;
                while (i < data.length) {
                    int[] tag = readTag(data, i);
                    tags.add(tag[0]);
                    i = tag[1] + 1;
                }
                dols.put(p2, tags);
                return reply(OK);
            }
            case 0x10: return startTransaction(data);
            case 0x12: return selectApplication(hex(data));
            case 0x13: return transactionData(data);
            case 0x15: return completeTransaction(data);
            case 0x16:
                endTransaction();
                return reply(OK);
            default: return reply(NOT_SUPPORTED);
        }
    }

    // ---- the EMV transaction ----

    private byte[] startTransaction(byte[] data) {
        endTransaction();
        readTlv(data, terminalData);
        if (!awaitCard()) return reply(TIMEOUT);
        cardRead = true;
        switch (presentation) {
            case SWIPED:
                return reply(OK, concat(new byte[]{2}, swipedTrackRecords()));
            case TAPPED:
                if (!contactlessEnabled) return reply(NOT_VALID_NOW);
                // This takes the first contactless AID loaded, without checking the card's
                // applications. A real reader selects only from the AIDs that the card and the
                // reader have in common.
                selectedAid = firstMutual(contactlessAids);
                if (selectedAid == null) return reply(NO_MUTUAL_AID);
                return dolReply(3, 3, true);
            default:
                List<String> mutual = new ArrayList<>();
                for (String aid : card.applications.keySet()) if (contactAids.containsKey(aid)) mutual.add(aid);
                if (mutual.isEmpty()) return reply(NO_MUTUAL_AID);
                if (mutual.size() == 1) {
                    selectedAid = mutual.get(0);
                    return dolReply(0, 0, false);
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(1);
                out.write(mutual.size());
                int priority = 1;
                for (String aid : mutual) {
                    out.write(lv(bytes(aid)), 0, 1 + aid.length() / 2);
                    byte[] label = card.applications.get(aid).getBytes(StandardCharsets.US_ASCII);
                    out.write(lv(label), 0, 1 + label.length);
                    out.write(priority++);
                }
                return reply(OK, out.toByteArray());
        }
    }

    private byte[] selectApplication(String aid) {
        if (!cardRead || card == null) return reply(NOT_VALID_NOW);
        if (!card.applications.containsKey(aid) || !contactAids.containsKey(aid)) return reply(AID_NOT_IN_LIST);
        selectedAid = aid;
        return dolReply(0, 0, false);
    }

    private byte[] transactionData(byte[] data) {
        if (selectedAid == null) return reply(NOT_VALID_NOW);
        readTlv(data, terminalData);
        // Terminal risk management: an amount over the floor limit goes online (ARQC, online DOL),
        // any other is approved offline (TC, response DOL).
        BigInteger amount = new BigInteger(hex(valueOrEmpty(0x9F02)).isEmpty() ? "0" : hex(valueOrEmpty(0x9F02)));
        BigInteger floor = new BigInteger(1, valueOrEmpty(0x9F1B));
        boolean online = amount.compareTo(floor) > 0;
        terminalData.put(0x95, new byte[]{0, 0, 0, (byte) (online ? 0x80 : 0), 0});
        terminalData.put(0x9F27, new byte[]{(byte) (online ? 0x80 : 0x40)});
        terminalData.put(0x9F26, cryptogram());
        return online ? dolReply(1, 1, false) : dolReply(0, 2, false);
    }

    private byte[] completeTransaction(byte[] data) {
        if (selectedAid == null) return reply(NOT_VALID_NOW);
        readTlv(data, terminalData);
        byte[] arc = terminalData.get(0x8A);
        boolean approved = arc != null && arc[0] == '0' && arc[1] == '0';
        terminalData.put(0x9F27, new byte[]{(byte) (approved ? 0x40 : 0x00)}); // TC or AAC
        terminalData.put(0x9F26, cryptogram());
        byte[] reply = presentation == Presentation.TAPPED ? dolReply(1, 3, true) : dolReply(0, 2, false);
        selectedAid = null;
        return reply;
    }

    private void endTransaction() {
        terminalData.clear();
        selectedAid = null;
        cardRead = false;
    }

    /** The selector, then the fields of DOL dolIndex: fixed fields at their length, the others after a two-byte length. */
    private byte[] dolReply(int selector, int dolIndex, boolean allWithLength) {
        List<Integer> tags = dols.get(dolIndex);
        if (tags == null) return reply(DOL_NOT_CONFIGURED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(selector);
        for (int tag : tags) {
            Parameter p = Parameter.getEnum(tag);
            byte[] value = valueOf(tag, p);
            boolean withLength = allWithLength || p == null || p.isProprietary()
                    || (p.isVariableLength() && p.getTagValueFormat() == ValueFormat.BINARY);
            if (withLength) {
                out.write(value.length >> 8);
                out.write(value.length & 0xFF);
                out.write(value, 0, value.length);
            } else {
                byte[] fixed = fit(value, p);
                out.write(fixed, 0, fixed.length);
            }
        }
        return reply(OK, out.toByteArray());
    }

    /** A value in the field's fixed length: numbers right-aligned, text and binary left-aligned. */
    private static byte[] fit(byte[] value, Parameter p) {
        int len = p.getMaxLength();
        byte[] out = new byte[len];
        boolean numeric = p.getTagValueFormat() == ValueFormat.NUMERIC;
        if (p.getTagValueFormat() == ValueFormat.COMPRESSED_NUMERIC) Arrays.fill(out, (byte) 0xFF);
        int n = Math.min(len, value.length);
        System.arraycopy(value, numeric ? value.length - n : 0, out, numeric ? len - n : 0, n);
        return out;
    }

    private byte[] valueOf(int tag, Parameter p) {
        if (terminalData.containsKey(tag)) return terminalData.get(tag);
        Card c = card;
        switch (tag) {
            case 0x4F: return bytes(selectedAid);
            case 0x50: return label().getBytes(StandardCharsets.US_ASCII);
            case 0x87: return new byte[]{(byte) (new ArrayList<>(c.applications.keySet()).indexOf(selectedAid) + 1)};
            case 0x5A: return bytes(c.pan.length() % 2 == 0 ? c.pan : c.pan + "F");
            case 0x5F20: return c.name.getBytes(StandardCharsets.US_ASCII);
            case 0x5F24: return bytes(c.expiry + "31");
            case 0x5F30: return bytes("0" + c.serviceCode);
            case 0x57: return bytes(c.track2Equivalent());
            case 0x9F1E: return serial.getBytes(StandardCharsets.US_ASCII);
            // The unpredictable number is the first four bytes of the cryptogram, so the same
            // terminal data always gives the same value. In EMV the terminal draws this number at
            // random for each transaction.
            case 0x9F37: return Arrays.copyOf(cryptogram(), 4);
            case 0x9F36: return new byte[]{0, (byte) counters[7]};
            case 0xDF8225: return ksn.getBytes(StandardCharsets.US_ASCII);
            case 0xDF8223: return encrypt(key("EMV"), c.track2Equivalent().getBytes(StandardCharsets.US_ASCII));
            default: return new byte[0];
        }
    }

    private byte[] valueOrEmpty(int tag) {
        byte[] v = terminalData.get(tag);
        return v != null ? v : new byte[0];
    }

    private String label() {
        String l = card.applications.get(selectedAid);
        return l != null ? l : selectedAid;
    }

    private static String firstMutual(Map<String, String> loaded) {
        return loaded.isEmpty() ? null : loaded.keySet().iterator().next();
    }

    private byte[] cryptogram() {
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        for (int tag : new int[]{0x9F02, 0x5F2A, 0x9A, 0x9C}) {
            byte[] v = terminalData.get(tag);
            if (v != null) in.write(v, 0, v.length);
        }
        byte[] mac = encrypt(key("EMV"), in.toByteArray());
        return Arrays.copyOfRange(mac, mac.length - 8, mac.length);
    }

    // ---- swipe, encrypted data, card removal ----

    private byte[] waitForSwipe() {
        if (!awaitCard() || presentation != Presentation.SWIPED) return reply(TIMEOUT);
        cardRead = true;
        cardUsed = true;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        track(out, card.track1(), 0x20);
        track(out, card.track2(), 0x30);
        return reply(OK, out.toByteArray());
    }

    private static void track(ByteArrayOutputStream out, String track, int offset) {
        out.write(0);
        out.write(track.length() >> 8);
        out.write(track.length() & 0xFF);
        for (char ch : track.toCharArray()) out.write(ch - offset);
    }

    private byte[] swipedTrackRecords() {
        cardUsed = true;
        byte[] t1 = encrypt(key("EMV"), card.track1().getBytes(StandardCharsets.US_ASCII));
        byte[] t2 = encrypt(key("EMV"), card.track2().getBytes(StandardCharsets.US_ASCII));
        return concat(trackRecord(1, t1), trackRecord(2, t2), new byte[]{(byte) 0xDF, (byte) 0x82, 0x25},
                lv(ksn.getBytes(StandardCharsets.US_ASCII)), new byte[]{(byte) 0xDF, (byte) 0x82, 0x23}, berLength(t2.length), t2);
    }

    private static byte[] trackRecord(int id, byte[] track) {
        return concat(new byte[]{(byte) id, 0, 0, (byte) (track.length >> 8), (byte) track.length}, track);
    }

    /** Status 2: the KSN and the encrypted track of the card just read; status 1: the KSN alone. */
    private byte[] encryptedDataStatus() {
        byte[] ksnField = Arrays.copyOf(ksn.getBytes(StandardCharsets.US_ASCII), 41);
        if (!cardRead || card == null) {
            return reply(OK, concat(new byte[]{1, 41}, ksnField));
        }
        String clear = presentation == Presentation.SWIPED ? card.track2() : card.track2Equivalent();
        byte[] track = encrypt(key("EMV"), clear.getBytes(StandardCharsets.US_ASCII));
        byte[] out = concat(new byte[]{2, 41}, ksnField, new byte[]{(byte) 0xDF, (byte) 0x82, 0x23}, berLength(track.length), track);
        nextKsn();
        return reply(OK, out);
    }

    private byte[] waitForRemoval(byte[] data) {
        int millis = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
        long end = System.currentTimeMillis() + Math.min(millis == 0xFFFF ? waitMillis : millis, waitMillis);
        while (card != null && presentation == Presentation.INSERTED) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) return reply(TIMEOUT);
            pause(left);
        }
        return reply(OK);
    }

    // ---- keypad ----

    private byte[] keypad(int p1, byte[] data) {
        if (p1 == 0x02) {
            long end = System.currentTimeMillis() + waitMillis;
            while (keyedPan == null) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) return reply(TIMEOUT);
                pause(left);
            }
            byte[] pan = keyedPan.getBytes(StandardCharsets.US_ASCII);
            byte[] exp = keyedExpiry.getBytes(StandardCharsets.US_ASCII);
            byte[] reply = concat(new byte[]{(byte) 0xDF, (byte) 0x82, 0x26}, lv(pan), new byte[]{(byte) 0xDF, (byte) 0x82, 0x27}, lv(exp),
                    new byte[]{(byte) 0xDF, (byte) 0x82, 0x25}, lv(ksn.getBytes(StandardCharsets.US_ASCII)),
                    new byte[]{(byte) 0xDF, (byte) 0x82, 0x23}, lv(encrypt(key("EMV"), concat(pan, exp))));
            keyedPan = null;
            nextKsn();
            return reply(OK, reply);
        }
        int timeoutSeconds = data[2] & 0xFF;
        long end = System.currentTimeMillis() + Math.min(timeoutSeconds * 1000L, waitMillis);
        while (typedPin == null) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) return reply(TIMEOUT);
            pause(left);
        }
        byte[] block = encrypt(key("PIN"), pinBlock(typedPin, card != null ? card.pan : keyedPan));
        typedPin = null;
        counters[1]++;
        if (p1 == 0x01) return reply(OK, block);
        byte[] out = concat(block, bytes(ksn));
        nextKsn();
        return reply(OK, out);
    }

    /** ISO 9564 format 0: the PIN field XOR the twelve PAN digits left of the check digit. */
    static byte[] pinBlock(String pin, String pan) {
        StringBuilder pinField = new StringBuilder(String.format("0%X%s", pin.length(), pin));
        while (pinField.length() < 16) pinField.append('F');
        String digits = pan == null ? "000000000000" : pan.substring(Math.max(0, pan.length() - 13), pan.length() - 1);
        byte[] a = bytes(pinField.toString()), b = bytes(String.format("%16s", digits).replace(' ', '0'));
        for (int i = 0; i < 8; i++) a[i] ^= b[i];
        return a;
    }

    // ---- version and capability blocks ----

    private byte[] versionBlock() {
        boolean longLayout = hardwareType.startsWith("RP45");
        int fileLength = longLayout ? 64 : 48;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        field(out, hardwareType, 16, ' ');
        for (String file : new String[]{"BOOT", "CTRL", "USER"}) field(out, fileVersion(file, versionOf(0)), fileLength, ' ');
        field(out, "EMV 4.3", 10, ' ');
        field(out, "KEY 1.0", 10, ' ');
        field(out, "PED 1.0", 10, ' ');
        if (longLayout) {
            for (String file : new String[]{"FONT", "PRM1", "PRM2", "PRM3", "PRM4"}) field(out, fileVersion(file, "1.0"), 64, ' ');
            field(out, serial, 32, '\0');
            field(out, btAddress, 19, '\0');
        }
        return out.toByteArray();
    }

    private String versionOf(int component) {
        return firmwareVersions[component].trim().isEmpty() ? "1.00" : firmwareVersions[component].trim();
    }

    private byte[] capabilities() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] caps = bytes("E0F8C86000F0A001");
        out.write(caps, 0, caps.length);
        out.write(contactlessEnabled ? 1 : 0);
        int serialOffset = hardwareType.startsWith("RP75") ? 15 : 13;
        while (out.size() < serialOffset) out.write(0);
        field(out, serial, 18, '\0');
        return out.toByteArray();
    }

    private static byte[] certificateVersions() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String name : new String[]{"FLRC", "FSRC", "ALRC", "ASRC", "BRC", "ERC", "TARC"}) {
            field(out, fileVersion(name, "1.0"), 64, ' ');
        }
        for (String name : new String[]{"IMS ROOT CA", "RKMS SIGNING", "RKMS ENCRYPTION", "CUSTOMER"}) {
            field(out, name + ";1.2.840.113549;20261216", 64, '\0');
        }
        return out.toByteArray();
    }

    /** A file's version string: platform, sub-platform, file type, customer, level F, serial, date, version, matrix, flag. */
    private static String fileVersion(String fileType, String version) {
        return String.format("RPLAT SUB1 %-5s0001 F 001261216%-4.4s 0000 01", fileType, version);
    }

    private static void field(ByteArrayOutputStream out, String text, int length, char pad) {
        byte[] f = new byte[length];
        Arrays.fill(f, (byte) pad);
        byte[] t = text.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(t, 0, f, 0, Math.min(t.length, length));
        out.write(f, 0, length);
    }

    // ---- waiting, crypto, byte helpers ----

    private boolean awaitCard() {
        long end = System.currentTimeMillis() + waitMillis;
        while (card == null || cardUsed) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) return false;
            pause(left);
        }
        return true;
    }

    private void pause(long millis) {
        try {
            wait(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The DUKPT counter (the low 21 bits of the KSN) moves on after each use of a key. */
    private void nextKsn() {
        ksn = String.format("%020X", new BigInteger(ksn, 16).add(BigInteger.ONE));
    }

    private String key(String name) {
        String k = sessionKeys.get(name);
        return k != null ? k : DEFAULT_KEY;
    }

    /** Triple DES (two-key) CBC with a zero IV, the data padded with zeros to whole blocks. */
    private static byte[] encrypt(String keyHex, byte[] data) {
        try {
            byte[] k = bytes(keyHex);
            byte[] key = concat(k, Arrays.copyOf(k, 8));
            Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"), new IvParameterSpec(new byte[8]));
            return cipher.doFinal(Arrays.copyOf(data, Math.max(8, (data.length + 7) / 8 * 8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The command's data: none, or after a one- or two-byte length, ending with 00. Null when malformed. */
    private static byte[] dataOf(byte[] c) {
        if (c.length == 5) return new byte[0];
        int one = c[4] & 0xFF;
        if (c.length == 4 + 1 + one + 1) return Arrays.copyOfRange(c, 5, 5 + one);
        if (c.length >= 7) {
            int two = ((c[4] & 0xFF) << 8) | (c[5] & 0xFF);
            if (c.length == 4 + 2 + two + 1) return Arrays.copyOfRange(c, 6, 6 + two);
        }
        return null;
    }

    /** BER-TLV records (one-byte lengths, as the phone writes them up to 255 bytes) into a tag map. */
    private static void readTlv(byte[] data, Map<Integer, byte[]> into) {
        int i = 0;
        while (i < data.length) {
            int[] tag = readTag(data, i);
            int len = data[tag[1]] & 0xFF;
            into.put(tag[0], Arrays.copyOfRange(data, tag[1] + 1, tag[1] + 1 + len));
            i = tag[1] + 1 + len;
        }
    }

    /** The tag at i and the index just after it. */
    private static int[] readTag(byte[] data, int i) {
        int tag = data[i] & 0xFF;
        int next = i + 1;
        if ((tag & 0x1F) == 0x1F) {
            do {
                tag = (tag << 8) | (data[next] & 0xFF);
            } while ((data[next++] & 0x80) != 0);
        }
        return new int[]{tag, next};
    }

    private static byte[] berLength(int length) {
        return length < 0x80 ? new byte[]{(byte) length} : new byte[]{(byte) 0x81, (byte) length};
    }

    private static byte[] lv(byte[] value) {
        return concat(new byte[]{(byte) value.length}, value);
    }

    private static byte[] intBytes(int v) {
        return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    private static byte[] reply(int status) {
        return reply(status, new byte[0]);
    }

    private static byte[] reply(int status, byte[] data) {
        return concat(data, new byte[]{(byte) (status >> 8), (byte) status});
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    static byte[] bytes(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02X", x & 0xFF));
        return s.toString();
    }
}
