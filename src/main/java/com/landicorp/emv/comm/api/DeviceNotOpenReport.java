package com.landicorp.emv.comm.api;

/**
 * Unlike the others here, reports -6 through bp, not bo; skipped if null.
 */
final class DeviceNotOpenReport extends Thread {
  final BluetoothManager manager;

  DeviceNotOpenReport(BluetoothManager manager) { this.manager = manager; }
  public final void run() {
    if (this.manager.bp != null)
      this.manager.bp.onDownloadError(-6);
  }
}
