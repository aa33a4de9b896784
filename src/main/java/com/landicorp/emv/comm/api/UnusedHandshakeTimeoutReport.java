package com.landicorp.emv.comm.api;

/**
 * Once started, reports error -12 through downloadCallback; skipped when downloadCallback is null.
 */
final class UnusedHandshakeTimeoutReport extends Thread {
  final BluetoothManager manager;

  UnusedHandshakeTimeoutReport(BluetoothManager manager) { this.manager = manager; }
  public final void run() {
    if (this.manager.downloadCallback != null)
      this.manager.downloadCallback.onDownloadError(-12);
  }
}
