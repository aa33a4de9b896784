package com.landicorp.emv.comm.api;

/**
 * Progress is bt + 1 out of bu; bt 0, bu 10 gives (1, 10).
 */
final class DownloadProgressReport extends Thread {
  final BluetoothManager manager;

  DownloadProgressReport(BluetoothManager manager) { this.manager = manager; }
  public final void run() {
    if (this.manager.bo != null)
      this.manager.bo.onDownloadProgress(this.manager.bt + 1, this.manager.bu);
  }
}
