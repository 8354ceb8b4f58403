/*
 * Runs one self-heal round under Robolectric against the voice-interaction service classes from
 * the stubs, and prints the outcome for a person to read rather than asserting it. It turns the
 * setting on, makes the screen look off, and hands a service stub in through
 * SharedRefs.serviceStub. It then starts a round on the main looper and advances that looper's
 * clock so that every attempt runs.
 */
package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.service.voice.IMicrophoneHotwordDetectionVoiceInteractionCallback;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import voiceinteraction.VoiceInteractionManagerService.VoiceInteractionManagerServiceImpl;
import voiceinteraction.VoiceInteractionManagerService.VoiceInteractionManagerServiceStub;

/**
 * Starts the hotword self-heal as the host would: mvn -B test -Dtest=HotwordSelfHealExample
 */
@RunWith(RobolectricTestRunner.class)
public class HotwordSelfHealExample {

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        // Same file and key that HotwordSelfHeal.start loads into Prefs and that the round checks.
        context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .edit().putBoolean("hotword_self_heal", true).commit();
        // Non-interactive is the state HotwordSelfHeal.isEligible requires.
        shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        // The Default callback becomes the connection's software callback, the one a restart of
        // listening can pass back in.
        VoiceInteractionManagerServiceImpl impl = new VoiceInteractionManagerServiceImpl(
                new ComponentName("com.google.android.googlequicksearchbox", "HotwordService"),
                new IMicrophoneHotwordDetectionVoiceInteractionCallback.Default());
        SharedRefs.serviceStub = new VoiceInteractionManagerServiceStub(impl);

        HotwordSelfHeal.start(context, new Handler(Looper.getMainLooper()));
        // The main looper's clock stands still under Robolectric. Idling ten seconds runs the
        // first attempt and every retry that falls due within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
            // Two prefixes are needed: round outcomes use HotwordSelfHeal, and per-attempt
            // warnings use tags starting with ScreenOffHotwordSelfHeal, which the first prefix
            // does not match.
            if (log.tag.startsWith("HotwordSelfHeal") || log.tag.startsWith("ScreenOffHotwordSelfHeal")) {
                System.out.println(log.tag + ": " + log.msg);
            }
        }
        // True once the round has called startListeningFromMicLocked on the impl.
        System.out.println("detection performing: " + impl.mHotwordDetectionConnection.mPerformingSoftwareHotwordDetection);
    }
}
