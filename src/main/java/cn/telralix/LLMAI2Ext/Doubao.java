/*
 * Doubao is an App Inventor non-visible extension that configures the inherited chat client for a
 * fixed default base URL and adds text-to-image and image-to-image generation. The property
 * getters and setters read and write configuration fields that the methods use later: baseURL,
 * apiKey, modelName and streamMode are inherited, and the image settings are held here. Chat
 * checks that a model name is set and then delegates to the parent, while the image and video chat
 * methods pass straight through to inherited helpers. Image generation checks its inputs on the
 * caller's thread and then sends a JSON POST on a background thread. It returns the first image
 * URL through GotImage, or an error code through reportError, and both are posted back to the UI
 * thread.
 */
package cn.telralix.LLMAI2Ext;

import android.util.Log;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.DesignerProperty;
import com.google.appinventor.components.annotations.PropertyCategory;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.annotations.UsesPermissions;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;
import com.google.appinventor.components.runtime.util.AsynchUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

@DesignerComponent(version = 1,
        versionName = "1.0",
        description = "使用App Inventor 2接入豆包大模型(火山引擎Ark平台)，支持多模态图片/视频识别，以及文生图/图生图(Seedream)。<a href=\"https://console.volcengine.com/ark/region:ark+cn-beijing/apiKey\" target=\"_blank\">从火山引擎获取 API Key >></a> <a href=\"https://www.volcengine.com/docs/82379/1298454\" target=\"_blank\">API文档</a>",
        category = ComponentCategory.EXTENSION,
        nonVisible = true,
        helpUrl = "https://www.extension-docs.example/reference/extensions/LLMAI2Ext.html#Doubao",
        iconName = "aiwebres/doubao.png")
@SimpleObject(external = true)
@UsesPermissions(permissionNames = "android.permission.INTERNET, android.permission.READ_EXTERNAL_STORAGE")
public class Doubao extends LLMBase {

    /**
     * Tag for every Log call in this class, so its request bodies, status codes and failures can
     * be filtered in logcat.
     */
    private static final String LOG_TAG = "Doubao";

    /**
     * The constructor sets baseURL to the same value as the BaseURL designer default and clears
     * modelName, so Chat refuses to send until a model name is supplied.
     */
    public Doubao(ComponentContainer container) {
        super(container);
        baseURL = "https://ark.cn-beijing.volces.com/api/v3";
        modelName = ""; // 需用户填写接入点ID(ep-开头)或模型名
        Log.d(LOG_TAG, "Doubao Created");
    }

    // ========== 属性 ==========

    @SimpleProperty(category = PropertyCategory.BEHAVIOR)
    public String BaseURL() { return baseURL; }

    /**
     * This default must stay equal to the value set in the constructor, because a project that
     * never changes the property keeps whichever one was applied.
     */
    @DesignerProperty(editorType = "string", defaultValue = "https://ark.cn-beijing.volces.com/api/v3")
    @SimpleProperty(description = "API基础URL，默认火山引擎Ark平台地址")
    public void BaseURL(String v) { baseURL = v; }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR)
    public String APIKey() { return apiKey; }

    /**
     * The key is optional in code: generateImage only adds an Authorization header when it is
     * non-empty.
     */
    @DesignerProperty(editorType = "string")
    @SimpleProperty(description = "火山引擎API Key。<a href=\"https://console.volcengine.com/ark/region:ark+cn-beijing/apiKey\" target=\"_blank\">从火山引擎获取 API Key >></a>")
    public void APIKey(String v) { apiKey = v; }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR)
    public boolean StreamMode() { return streamMode; }

    @DesignerProperty(editorType = "boolean", defaultValue = "True")
    @SimpleProperty(description = "流式输出模式，默认开启")
    public void StreamMode(boolean v) { streamMode = v; }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR)
    public String ModelName() { return modelName; }

    @DesignerProperty(editorType = "string", defaultValue = "")
    @SimpleProperty(description = "对话/识图模型：可填接入点ID（ep-开头，如 ep-20250101xxxxx，在火山引擎Ark「在线推理」创建），也可直接填模型名（如 doubao-seed-1.6、doubao-pro-32k-240515，需API Key鉴权，默认最新版）。两者均可，组件原样传给方舟自动识别。")
    public void ModelName(String v) { modelName = v; }

    // 文生图/图生图模型（独立于对话模型）
    private String imageModelName = "doubao-seedream-4-0-250828";

    @SimpleProperty(category = PropertyCategory.BEHAVIOR)
    public String ImageModelName() { return imageModelName; }

    /**
     * Only generateImage reads imageModelName; the chat methods use the inherited modelName
     * instead.
     */
    @DesignerProperty(editorType = "string", defaultValue = "doubao-seedream-4-0-250828")
    @SimpleProperty(description = "【仅文生图/图生图用】生图模型，如 doubao-seedream-4-0-250828、doubao-seedream-5.0-lite。注意：对话(Chat)和识图(ChatWithImage/ChatWithImageUrl/ChatWithVideoUrl)都用 ModelName 属性、不读本属性，只有 GenerateImage / GenerateImageFromUrl 才用它。")
    public void ImageModelName(String v) { imageModelName = v; }

    private String imageSize = "2K";

    @SimpleProperty(category = PropertyCategory.BEHAVIOR)
    public String ImageSize() { return imageSize; }

    /**
     * Any non-empty value is sent unchanged as the request's size field, and an empty string
     * leaves the field out of the request.
     */
    @DesignerProperty(editorType = "string", defaultValue = "2K")
    @SimpleProperty(description = "【仅文生图】生成图片尺寸：可填 1K/2K/4K，或具体像素如 1024x1024、2048x2048。")
    public void ImageSize(String v) { imageSize = v; }

    private boolean imageWatermark = false;

    @SimpleProperty(category = PropertyCategory.BEHAVIOR)
    public boolean ImageWatermark() { return imageWatermark; }

    @DesignerProperty(editorType = "boolean", defaultValue = "False")
    @SimpleProperty(description = "【仅文生图】生成的图片是否添加水印，默认不加。")
    public void ImageWatermark(boolean v) { imageWatermark = v; }

    // ========== 方法 ==========

    @SimpleFunction(description = "开始与豆包大模型对话。")
    @Override
    public void Chat(final String content) {
        // ModelName 为空时直接报错提示，不发请求
        if (modelName == null || modelName.isEmpty()) {
            // Error number -100 marks a local validation failure; returning here means the parent
            // Chat is never called and no request is sent.
            reportError("Chat", -100, "模型接入点ID(ModelName)不能为空！请在火山引擎Ark平台创建接入点(ep-xxx)并填到 ModelName 属性。");
            return;
        }
        super.Chat(content);
    }

    @SimpleFunction(description = "多模态对话：发送本地图片+文本。prompt: 提示词(如\"描述这张图片\"), imagePath: 手机本地图片路径")
    public void ChatWithImage(final String prompt, final String imagePath) {
        // There is no modelName check in this class for image chat, so any validation comes from
        // the inherited helper.
        doChatWithImage(prompt, imagePath);
    }

    @SimpleFunction(description = "多模态对话：发送图片URL+文本。prompt: 提示词, imageUrl: 图片网络地址")
    public void ChatWithImageUrl(final String prompt, final String imageUrl) {
        doChatWithImageUrl(prompt, imageUrl);
    }

    @SimpleFunction(description = "视频多模态对话：发送视频URL+文本。prompt: 提示词(如\"描述这个视频\"), videoUrl: 视频网络地址。需使用支持视频理解的模型")
    public void ChatWithVideoUrl(final String prompt, final String videoUrl) {
        doChatWithVideoUrl(prompt, videoUrl);
    }

    // ========== 图片生成（文生图 / 图生图，Seedream） ==========
    // 复用火山引擎方舟同一套 APIKey + /images/generations 端点。
    // 注：文生图模型名是 ImageModelName（如 doubao-seedream-4-0-250828），与对话的 ModelName 不同。

    @SimpleFunction(description = "文生图：根据文字描述生成图片。生成完成会触发 GotImage 事件返回图片URL（可用 Image 组件显示或下载保存）。prompt: 图片描述（≤300汉字）。")
    public void GenerateImage(final String prompt) {
        // Passing an empty reference image makes generateImage leave out the image field, which
        // turns the request into plain text-to-image.
        generateImage(prompt, "", "GenerateImage");
    }

    @SimpleFunction(description = "图生图：基于一张参考图URL + 文字描述生成新图片。prompt: 描述, imageUrl: 参考图网络地址。生成完成触发 GotImage 事件。")
    public void GenerateImageFromUrl(final String prompt, final String imageUrl) {
        // The URL is trimmed before use, so a blank or whitespace-only imageUrl gives the same
        // request as GenerateImage.
        generateImage(prompt, imageUrl, "GenerateImageFromUrl");
    }

    @SimpleEvent(description = "图片生成完成时触发。imageUrl 为生成图片的临时URL（可用 Image 组件显示，建议尽快下载保存——该URL有时效）。")
    public void GotImage(String imageUrl) {
        // generateImage calls this only through form.runOnUiThread, so the event handler runs on
        // the UI thread.
        EventDispatcher.dispatchEvent(this, "GotImage", imageUrl);
    }

    /**
     * The checks run in this order on the caller's thread: base URL, then image model, then
     * prompt. The first one that fails reports -100 under functionName and stops before any
     * background work starts.
     */
    private void generateImage(final String prompt, final String imageUrl, final String functionName) {
        if (baseURL == null || baseURL.isEmpty()) { reportError(functionName, -100, "模型地址不能为空！"); return; }
        if (imageModelName == null || imageModelName.isEmpty()) { reportError(functionName, -100, "生图模型(ImageModelName)不能为空！"); return; }
        if (prompt == null || prompt.trim().isEmpty()) { reportError(functionName, -100, "图片描述(prompt)不能为空！"); return; }
        // The trimmed prompt is what gets sent. The earlier trim().isEmpty() check has already
        // rejected a prompt made only of spaces.
        final String finalPrompt = prompt.trim();
        final String refImage = imageUrl == null ? "" : imageUrl.trim();

        // The network call runs off the UI thread. The fields apiKey, imageModelName, imageSize
        // and imageWatermark are read when the task runs, so changes made after the call but
        // before it starts are still picked up.
        AsynchUtil.runAsynchronously(() -> {
            HttpURLConnection conn = null;
            BufferedReader reader = null;
            try {
                // The path is appended directly, so a baseURL ending in "/" produces a double
                // slash; a malformed URL throws here and is reported as -1.
                URL url = new URL(baseURL + "/images/generations");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                if (apiKey != null && !apiKey.isEmpty()) conn.setRequestProperty("Authorization", "Bearer " + apiKey);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);

                JSONObject data = new JSONObject();
                data.put("model", imageModelName);
                data.put("prompt", finalPrompt);
                if (imageSize != null && !imageSize.isEmpty()) data.put("size", imageSize);
                data.put("response_format", "url"); // 返回图片URL
                data.put("watermark", imageWatermark);
                // A non-empty refImage adds the reference image, and the same endpoint then
                // performs image-to-image.
                if (!refImage.isEmpty()) data.put("image", refImage); // 有参考图=图生图

                Log.d(LOG_TAG, "GenerateImage POST: " + data.toString());
                OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());
                out.write(data.toString());
                out.flush();
                out.close();

                // getResponseCode sends the request and waits for the status. Only 200 counts as
                // success, so any other 2xx status goes to the error branch.
                int responseCode = conn.getResponseCode();
                Log.d(LOG_TAG, "GenerateImage HTTP Code: " + responseCode);

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) sb.append(line);
                    String resp = sb.toString();
                    // A body that is not valid JSON makes this throw JSONException, which the
                    // catch below reports as -1.
                    JSONObject json = new JSONObject(resp);
                    // 取 data[0].url
                    JSONArray arr = json.optJSONArray("data");
                    if (arr != null && arr.length() > 0) {
                        // optString returns "" when the first entry has no url, for example when
                        // another response format was used. That empty result is handled just
                        // below.
                        final String imgUrl = arr.getJSONObject(0).optString("url", "");
                        if (imgUrl.isEmpty()) {
                            // Error number -4 means the request succeeded but no usable image came
                            // back. The raw response is appended so the cause can be seen.
                            form.runOnUiThread(() -> reportError(functionName, -4, "生图成功但未返回URL，请确认 response_format。原始响应：" + resp));
                        } else {
                            form.runOnUiThread(() -> GotImage(imgUrl));
                        }
                    } else {
                        form.runOnUiThread(() -> reportError(functionName, -4, "生图响应中未找到图片数据：" + resp));
                    }
                } else {
                    // On a non-200 status the body comes from the error stream, read as empty when
                    // it is null. It is reported with the HTTP status itself as the error
                    // number, so callers can tell it apart from the negative local codes.
                    final String errorMsg = "HTTP Error " + responseCode + ": " + readAll(conn.getErrorStream());
                    Log.e(LOG_TAG, errorMsg);
                    // responseCode can be captured here because it is never reassigned. For
                    // example, a 401 status reaches the app as error number 401 with the error
                    // body in the message.
                    form.runOnUiThread(() -> reportError(functionName, responseCode, errorMsg));
                }
            } catch (Exception e) {
                // Connection, I/O and JSON failures all end here with error number -1. If the
                // exception has no message, the concatenation appends the text "null".
                Log.e(LOG_TAG, "GenerateImage error", e);
                final String errMsg = e.getMessage();
                form.runOnUiThread(() -> reportError(functionName, -1, "生图失败：" + errMsg));
            } finally {
                // This runs on every path and releases the reader and the connection; any
                // exception thrown while closing is ignored.
                try {
                    if (reader != null) reader.close();
                    if (conn != null) conn.disconnect();
                } catch (Exception e) {}
            }
        });
    }
}
