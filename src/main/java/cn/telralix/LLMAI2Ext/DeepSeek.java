/*
 * Exposes a DeepSeek chat client as a non-visible App Inventor extension by setting up state
 * inherited from LLMBase and forwarding calls to it. The constructor sets the endpoint, the model
 * and the thinking flag. The designer and block properties then read and overwrite those same
 * inherited fields, so the last value set before a call is the one in effect. Text chat goes
 * through the inherited Chat, and image chat goes through doChatWithImage or doChatWithImageUrl.
 */
package cn.telralix.LLMAI2Ext;

import android.util.Log;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.DesignerProperty;
import com.google.appinventor.components.annotations.PropertyCategory;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.runtime.ComponentContainer;

@DesignerComponent(version = 3,
        versionName = "2.1",
        description = "使用AppInventor2接入DeepSeek大模型（支持思考模式与图片识别）。" +
                "<a href=\"https://platform.deepseek.com/api_keys\" target=\"_blank\">从深度求索获取 API Key >></a>",
        helpUrl = "https://docs.example/reference/extensions/LLMAI2Ext.html#DeepSeek",
        category = ComponentCategory.EXTENSION,
        nonVisible = true,
        iconName = "aiwebres/deepseek.png"
)
@SimpleObject(external = true)
public class DeepSeek extends LLMBase {
    /**
     * Tag for logcat; in this class only the constructor logs with it.
     */
    private static final String LOG_TAG = "DeepSeek";

    public DeepSeek(ComponentContainer container) {
        super(container);
        // DeepSeek 默认模型与基础地址
        this.baseURL = "https://api.deepseek.com";
        this.modelName = "deepseek-flash";
        // Matches the False designer default on ThinkingEnabled, so reasoning stays off unless it
        // is switched on.
        this.thinkingEnabled = false;
        Log.d(LOG_TAG, "DeepSeek Created");
    }

    @SimpleProperty(
            category = PropertyCategory.BEHAVIOR)
    public String BaseURL() {
        return this.baseURL;
    }

    @DesignerProperty(editorType = "string", defaultValue = "https://api.deepseek.com")
    @SimpleProperty(description = "DeepSeek 基础 URL，默认是官方地址，可修改接入第三方DeepSeek服务地址。")
    public void BaseURL(String baseURL) {
        // Stored exactly as given, with no check of format, trailing slash or emptiness.
        this.baseURL = baseURL;
    }

    @SimpleProperty(
            category = PropertyCategory.BEHAVIOR)
    public String APIKey() {
        return this.apiKey;
    }

    @DesignerProperty(editorType = "string")
    @SimpleProperty(description = "模型的Api Key。<a href=\"https://platform.deepseek.com/api_keys\" target=\"_blank\">从深度求索获取 API Key >></a>")
    public void APIKey(String apiKey) {
        // The key is kept in the inherited field as given; an empty or null value is not rejected
        // here.
        this.apiKey = apiKey;
    }

    @SimpleProperty(
            category = PropertyCategory.BEHAVIOR)
    public boolean StreamMode() {
        return this.streamMode;
    }

    /**
     * The designer default is True, but the constructor never sets streamMode, so an instance that
     * gets no designer properties keeps whatever initial value LLMBase gives the field.
     */
    @DesignerProperty(editorType = "boolean", defaultValue = "True")
    @SimpleProperty(description = "流式输出模式是否开启，默认'真'。\n" +
            "流式输出，即生成内容时边计算边返回，减少等待时间，提高响应速度，适用于聊天、代码补全等场景。\n" +
            "不开启，则是最终仅一次返回全部内容。")
    public void StreamMode(boolean streamMode) {
        this.streamMode = streamMode;
    }

    @SimpleProperty(
            category = PropertyCategory.BEHAVIOR)
    public String ModelName() {
        return this.modelName;
    }

    @DesignerProperty(editorType = "string", defaultValue = "deepseek-flash")
    @SimpleProperty(description = "模型名称。官方模型使用 deepseek-flash，同时支持文本和图片理解。调用 ChatWithImage/ChatWithImageUrl 时使用该模型。")
    public void ModelName(String modelName) {
        this.modelName = modelName;
    }

    @Override
    @SimpleFunction(description = "开始与 DeepSeek 大模型进行对话。")
    public void Chat(String content) {
        super.Chat(content);
    }

    // ---- 思考模式 ----

    @SimpleProperty(category = PropertyCategory.BEHAVIOR)
    public boolean ThinkingEnabled() {
        return this.thinkingEnabled;
    }

    @DesignerProperty(editorType = "boolean", defaultValue = "False")
    @SimpleProperty(description = "思考模式开关（由服务模型支持）。开启后模型会先思考再回答，回答质量更高但耗时更长、token 消耗更多。默认关闭。思考过程通过 GotReasoning 事件输出（不连接该事件即不显示）。", category = PropertyCategory.BEHAVIOR)
    public void ThinkingEnabled(boolean enabled) {
        this.thinkingEnabled = enabled;
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR)
    public String ReasoningEffort() {
        return this.reasoningEffort;
    }

    /**
     * The designer offers only high and max, but the block setter below stores any string it
     * receives, unchecked.
     */
    @DesignerProperty(editorType = "choices", defaultValue = "high",
            editorArgs = {"high", "max"})
    @SimpleProperty(description = "思考强度控制。high 适合普通对话，max 适合复杂推理和 Agent 类请求。", category = PropertyCategory.BEHAVIOR)
    public void ReasoningEffort(String effort) {
        this.reasoningEffort = effort;
    }

    // ---- 图片理解 ----

    @SimpleFunction(description = "多模态对话：发送本地图片+文本。prompt: 提示词(如\"描述这张图片\"), imagePath: 手机本地图片路径。官方模型使用 deepseek-flash（支持图片，不支持视频）")
    public void ChatWithImage(String prompt, String imagePath) {
        // Passes the prompt and local path straight to the inherited helper without checking that
        // either is non-empty.
        doChatWithImage(prompt, imagePath);
    }

    @SimpleFunction(description = "多模态对话：发送图片URL+文本。prompt: 提示词, imageUrl: 图片网络地址。官方模型使用 deepseek-flash（支持图片，不支持视频）")
    public void ChatWithImageUrl(String prompt, String imageUrl) {
        // Same direct delegation for a network image address; the URL is not validated here.
        doChatWithImageUrl(prompt, imageUrl);
    }
}
