package com.landicorp.emv.comm.api;

/**
 * Progress is blockIndex + 1 out of blockCount; blockIndex 4, blockCount 10 gives (5, 10).
 */
final class NewDownloadProgressReport extends Thread {
  final BluetoothManager manager;

  NewDownloadProgressReport(BluetoothManager manager) { this.manager = manager; }
  public final void run() {
    if (this.manager.downloadCallback != null)
      this.manager.downloadCallback.onDownloadProgress(this.manager.blockIndex + 1, this.manager.blockCount);
  }
}
