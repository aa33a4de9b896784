package com.landicorp.emv.comm.api;

/**
 * Once started, reports error -4 through downloadCallback; skipped when downloadCallback is null.
 */
final class DownloadBadPathReport extends Thread {
  final BluetoothManager manager;

  DownloadBadPathReport(BluetoothManager manager) { this.manager = manager; }
  public final void run() {
    if (this.manager.downloadCallback != null)
      this.manager.downloadCallback.onDownloadError(-4);
  }
}
