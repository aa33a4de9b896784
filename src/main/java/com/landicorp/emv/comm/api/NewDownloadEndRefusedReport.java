package com.landicorp.emv.comm.api;

/**
 * Once started, reports error -100 through downloadCallback; skipped when downloadCallback is null.
 */
final class NewDownloadEndRefusedReport extends Thread {
  final BluetoothManager manager;

  NewDownloadEndRefusedReport(BluetoothManager manager) { this.manager = manager; }
  public final void run() {
    if (this.manager.downloadCallback != null)
      this.manager.downloadCallback.onDownloadError(-100);
  }
}
