/*
 * Robolectric tests that launch MainActivity and drive its AI against a StubServer on loopback,
 * which is started once per class. Before each test the "info" preferences send both "server" and
 * "baidu_server" to that server's port. start() waits out queued background work before the tests
 * check stored preferences, speech, OCR and classifier replies, error dialogs and the cached token
 * file.
 */
package net.pellerel.goderlang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.FutureTask;
import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AITest {

    private static StubServer stub;
    private SharedPreferences info;

    @BeforeClass
    public static void startStub() throws Exception {
        // Port 0 lets the system pick a free port; port() reads the bound one back for the URLs
        // below.
        stub = new StubServer(0);
    }

    @AfterClass
    public static void stopStub() {
        stub.stop();
    }

    @Before
    public void pointAtStub() {
        // commit() writes synchronously, so AI reads these addresses when the activity is created;
        // tests that change a key also commit before start().
        info = RuntimeEnvironment.getApplication().getSharedPreferences("info", Context.MODE_PRIVATE);
        info.edit().putString("server", "http://127.0.0.1:" + stub.port())
                .putString("baidu_server", "http://127.0.0.1:" + stub.port()).commit();
    }

    /** Starts the app as its launcher does and waits for the registration that its AI begins. */
    private AI start() throws Exception {
        AI ai = Robolectric.buildActivity(MainActivity.class).setup().get().mAI;
        // SERIAL_EXECUTOR runs tasks one at a time in submission order, so once this no-op
        // finishes, any work queued on it earlier has finished too.
        FutureTask<Void> queued = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(queued);
        queued.get();
        return ai;
    }

    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    private String dialogMessage() {
        // Idling the main looper runs posted work, so the latest AlertDialog exists before its
        // message is read.
        shadowMainLooper().idle();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void startHoldsAIAndRegistersTheUserOnce() throws Exception {
        assertNotNull(start());
        String username = info.getString("username", "");
        // Registration stores a numeric username, and the second start must leave it unchanged.
        assertTrue(username.matches("\\d+"));
        start();
        assertEquals(username, info.getString("username", ""));
    }

    @Test
    public void speaksText() throws Exception {
        AI ai = start();
        ai.speak("你好");
        assertEquals("你好", shadowOf(ai.mTts).getLastSpokenText());
    }

    @Test
    public void ocrReadsEachLineWithConfidence() throws Exception {
        // Two lines of 48-point black text on white, at baselines 70 and 160, go to the stub's
        // tesseract, which must be installed with chi_sim and eng data; the reply should be each
        // line, then a 置信度 percentage.
        BufferedImage image = new BufferedImage(640, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, 640, 200);
        graphics.setColor(Color.BLACK);
        graphics.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 48));
        graphics.drawString("HELLO WORLD", 20, 70);
        graphics.drawString("GOOD MORNING", 20, 160);
        AI ai = start();
        String text = ai.translateOcrResult(ai.ocr(png(image)));
        assertTrue(text, text.matches("HELLO WORLD\nGOOD MORNING\n置信度\\d+%"));
    }

    @Test
    public void detectObjectPicksEndpointAndKeepsScoresAboveHalf() throws Exception {
        // 70 red rows over 30 blue rows give stub scores of 7000/10000 = 0.7 and 0.3, so only 红色
        // passes the above-half filter.
        BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.RED);
        graphics.fillRect(0, 0, 100, 70);
        graphics.setColor(Color.BLUE);
        graphics.fillRect(0, 70, 100, 30);
        AI ai = start();
        String[] endpoints = {"v2/advanced_general", "v1/animal", "v1/plant", "v1/flower"};
        int[] types = {0, 3, 4, 5};
        for (int i = 0; i < types.length; i++) {
            String result = ai.detectObject(png(image), types[i]);
            assertEquals("/rest/2.0/image-classify/" + endpoints[i], stub.lastPath);
            assertEquals(result, "红色\n", ai.translateObjectResult(result));
        }
    }

    @Test
    public void unknownUserGetsNothingAndAuthorisationFailure() throws Exception {
        // The stub never registered this username, so its token endpoint answers 403, and AI must
        // then return null and show an authorisation-failed dialog.
        info.edit().putString("username", "nobody").commit();
        AI ai = start();
        FutureTask<String> ocr = new FutureTask<>(() -> ai.ocr(new byte[0]));
        // ocr runs on a worker thread while this thread waits, and dialogMessage then idles the
        // main looper.
        new Thread(ocr).start();
        assertNull(ocr.get());
        assertEquals("授权失败", dialogMessage());
        assertNull(ai.detectObject(new byte[0], 3));
    }

    @Test
    public void failedRegistrationShowsNetworkError() throws Exception {
        // Port 1 on loopback normally has no listener, so registration cannot connect.
        info.edit().putString("server", "http://127.0.0.1:1").commit();
        start();
        assertEquals("网络错误，请检查网络，退出重试", dialogMessage());
        // With no server key, only the logged default registration URL under tag GodErlang is
        // checked.
        info.edit().remove("server").commit();
        start();
        assertTrue(ShadowLog.getLogsForTag("GodErlang").stream()
                .anyMatch(log -> log.msg.startsWith("https://service.example/howto/user/add/")));
    }

    @Test
    public void visionErrorGivesNotRecognize() throws Exception {
        AI ai = start();
        // The stub never issued this token, so it answers error 110, which translateOcrResult maps
        // to R.string.not_recognize.
        try (FileWriter writer = new FileWriter(tokenFile())) {
            writer.write("expired");
        }
        String result = ai.ocr(png(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB)));
        assertTrue(result, result.contains("\"error_code\":110"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.not_recognize), ai.translateOcrResult(result));
    }

    @Test
    public void accessTokenIsCachedForADay() throws Exception {
        AI ai = start();
        String token = ai.getBaiduAccessToken();
        assertNotEquals("", token);
        assertEquals(token, ai.getBaiduAccessToken());
        // 25 hours back is 90,000,000 ms, past one day, so the next call fetches a new token, and
        // the stub's fresh UUID differs.
        tokenFile().setLastModified(System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        assertNotEquals(token, ai.getBaiduAccessToken());
    }

    private static File tokenFile() {
        return new File(RuntimeEnvironment.getApplication().getDir("", Context.MODE_PRIVATE), "baidu_access_token");
    }
}
