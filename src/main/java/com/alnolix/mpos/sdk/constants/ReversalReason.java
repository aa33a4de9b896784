package com.alnolix.mpos.sdk.constants;

/**
 * Why a pending transaction waits for a reversal.
 */
public enum ReversalReason {
    Unknown
}
