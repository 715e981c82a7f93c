/*
 * Builds a usage record of the host machine's hardware, tagged HARDWARE. The second constructor
 * also fills the inherited OS, architecture, processor count, memory and MAC fields.
 */
package com.jalrivio.ruskin.database.sqlite.usage;

public class HardwareRuskinUsage extends RuskinUsage {

    public HardwareRuskinUsage() {
        super.ruskinUsageEnum = RuskinUsageEnum.HARDWARE;
    }

    public HardwareRuskinUsage(String os, String arch, int numPro, long totalMem, String mac) {
        super.ruskinUsageEnum = RuskinUsageEnum.HARDWARE;
        super.os = os;
        super.architecture = arch;
        super.processors = numPro;
        super.totalMemory = totalMem;
        super.macAddress = mac;
    }

}
