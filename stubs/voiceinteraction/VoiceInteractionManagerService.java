/*
 * Stand-in for the Android system's voice-interaction service, which the host hands in and which
 * can't be had under Robolectric. It holds just the fields and the method that HotwordSelfHealTask
 * and SharedRefs read; startListeningFromMicLocked starts software hotword detection.
 */
package voiceinteraction;

import android.content.ComponentName;
import android.media.AudioFormat;
import android.service.voice.IMicrophoneHotwordDetectionVoiceInteractionCallback;

public final class VoiceInteractionManagerService {

    public static final class VoiceInteractionManagerServiceStub {
        public final VoiceInteractionManagerServiceImpl mImpl;

        public VoiceInteractionManagerServiceStub(VoiceInteractionManagerServiceImpl impl) {
            this.mImpl = impl;
        }
    }

    public static class VoiceInteractionManagerServiceImpl {
        public final ComponentName mComponent;
        public final HotwordDetectionConnection mHotwordDetectionConnection = new HotwordDetectionConnection();

        /**
         * The software callback is the one of an earlier listening that has since stopped.
         */
        public VoiceInteractionManagerServiceImpl(ComponentName component, IMicrophoneHotwordDetectionVoiceInteractionCallback softwareCallback) {
            this.mComponent = component;
            this.mHotwordDetectionConnection.mSoftwareCallback = softwareCallback;
        }

        public void startListeningFromMicLocked(AudioFormat audioFormat, IMicrophoneHotwordDetectionVoiceInteractionCallback callback) {
            this.mHotwordDetectionConnection.mPerformingSoftwareHotwordDetection = true;
            this.mHotwordDetectionConnection.mSoftwareCallback = callback;
        }
    }

    public static final class HotwordDetectionConnection {
        public boolean mPerformingSoftwareHotwordDetection;
        public IMicrophoneHotwordDetectionVoiceInteractionCallback mSoftwareCallback;
    }
}
