/*
 * Wraps the app's speech output and its image recognition: it speaks text through Android's
 * TextToSpeech, gets a per-install username and a Baidu access token from the app's own server,
 * and posts compressed photos to Baidu's OCR and image-classify REST endpoints. The constructor
 * reads both server base URLs from the "info" preferences, starts username registration on a
 * background task and starts TTS initialisation. The access token, cached for a day in a private
 * file, must be fetched before each recognition call. The translate methods then turn the raw JSON
 * replies into lines of display text. Network methods block, so callers run them off the main
 * thread, and failures reach the user through info dialogs.
 */
package net.pellerel.goderlang;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own TTS init listener and utterance progress listener, so one instance receives both
 * the engine-ready callback and the per-utterance start, done and error events.
 */
public class AI extends UtteranceProgressListener implements TextToSpeech.OnInitListener {

    private Context mContext = null;
    /**
     * Id stored under "username" in the "info" preferences; it is set by getUsername on a worker
     * thread and is put into the access-token request path.
     */
    private String mUsername = null;
    public TextToSpeech mTts = null;
    private boolean mTtsInited = false;
    private boolean mTtsHasChinese = false;
    /**
     * Base URL of the app's own server, used for user registration and for issuing Baidu access
     * tokens; the stored "server" preference overrides the default.
     */
    private String mServer = null;
    private String mBaiduServer = null;

    /**
     * Both base URLs are read before the username task starts, because getUsername builds its
     * registration URL from mServer.
     */
    AI(Context context){
        mContext = context;
        SharedPreferences sharedPref = mContext.getSharedPreferences("info", Context.MODE_PRIVATE);
        mServer = sharedPref.getString("server", "https://service.example");
        mBaiduServer = sharedPref.getString("baidu_server", "https://aip.baidubce.com");
        // Registration can make a network request, so it runs on an AsyncTask rather than on the
        // calling thread.
        new GetUsernameTask().execute();
        // 初始化语音
        mTts = new TextToSpeech(mContext, this);
    }

    public void speak(String text) {     // 让手机说话
        Log.d("GodErlang", "ttsSpeak: " + text);
        if (mTts != null) {
            // QUEUE_FLUSH drops anything still queued or playing, so the newest text always
            // interrupts. The text doubles as the utterance id that the progress callbacks
            // receive.
            mTts.speak(text, TextToSpeech.QUEUE_FLUSH, null, text);
        }
    }

    @Override
    public void onInit(int status) {
        // Set on every callback, even when status reports a failed init.
        mTtsInited = true;

        if (mTts != null) {
            // The flag is set only when one of the two Chinese locales returns exactly
            // LANG_AVAILABLE.
            if (mTts.isLanguageAvailable(Locale.SIMPLIFIED_CHINESE)==TextToSpeech.LANG_AVAILABLE
                    || mTts.isLanguageAvailable(Locale.TRADITIONAL_CHINESE)==TextToSpeech.LANG_AVAILABLE ) {
                mTtsHasChinese = true;
            }

            // Progress events reach onStart, onDone and onError only after this registration.
            mTts.setOnUtteranceProgressListener(this);

            Log.d("STUDENT", "mHasChineseTts="+(mTtsHasChinese?"true":"false"));
        }
    }

    @Override public  void onStart(String utteranceId) {
        Log.d("STUDENT", "onStart");
    }

    @Override public  void onError(String utteranceId){
        Log.d("STUDENT", "onError");
    }

    @Override public  void onDone(String utteranceId) {
        Log.d("STUDENT", "onDone");
    }

    /**
     * Has no result or progress; it exists only to move getUsername off the constructor's thread.
     */
    class GetUsernameTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            getUsername();
            return null;
        }
    }

    /**
     * The server call is made only when no username is saved. A fresh id is the current time in
     * milliseconds, such as "1700000000000". It is saved only if the server's reply contains
     * "success", so a failed registration leaves nothing stored and the next launch tries again
     * with a new id.
     */
    private void getUsername() {
        Log.i("GodErlang","getUsername");
        SharedPreferences sharedPref = mContext.getSharedPreferences("info", Context.MODE_PRIVATE);
        mUsername = sharedPref.getString("username", "");
        if (mUsername.isEmpty()) {
            mUsername = Long.toString(System.currentTimeMillis());
            String input = mServer + "/howto/user/add/" + mUsername + "/addedUser?app=GodErlang&applicationId=" + getApplicationId();
            Log.i("GodErlang",input);
            try {
                URL url = new URL(input);
                String result = fileGetContents(url);

                if (result.contains("success")) {
                    SharedPreferences.Editor editor = sharedPref.edit();
                    try {
                        editor.putString("username", mUsername);
                        editor.commit();
                        Log.i("GodErlang", "save username: " + mUsername);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.i("GodErlang", "failt to save username: " + mUsername);
                    }
                } else {
                    Log.i("GodErlang",result);
                    // Called from the worker thread; info itself moves the dialog onto the main
                    // thread.
                    info("网络错误，请检查网络，退出重试");

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns Baidu's raw OCR JSON text, or null if no token could be got or the request threw.
     * The token is checked first so that no image work is done without it.
     */
    public String ocr(byte[] imageBytes) {

        String accessToken = getBaiduAccessToken();

        if (accessToken.isEmpty()) {
            Log.i("GodErlang", "fail to get access token");
            info("授权失败");

            return null;
        } else {
            Log.i("GodErlang", "access token received");
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes,0, imageBytes.length);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // JPEG quality 5 on the 0 to 100 scale keeps the upload small at the cost of detail.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 5, baos);
        byte[] compressedData = baos.toByteArray();

        Log.i("GodErlang",  "compressed size: "+compressedData.length);
        String result = null;
        String baiduUrl = mBaiduServer + "/rest/2.0/ocr/v1/general_basic?access_token=" + accessToken;
        try {
            // NO_WRAP keeps line breaks out of the Base64 text. URL-encoding is still needed
            // because Base64 uses '+', '/' and '=', which have meaning in a form body.
            String imgParam = Base64.encodeToString(compressedData, Base64.NO_WRAP);

            String param = "image=" + URLEncoder.encode(imgParam, "UTF-8");
            param += "&detect_direction=" + "true";
            param += "&probability=" + "true";

            URL url = new URL(baiduUrl);

            // Send POST output

            URLConnection conn = url.openConnection();
            // Turns on the request body; writing to the output stream is what makes URLConnection
            // send a POST.
            conn.setDoOutput(true);

            conn.setRequestProperty("Accept-Charset", "UTF-8");
            conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded;charset=UTF-8");

            try (OutputStream output = conn.getOutputStream()) {
                output.write(param.getBytes("UTF-8"));
            }

            // Reading the response sends the request and waits for it. Each line gets a trailing
            // '\n' added, which does not change how the JSON parses.
            InputStream is = conn.getInputStream();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"))) {
                StringBuilder sb = new StringBuilder();
                String line;

                while ((line = br.readLine()) != null) {
                    sb.append(line);
                    sb.append('\n');
                }
                result = sb.toString();

            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return result;
    }

    /**
     * Uses the cached token when the file is non-empty and was modified within the last 86,400,000
     * ms (24 hours); otherwise it fetches a new one from the server and overwrites the file. A
     * failed fetch gives "" and writes an empty file, so the length check forces a new fetch next
     * time. Any exception returns "", which the callers treat as an auth failure.
     */
    public String getBaiduAccessToken() {
        String filePath = mContext.getDir("", Context.MODE_PRIVATE).getAbsolutePath()+"/baidu_access_token";
        File accessTokenFile = new File(filePath);

        try {
            String result;
            if (accessTokenFile.length()>0
                    && accessTokenFile.lastModified() > Calendar.getInstance().getTime().getTime()-1000*60*60*24  ) {
                result = fileGetContents(accessTokenFile);
            } else {

                String input = mServer + "/howto/ocr/get-access-token/" + mUsername;
                URL url = new URL(input);
                result = fileGetContents(url);
                try (FileWriter writer = new FileWriter(accessTokenFile)) {
                    writer.write(result);
                }
            }
            return result;
        } catch(Exception e){
            e.printStackTrace();
            return "";
        }
    }


/**
 * Reads the whole file line by line, ending each line with '\n'. An IOException is only printed,
 * so the caller gets whatever was read, possibly "".
 */
public String fileGetContents (File file){
    StringBuilder contentBuf = new StringBuilder();
    try {
        BufferedReader reader = new BufferedReader(new FileReader(file));

        String str = null;
        while((str = reader.readLine()) != null) {
            contentBuf.append(str).append('\n');
        }
        reader.close();
    } catch (IOException e) {
        e.printStackTrace();
    }
    return contentBuf.toString();
}

    /**
     * Same line-joining as the file version, over the URL's stream. Errors are swallowed, so an
     * unreachable server gives "", which callers must check.
     */
    public String fileGetContents (URL input){
        StringBuilder contentBuf = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input.openStream()))) {
            String str ;
            while ((str = reader.readLine()) != null) {
                contentBuf.append(str).append('\n');
            }


        } catch (IOException e) {
        e.printStackTrace();
    }
        Log.i("GodErlang", "result:" +contentBuf.toString());
        return contentBuf.toString();
    }

    /**
     * Joins each recognised line and adds a confidence weighted by character count. Example: "ab"
     * at 0.9 and "abcd" at 0.6 give (1.8 + 2.4) / 6 = 0.7, so the text ends "置信度70%". If no lines
     * come back, the result is empty and the not_recognize string is shown. If every line is
     * empty, total is 0, confidence is NaN and Math.round gives 0%.
     */
    public String translateOcrResult(String text) {
        String result = "";
        double confidence = 0f;
        try {
            JSONObject json = new JSONObject(text);
            JSONArray wordsResult = json.getJSONArray("words_result");

            double weightedSum = 0;
            int total = 0;
            for (int i=0; i< wordsResult.length(); i++) {
                JSONObject itemObj = wordsResult.getJSONObject(i);
                String words = itemObj.getString("words");
                double probability = itemObj.getJSONObject("probability").getDouble("average");
                weightedSum += probability*words.length();
                total += words.length();
                if (!words.isEmpty()) {
                    result += words;
                }
                // A newline is added even for empty words, so line positions match the reply's
                // entries.
                result += "\n";
            }
            // 按字数加权的平均置信度
            confidence = weightedSum / total;
        } catch (Exception e){
            e.printStackTrace();
        }
        if (result.isEmpty()) {
            result = mContext.getString(R.string.not_recognize);
        } else {
            result += "置信度" + Math.round(confidence*100) + "%";
        }



        return result;
    }

    //按对象进行图像识别


    /**
     * 图像识别
     */
    public String detectObject(byte[] imageBytes, int objectType) {
        // Same token check and POST flow as ocr, but it sends only the image, with no direction or
        // probability flags.
        String accessToken = getBaiduAccessToken();
        if (accessToken.isEmpty()) {
            Log.i("GodErlang", "fail to get access token");
            info("授权失败");
            return null;
        } else {
            Log.i("GodErlang", "access token received");
        }
        String result = null;
        String baiduUrl = mBaiduServer + "/rest/2.0/image-classify/v2/advanced_general?access_token="+accessToken;

        // 3: 动物, 4: 植物, 5: 花卉, 其他: 通用物体
        switch (objectType) {
            // Types 3, 4 and 5 pick the animal, plant and flower classifiers; every other value
            // keeps the general advanced_general endpoint set above.
            case 3:
                baiduUrl = mBaiduServer + "/rest/2.0/image-classify/v1/animal?access_token=" + accessToken;
                break;
            case 4:
                baiduUrl = mBaiduServer + "/rest/2.0/image-classify/v1/plant?access_token=" + accessToken;
                break;
            case 5:
                baiduUrl = mBaiduServer + "/rest/2.0/image-classify/v1/flower?access_token=" + accessToken;
                break;
        }

        Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes,0, imageBytes.length);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 20, higher than the OCR upload, keeps more detail for classification.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 20, baos);
        byte[] cameraData = baos.toByteArray();
        Log.i("GodErlang",  "compressed size: "+cameraData.length);

        try {
            String imgParam = Base64.encodeToString(cameraData, Base64.NO_WRAP);

            String param = "image=" + URLEncoder.encode(imgParam, "UTF-8");

            URL url = new URL(baiduUrl);

            // Send POST output

            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            conn.setRequestProperty("Accept-Charset", "UTF-8");
            conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded;charset=UTF-8");

            try (OutputStream output = conn.getOutputStream()) {
                output.write(param.getBytes("UTF-8"));
            }

            try (InputStream is = conn.getInputStream();
                 InputStreamReader isr = new InputStreamReader(is, "UTF-8");
                 BufferedReader br = new BufferedReader(isr) ) {
                StringBuilder sb = new StringBuilder();
                String line;

                while ((line = br.readLine()) != null) {
                    sb.append(line);
                    sb.append('\n');
                }
                result = sb.toString();

            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return result;
    }

    /**
     * advanced_general items carry "keyword", while the animal, plant and flower endpoints carry
     * "name"; an item with neither adds an empty line. Only scores strictly above 0.5 are kept. A
     * parse error partway through keeps the names already added, and an empty outcome falls back
     * to not_recognize.
     */
    public String translateObjectResult(String text) {
        String result = "";
        try {
            JSONObject json = new JSONObject(text);
            JSONArray json_result = json.getJSONArray("result");
            for (int i=0; i< json_result.length(); i++) {
                JSONObject itemObj = json_result.getJSONObject(i);
                String name = "";
                if (itemObj.has("keyword")) {
                    name = itemObj.getString("keyword");
                } else if (itemObj.has("name")) {
                    name = itemObj.getString("name");
                }

                double score = itemObj.getDouble("score");
                if (score>0.5d) {
                    result += name + "\n";
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        if (result.isEmpty()) {
            result = mContext.getString(R.string.not_recognize);
        }

        return result;
    }

    /**
     * Sent as the applicationId query parameter when a new user is registered.
     */
    public String getApplicationId() {
        return "net.pellerel.goderlang:6";
    }

    public void info(String text){
        // Posting to the main Looper lets background methods such as getUsername, ocr and
        // detectObject show a dialog, because dialogs can only be built on the UI thread. mContext
        // must be able to host a window for show to succeed.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(mContext,android.R.style.Theme_Material_Dialog_Alert)
                        .setMessage(text)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
            }
        });
    }
}
