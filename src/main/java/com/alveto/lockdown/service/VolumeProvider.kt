/*
 * Volume provider for the service's media session that calls acquireAndScheduleRelease whenever
 * onAdjustVolume receives a nonzero direction.
 */
package com.alveto.lockdown.service

import androidx.media.VolumeProviderCompat

class VolumeProvider(
    private val maxVolume: Int,
    private val currentVolume: Int,
    private val service: DoubleTapService
) : VolumeProviderCompat(VolumeProviderCompat.VOLUME_CONTROL_RELATIVE, maxVolume, currentVolume) {

    override fun onAdjustVolume(direction: Int) {
        if (direction != 0) {
            service.acquireAndScheduleRelease()
        }
    }
}
