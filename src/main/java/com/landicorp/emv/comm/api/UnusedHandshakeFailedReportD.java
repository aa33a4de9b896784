package com.landicorp.emv.comm.api;

/**
 * Once started, reports error -3 through downloadCallback; skipped when downloadCallback is null.
 */
final class UnusedHandshakeFailedReportD extends Thread {
  final BluetoothManager manager;

  UnusedHandshakeFailedReportD(BluetoothManager manager) { this.manager = manager; }
  public final void run() {
    if (this.manager.downloadCallback != null)
      this.manager.downloadCallback.onDownloadError(-3);
  }
}
