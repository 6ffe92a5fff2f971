/*
 * Non-visible App Inventor extension component that points the shared chat logic of LLMBase at a
 * specific API endpoint and default model. The constructor overwrites the inherited baseURL and
 * modelName. The property blocks read and write inherited fields (apiKey, streamMode, modelName)
 * directly. Every chat block passes its arguments unchanged to an inherited method, so request
 * building and response handling all live in the base class.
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

/**
 * Registers the class as a non-visible extension in the designer; the description and helpUrl
 * appear in the component's help text.
 */
@DesignerComponent(version = 1,
        versionName = "1.1",
        description = "使用AppInventor2接入Kimi大模型。" +
                "<a href=\"https://platform.moonshot.cn/console/api-keys\" " +
                "target=\"_blank\">从 Moonshot 获取 API Key >></a>",
        helpUrl = "https://www.extensions.example/reference/extensions/LLMAI2Ext.html#Kimi",
        category = ComponentCategory.EXTENSION,
        nonVisible = true,
        iconName = "aiwebres/kimi.png")
@SimpleObject(external = true)
public class Kimi extends LLMBase {

    /**
     * Tag for the single debug message the constructor writes.
     */
    private static final String LOG_TAG = "Kimi";

    /**
     * super(container) runs first so the base class is set up, then these assignments replace its
     * endpoint and model defaults.
     */
    public Kimi(ComponentContainer container) {
        super(container);
        baseURL = "https://api.moonshot.cn/v1";
        // This value matches the ModelName designer default, so code-created and designer-created
        // instances start with the same model.
        modelName = "moonshot-v1-8k";
        Log.d(LOG_TAG, "Kimi Created");
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR)
    public String APIKey() {
        return apiKey;
    }

    @DesignerProperty(editorType = "string")
    @SimpleProperty(description = "模型的Api Key。" +
            "<a href=\"https://platform.moonshot.cn/console/api-keys\" " +
            "target=\"_blank\">从 Moonshot 获取 API Key >></a>")
    public void APIKey(String key) {
        // The key is stored exactly as given, with no trimming or check for null or empty.
        apiKey = key;
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR)
    public boolean StreamMode(){
        return streamMode;
    }

    /**
     * The designer default is True; the setter only stores the flag.
     */
    @DesignerProperty(editorType = "boolean",
            defaultValue = "True")
    @SimpleProperty(description = "流式输出模式是否开启，默认'真'。\n" +
            "流式输出，即生成内容时边计算边返回，减少等待时间，提高响应速度，适用于聊天、代码补全等场景。\n" +
            "不开启，则是最终仅一次返回全部内容。")
    public void StreamMode(boolean mode){
        streamMode = mode;
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR)
    public String ModelName() {
        return modelName;
    }

    @DesignerProperty(editorType = "string", defaultValue = "moonshot-v1-8k")
    @SimpleProperty(description = "模型名称。")
    public void ModelName(String name) {
        modelName = name;
    }

    /**
     * The override only attaches the block annotation; all behaviour comes from LLMBase.Chat.
     */
    @Override
    @SimpleFunction(description = "开始与 Kimi 大模型进行对话。")
    public void Chat(String content) {
        super.Chat(content);
    }

    @SimpleFunction(description = "多模态对话：发送本地图片+文本。prompt: 提示词(如\"描述这张图片\")," +
            " imagePath: 手机本地图片路径。需先把 ModelName 设为视觉模型(如 moonshot-v1-8k-vision-preview、kimi-k2.5、kimi-latest)。" +
            "Kimi 推荐用本式：本地图片会自动转 base64，符合 Moonshot 要求。")
    public void ChatWithImage(String prompt, String imagePath) {
        // Per its description, ModelName must name a vision-capable model before this call.
        doChatWithImage(prompt, imagePath);
    }

    @SimpleFunction(description = "多模态对话：发送图片URL+文本。prompt: 提示词, imageUrl: 图片网络地址。" +
            "注意：Moonshot 官方接口不支持图片URL、仅支持 base64，Kimi 下本式通常会失败，请改用 ChatWithImage(本地图片)。视觉模型见类顶部说明。")
    public void ChatWithImageUrl(String prompt, String imageUrl) {
        doChatWithImageUrl(prompt, imageUrl);
    }

    @SimpleFunction(description = "视频多模态对话：发送视频URL+文本。prompt: 提示词(如\"描述这个视频\")," +
            " videoUrl: 视频网络地址。需用支持视频的模型(如 kimi-k2.6、kimi-k2.7-code)。" +
            "注意：Moonshot 视频需经 file-ID(ms://) 上传、不支持普通网络URL，本式可能失败。")
    public void ChatWithVideoUrl(String prompt, String videoUrl) {
        // Per its description, a plain web address usually fails here, because the service expects
        // an uploaded file ID.
        doChatWithVideoUrl(prompt, videoUrl);
    }

}
