/*
 * Wraps a hosted Qwen chat model as a non-visible App Inventor extension component built on
 * LLMBase. The constructor fills the inherited endpoint and model fields. The designer properties
 * read and write inherited fields for the key, the streaming flag and the model name. All four
 * block functions pass their arguments unchanged to inherited methods, so requests are built and
 * sent by LLMBase.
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

@DesignerComponent(
        version = 1,
        versionName = "1.1",
        description = "使用AppInventor2接入阿里通义千问大模型。<a href=\"https://dashscope.console.aliyun.com/api-key_management\" target=\"_blank\">从阿里云获取 API Key >></a>",
        helpUrl = "https://www.extensions.example/reference/extensions/LLMAI2Ext.html#Qwen",
        category = ComponentCategory.EXTENSION,
        nonVisible = true,
        iconName = "aiwebres/qwen.png")
@SimpleObject(external = true)
public class Qwen extends LLMBase {

    private static final String LOG_TAG = "Qwen";
    public Qwen(ComponentContainer container) {
        super(container);

        // Runs after super(container), so these values replace whatever the base constructor left
        // in the inherited fields; the URL targets the compatible-mode path of the service.
        this.baseURL = "https://dashscope.aliyuncs.com/compatible-mode/v1";
        // Matches the ModelName designer default, so a new component and an untouched designer
        // field name the same model.
        this.modelName = "qwen-plus";

        Log.d(LOG_TAG, "Qwen Created");
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR)
    public String APIKey() {
        return apiKey;
    }

    @DesignerProperty(editorType = "string")
    @SimpleProperty(description = "模型的Api Key。<a href=\"https://dashscope.console.aliyun.com/api-key_management\" target=\"_blank\">从阿里云获取 API Key >></a>")
    public void APIKey(String apiKey) {
        // The key is stored as given, with no check for an empty or null value.
        this.apiKey = apiKey;
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR)
    public boolean StreamMode() {
        return streamMode;
    }

    @DesignerProperty(editorType = "boolean", defaultValue = "True")
    @SimpleProperty(description = "流式输出模式是否开启，默认'真'。\n" +
            "流式输出，即生成内容时边计算边返回，减少等待时间，提高响应速度，适用于聊天、代码补全等场景。\n" +
            "不开启，则是最终仅一次返回全部内容。")
    public void StreamMode(boolean streamMode) {
        // The designer default is True; false asks for the whole reply in a single response
        // instead of pieces as they are generated.
        this.streamMode = streamMode;
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR)
    public String ModelName() {
        return modelName;
    }

    @DesignerProperty(editorType = "string", defaultValue = "qwen-plus")
    @SimpleProperty(description = "模型名称。")
    public void ModelName(String modelName) {
        // The image and video functions need this set to a vision-capable model first, because the
        // default qwen-plus is text-only.
        this.modelName = modelName;
    }

    @SimpleFunction(description = "开始与千问大模型进行对话。")
    @Override
    public void Chat(String content) {
        // Overridden only so the inherited Chat can carry the block annotation; its behaviour is
        // unchanged.
        super.Chat(content);
    }

    @SimpleFunction(description = "多模态对话：发送本地图片+文本。prompt: 提示词(如\"描述这张图片\"), imagePath: 手机本地图片路径。" +
            "需先把 ModelName 设为支持视觉的模型，如 qwen3-vl-plus、qwen3-vl-flash、qwen-vl-plus、qwen-vl-max、qwen2.5-vl（qwen-plus 等纯文本模型不支持图片）")
    public void ChatWithImage(String prompt, String imagePath) {
        // imagePath is a file path on the device, unlike the URL taken by ChatWithImageUrl.
        doChatWithImage(prompt, imagePath);
    }

    @SimpleFunction(description = "多模态对话：发送图片URL+文本。prompt: 提示词, imageUrl: 图片网络地址。" +
            "需先把 ModelName 设为支持视觉的模型，如 qwen3-vl-plus、qwen3-vl-flash、qwen-vl-plus、qwen-vl-max、qwen2.5-vl（qwen-plus 等纯文本模型不支持图片）")
    public void ChatWithImageUrl(String prompt, String imageUrl) {
        doChatWithImageUrl(prompt, imageUrl);
    }

    @SimpleFunction(description = "视频多模态对话：发送视频URL+文本。prompt: 提示词(如\"描述这个视频\"), videoUrl: 视频网络地址。" +
            "需先把 ModelName 设为支持视频理解的模型，如 qwen3-vl-plus、qwen-vl-max、qwen2.5-vl（qwen3-vl 系列）")
    public void ChatWithVideoUrl(String prompt, String videoUrl) {
        doChatWithVideoUrl(prompt, videoUrl);
    }
}
