package com.landicorp.emv.comm.api;

/**
 * Once started, calls onDownloadComplete through downloadCallback; no call when downloadCallback is null.
 */
final class DownloadCompleteReport extends Thread {
  final BluetoothManager manager;

  DownloadCompleteReport(BluetoothManager manager) { this.manager = manager; }
  public final void run() {
    if (this.manager.downloadCallback != null)
      this.manager.downloadCallback.onDownloadComplete();
  }
}
