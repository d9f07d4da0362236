/*
 * Told by a channel when it opens and when it closes, and why.
 */
package com.draronex.diagnostic.fwcom.vci;

public interface IVCIChannelStateListener {
    void onVCIChannelOpened(VCIChannelImpl source);

    void onVCIChannelClosed(VCIChannelImpl source, VCIDevice.ChannelCloseReason reason);
}
