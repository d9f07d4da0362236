package com.draronex.diagnostic.fwcom.vci;

public interface VCIDevice {
    /** Closed on request, after an error, or because its USB device went away. */
    enum ChannelCloseReason {
        Normal,
        Error,
        UsbClosed
    }
}
