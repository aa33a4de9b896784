package com.landicorp.emv.comm.api;

/**
 * Progress is bt + 1 out of bu; bt 4, bu 10 gives (5, 10).
 */
final class NewDownloadProgressReport extends Thread {
  final BluetoothManager manager;

  NewDownloadProgressReport(BluetoothManager manager) { this.manager = manager; }
  public final void run() {
    if (this.manager.bo != null)
      this.manager.bo.onDownloadProgress(this.manager.bt + 1, this.manager.bu);
  }
}
