package com.alnolix.mpos.sdk.constants;

/**
 * Why a pending transaction waits for a reversal.
 */
public enum ReversalReason {
    /** The gateway's answer to the transaction never came. */
    NoResponse,
    Unknown
}
