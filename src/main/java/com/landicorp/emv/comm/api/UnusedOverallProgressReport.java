/*
 * Once started, reports overall download progress through the manager's downloadCallback, reading
 * blockIndex, blockCount and totalBlocks when run executes, not when the thread is built.
 */
package com.landicorp.emv.comm.api;

/**
 * Progress adds blockCount onto blockIndex + 1: blockIndex 2, blockCount 10, totalBlocks 20 gives (13, 20).
 */
final class UnusedOverallProgressReport extends Thread {
  final BluetoothManager manager;

  UnusedOverallProgressReport(BluetoothManager manager) { this.manager = manager; }
  public final void run() {
    // Nothing is reported while downloadCallback is null.
    if (this.manager.downloadCallback != null)
      this.manager.downloadCallback.onDownloadProgress(this.manager.blockIndex + 1 + this.manager.blockCount, this.manager.totalBlocks);
  }
}
