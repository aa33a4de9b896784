package com.landicorp.emv.comm.api;

/**
 * Once started, reports error -18 through downloadCallback; skipped when downloadCallback is null.
 */
final class UnusedError18Report extends Thread {
  final BluetoothManager manager;

  UnusedError18Report(BluetoothManager manager) { this.manager = manager; }
  public final void run() {
    if (this.manager.downloadCallback != null)
      this.manager.downloadCallback.onDownloadError(-18);
  }
}
