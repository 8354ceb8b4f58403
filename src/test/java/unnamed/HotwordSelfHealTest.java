/*
 * Pins down how a self-heal round behaves, using a recording subclass of the service impl and the
 * main looper's paused clock. Each test sets the hotword_self_heal setting and the screen state,
 * may hand a service stub in through SharedRefs, starts rounds and advances time. It then checks
 * the recorded mic calls, the connection's detection flag, the round outcomes logged under
 * HotwordSelfHeal and the warnings tagged ScreenOffHotwordSelfHeal. A failure is reported only by
 * the third attempt, exactly 4200 ms (3 × 1400) after start.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.media.AudioFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.service.voice.IMicrophoneHotwordDetectionVoiceInteractionCallback;

import voiceinteraction.VoiceInteractionManagerService.HotwordDetectionConnection;
import voiceinteraction.VoiceInteractionManagerService.VoiceInteractionManagerServiceImpl;
import voiceinteraction.VoiceInteractionManagerService.VoiceInteractionManagerServiceStub;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HotwordSelfHealTest {
    /**
     * The package a round acts on; a service whose component has any other package is left alone.
     */
    private static final String PACKAGE = "com.google.android.googlequicksearchbox";

    /**
     * Arguments of each startListeningFromMicLocked call on a RecordingImpl, the format first,
     * then the callback.
     */
    private final List<Object> calls = new ArrayList<>();
    /**
     * Given to every impl as its existing software callback, so a test can check that the round
     * passes this same object back.
     */
    private final IMicrophoneHotwordDetectionVoiceInteractionCallback callback = new IMicrophoneHotwordDetectionVoiceInteractionCallback.Default();
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        setting(true);
        screenOn(false);
        // The field is static, so it is reset here for every test rather than trusted to start as
        // null.
        SharedRefs.serviceStub = null;
    }

    @Test
    public void restartsDetectionThroughTheServiceAndFinishesTheRound() {
        HotwordDetectionConnection connection = hostService(new RecordingImpl(PACKAGE));

        start();
        idleFor(10_000);

        // One mic call with a null audio format and the callback the impl already held.
        assertEquals(Arrays.asList(null, callback), calls);
        assertTrue(connection.mPerformingSoftwareHotwordDetection);
        assertEquals(List.of("round finished"), rounds());
    }

    @Test
    public void settingOffOrScreenOnSkipsTheRoundWithoutTrying() {
        HotwordDetectionConnection connection = hostService(new RecordingImpl(PACKAGE));
        // First round: setting off. Second round: setting on but screen on. Both are logged as
        // skipped and never reach the service.
        setting(false);
        start();
        idleFor(10_000);

        setting(true);
        screenOn(true);
        start();
        idleFor(10_000);

        assertEquals(List.of(), calls);
        assertFalse(connection.mPerformingSoftwareHotwordDetection);
        assertEquals(List.of("round skipped", "round skipped"), rounds());
    }

    @Test
    public void newerStartMakesOlderPendingAttemptDoNothing() {
        start();
        // At 700 ms the first round still has an attempt pending when the second start raises the
        // generation.
        idleFor(700);
        start();
        idleFor(10_000);

        // One report and one finished round: the first round's pending attempts did nothing after
        // the newer start.
        assertEquals(List.of("ScreenOffHotwordSelfHeal#3_hotword_stub_missing"), reports());
        assertEquals(List.of("round finished"), rounds());
    }

    @Test
    public void withoutStubRetriesQuietlyAndReportsOnlyTheLastAttempt() {
        start();
        // At 4199 ms the failed attempts have stayed silent, with no warning and no outcome logged
        // yet.
        idleFor(3 * 1400 - 1);
        assertEquals(List.of(), reports());
        assertEquals(List.of(), rounds());

        // At 4200 ms the third attempt warns about the missing stub under its numbered tag and
        // finishes the round.
        idleFor(1);
        assertEquals(List.of("ScreenOffHotwordSelfHeal#3_hotword_stub_missing"), reports());
        assertEquals(List.of("round finished"), rounds());
        // More time changes nothing; no attempt follows the last one.
        idleFor(10_000);
        assertEquals(List.of("round finished"), rounds());
    }

    @Test
    public void otherPackageOrDetectionAlreadyPerformingIsNotRestarted() {
        HotwordDetectionConnection other = hostService(new RecordingImpl("com.example.assistant"));
        start();
        idleFor(10_000);
        assertFalse(other.mPerformingSoftwareHotwordDetection);

        // Detection already running, so the round must finish without calling the mic.
        hostService(new RecordingImpl(PACKAGE)).mPerformingSoftwareHotwordDetection = true;
        start();
        idleFor(10_000);

        assertEquals(List.of(), calls);
        assertEquals(List.of(), reports());
        // Both cases count as finished, not skipped, and report nothing.
        assertEquals(List.of("round finished", "round finished"), rounds());
    }

    @Test
    public void throwingServiceIsReportedOnTheLastAttempt() {
        // The mic call always throws, to drive the failure path.
        hostService(new VoiceInteractionManagerServiceImpl(new ComponentName(PACKAGE, "Service"), callback) {
            @Override
            public void startListeningFromMicLocked(AudioFormat audioFormat, IMicrophoneHotwordDetectionVoiceInteractionCallback softwareCallback) {
                throw new IllegalStateException("mic busy");
            }
        });
        start();
        idleFor(3 * 1400 - 1);
        assertEquals(List.of(), reports());

        idleFor(1);
        // The throw is reported once, by the third attempt, with the same timing as the missing
        // stub.
        assertEquals(List.of("ScreenOffHotwordSelfHeal#3_hotword_resume_failed"), reports());
        assertEquals(List.of("round finished"), rounds());
    }

    /**
     * Records the arguments, then lets the superclass set the detection flag and callback as
     * usual.
     */
    private final class RecordingImpl extends VoiceInteractionManagerServiceImpl {
        RecordingImpl(String packageName) {
            super(new ComponentName(packageName, "Service"), callback);
        }

        @Override
        public void startListeningFromMicLocked(AudioFormat audioFormat, IMicrophoneHotwordDetectionVoiceInteractionCallback softwareCallback) {
            calls.add(audioFormat);
            calls.add(softwareCallback);
            super.startListeningFromMicLocked(audioFormat, softwareCallback);
        }
    }

    /**
     * Installs impl as the host's service and returns its connection, so a test can read the
     * detection flag or preset it.
     */
    private HotwordDetectionConnection hostService(VoiceInteractionManagerServiceImpl impl) {
        SharedRefs.serviceStub = new VoiceInteractionManagerServiceStub(impl);
        return impl.mHotwordDetectionConnection;
    }

    private void setting(boolean enabled) {
        context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .edit().putBoolean("hotword_self_heal", enabled).commit();
    }

    /**
     * isEligible reads this through PowerManager.isInteractive.
     */
    private void screenOn(boolean interactive) {
        shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE)).setIsInteractive(interactive);
    }

    private void start() {
        HotwordSelfHeal.start(context, new Handler(Looper.getMainLooper()));
    }

    /**
     * Advances the paused main-looper clock, running every task that falls due within that span.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Messages logged under the round tag, which are the outcomes HotwordSelfHeal.finish writes.
     */
    private static List<String> rounds() {
        List<String> rounds = new ArrayList<>();
        ShadowLog.getLogsForTag("HotwordSelfHeal").forEach(log -> rounds.add(log.msg));
        return rounds;
    }

    /**
     * Collects tags, not messages, because the tag carries the attempt number and failure kind,
     * e.g. ScreenOffHotwordSelfHeal#3_hotword_stub_missing.
     */
    private static List<String> reports() {
        List<String> tags = new ArrayList<>();
        ShadowLog.getLogs().stream()
                .filter(log -> log.type == Log.WARN && log.tag.startsWith("ScreenOffHotwordSelfHeal"))
                .forEach(log -> tags.add(log.tag));
        return tags;
    }
}
