package com.landicorp.emv.comm.api;

/**
 * Unlike the others here, reports -6 through notOpenCallback, not downloadCallback; skipped if null.
 */
final class DeviceNotOpenReport extends Thread {
  final BluetoothManager manager;

  DeviceNotOpenReport(BluetoothManager manager) { this.manager = manager; }
  public final void run() {
    if (this.manager.notOpenCallback != null)
      this.manager.notOpenCallback.onDownloadError(-6);
  }
}
