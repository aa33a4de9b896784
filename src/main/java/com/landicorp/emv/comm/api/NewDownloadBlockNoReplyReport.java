package com.landicorp.emv.comm.api;

/**
 * Reports -11 while linkUp is false, otherwise -3; skipped when downloadCallback is null.
 */
final class NewDownloadBlockNoReplyReport extends Thread {
  final BluetoothManager manager;

  NewDownloadBlockNoReplyReport(BluetoothManager manager) { this.manager = manager; }
  public final void run() {
    if (this.manager.downloadCallback != null)
      if (!this.manager.linkUp)
        this.manager.downloadCallback.onDownloadError(-11);
      else
        this.manager.downloadCallback.onDownloadError(-3);
  }
}
