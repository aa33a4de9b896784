package com.landicorp.emv.comm.api;

/**
 * Once started, reports error -12 through bo; skipped when bo is null.
 */
final class UnusedHandshakeTimeoutReport extends Thread {
  final BluetoothManager manager;

  UnusedHandshakeTimeoutReport(BluetoothManager manager) { this.manager = manager; }
  public final void run() {
    if (this.manager.bo != null)
      this.manager.bo.onDownloadError(-12);
  }
}
