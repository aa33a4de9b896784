package com.valnetia.roamreaderunifiedapi.emvreaders;

/**
 * The KSN and encrypted track of the card of the current transaction.
 */
final class KsnTrackPair {

    private final String ksn;
    private final String encryptedTrack;

    KsnTrackPair(String ksn, String encryptedTrack) {
        this.ksn = ksn;
        this.encryptedTrack = encryptedTrack;
    }

    String getKsn() {
        return ksn;
    }

    String getEncryptedTrack() {
        return encryptedTrack;
    }

    boolean hasEncryptedTrack() {
        return encryptedTrack != null && !encryptedTrack.isEmpty();
    }
}
