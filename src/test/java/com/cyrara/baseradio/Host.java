package com.cyrara.baseradio;

import android.app.Application;
import android.content.ComponentName;

import com.cyrara.baseradio.playback.AudioPlayerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part in the tests: what Android itself would do for the app.
 */
final class Host {
    /**
     * Creates the player service and hands its binder to whoever binds it, as the system would.
     */
    static AudioPlayerService bindPlayerService() {
        Application app = RuntimeEnvironment.getApplication();
        AudioPlayerService service = Robolectric.setupService(AudioPlayerService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioPlayerService.class), service.onBind(null));
        return service;
    }
}
