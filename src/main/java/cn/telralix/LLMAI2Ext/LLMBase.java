package cn.telralix.LLMAI2Ext;

import android.util.Base64;
import android.util.Log;

import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.UsesPermissions;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;
import com.google.appinventor.components.runtime.util.AsynchUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared logic of the chat components: the settings, the OpenAI-style /chat/completions request
 * (streamed or whole) and the events that carry its answer and errors back to the app.
 */
@UsesPermissions(permissionNames = "android.permission.INTERNET")
public abstract class LLMBase extends AndroidNonvisibleComponent {

    private static final String LOG_TAG = "LLMBase";

    protected String baseURL;
    protected String apiKey;
    protected String modelName;
    protected boolean streamMode;
    protected boolean thinkingEnabled;
    protected String reasoningEffort;

    protected LLMBase(ComponentContainer container) {
        super(container.$form());
    }

    public void Chat(String content) {
        chat("Chat", content, null, null, false);
    }

    protected void doChatWithImage(String prompt, String imagePath) {
        chat("ChatWithImage", prompt, "image_url", imagePath, true);
    }

    protected void doChatWithImageUrl(String prompt, String imageUrl) {
        chat("ChatWithImageUrl", prompt, "image_url", imageUrl, false);
    }

    protected void doChatWithVideoUrl(String prompt, String videoUrl) {
        chat("ChatWithVideoUrl", prompt, "video_url", videoUrl, false);
    }

    @SimpleEvent(description = "收到模型回答时触发。流式模式下每收到一段文字触发一次，否则一次返回全部回答。")
    public void GotText(String text) {
        EventDispatcher.dispatchEvent(this, "GotText", text);
    }

    @SimpleEvent(description = "收到模型思考过程时触发（仅思考模式）。流式模式下逐段返回。")
    public void GotReasoning(String reasoning) {
        EventDispatcher.dispatchEvent(this, "GotReasoning", reasoning);
    }

    @SimpleEvent(description = "出错时触发。errorNumber: -100 参数或设置为空，-1 异常，-4 响应无数据，其他为 HTTP 状态码。")
    public void ErrorOccurred(String functionName, int errorNumber, String message) {
        EventDispatcher.dispatchEvent(this, "ErrorOccurred", functionName, errorNumber, message);
    }

    protected void reportError(String functionName, int errorNumber, String message) {
        Log.e(LOG_TAG, functionName + " error " + errorNumber + ": " + message);
        ErrorOccurred(functionName, errorNumber, message);
    }

    /**
     * Sends the text, with one image or video part when mediaType is set. A local media file is
     * read on the worker thread, so an unreadable file is reported as -1.
     */
    private void chat(final String functionName, final String text, final String mediaType,
                      final String media, final boolean localFile) {
        if (baseURL == null || baseURL.isEmpty()) { reportError(functionName, -100, "模型地址不能为空！"); return; }
        if (modelName == null || modelName.isEmpty()) { reportError(functionName, -100, "模型名称(ModelName)不能为空！"); return; }
        if (text == null || text.trim().isEmpty()) { reportError(functionName, -100, "对话内容不能为空！"); return; }
        if (mediaType != null && (media == null || media.trim().isEmpty())) {
            reportError(functionName, -100, (localFile ? "图片路径" : "图片/视频地址") + "不能为空！");
            return;
        }

        AsynchUtil.runAsynchronously(() -> {
            HttpURLConnection conn = null;
            try {
                Object content = text;
                if (mediaType != null) {
                    String url = localFile ? dataUrl(media.trim()) : media.trim();
                    content = new JSONArray()
                            .put(new JSONObject().put("type", "text").put("text", text))
                            .put(new JSONObject().put("type", mediaType)
                                    .put(mediaType, new JSONObject().put("url", url)));
                }
                JSONObject data = new JSONObject();
                data.put("model", modelName);
                data.put("messages", new JSONArray().put(new JSONObject().put("role", "user").put("content", content)));
                data.put("stream", streamMode);
                if (thinkingEnabled) {
                    data.put("thinking", new JSONObject().put("type", "enabled"));
                    if (reasoningEffort != null && !reasoningEffort.isEmpty()) data.put("reasoning_effort", reasoningEffort);
                }

                conn = (HttpURLConnection) new URL(baseURL + "/chat/completions").openConnection();
                conn.setRequestMethod("POST");
                if (apiKey != null && !apiKey.isEmpty()) conn.setRequestProperty("Authorization", "Bearer " + apiKey);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream(), StandardCharsets.UTF_8);
                out.write(data.toString());
                out.close();

                int responseCode = conn.getResponseCode();
                Log.d(LOG_TAG, functionName + " HTTP Code: " + responseCode);
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    final String errorMsg = "HTTP Error " + responseCode + ": " + readAll(conn.getErrorStream());
                    form.runOnUiThread(() -> reportError(functionName, responseCode, errorMsg));
                } else if (streamMode) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (!line.startsWith("data:")) continue;
                        String payload = line.substring(5).trim();
                        if (payload.equals("[DONE]")) break;
                        deliver(new JSONObject(payload).getJSONArray("choices").getJSONObject(0).getJSONObject("delta"), false);
                    }
                    reader.close();
                } else {
                    JSONObject json = new JSONObject(readAll(conn.getInputStream()));
                    deliver(json.getJSONArray("choices").getJSONObject(0).getJSONObject("message"), true);
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, functionName + " error", e);
                final String errMsg = e.toString();
                form.runOnUiThread(() -> reportError(functionName, -1, "请求失败：" + errMsg));
            } finally {
                if (conn != null) conn.disconnect();
            }
        });
    }

    /** Fires the reasoning and answer of one message, or of one streamed delta (only its non-empty parts). */
    private void deliver(JSONObject message, boolean whole) {
        final String reasoning = message.isNull("reasoning_content") ? "" : message.optString("reasoning_content");
        final String answer = message.isNull("content") ? "" : message.optString("content");
        if (!reasoning.isEmpty()) form.runOnUiThread(() -> GotReasoning(reasoning));
        if (whole || !answer.isEmpty()) form.runOnUiThread(() -> GotText(answer));
    }

    private static String dataUrl(String path) throws Exception {
        String mime = URLConnection.guessContentTypeFromName(path);
        InputStream in = new FileInputStream(path);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) bytes.write(buffer, 0, n);
        in.close();
        return "data:" + (mime == null ? "image/jpeg" : mime) + ";base64,"
                + Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    /** Reads the whole stream; a null stream (an empty error body) reads as "". */
    static String readAll(InputStream stream) throws Exception {
        if (stream == null) return "";
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) sb.append(line);
        reader.close();
        return sb.toString();
    }
}
