package cn.telralix.LLMAI2Ext;

import static cn.telralix.LLMAI2Ext.ExampleApp.create;
import static cn.telralix.LLMAI2Ext.ExampleApp.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import llmapi.LlmApiStub;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LLMComponentsTest {

    private static HttpServer server;
    private static String stub;

    @BeforeClass
    public static void startStub() throws Exception {
        server = LlmApiStub.start(0);
        stub = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopStub() {
        server.stop(0);
    }

    private static String joined(List<String> events, String event) {
        StringBuilder text = new StringBuilder();
        for (String line : events) if (line.startsWith(event + ": ")) text.append(line.substring(event.length() + 2));
        return text.toString();
    }

    @Test
    public void streamedChatOfEachComponentReachesItsOwnPathAndDefaultModel() throws Exception {
        String[][] components = {{"DeepSeek", "deepseek-flash"}, {"Doubao", "ep-1"}, {"Kimi", "moonshot-v1-8k"}, {"Qwen", "qwen-plus"}};
        for (String[] c : components) {
            LLMBase component = create(c[0]);
            String path = URI.create(component.baseURL).getPath();
            List<String> events = run(component, stub + path, "APIKey=k;StreamMode=true" + (c[0].equals("Doubao") ? ";ModelName=ep-1" : ""), "Chat", "你好 世界");
            assertTrue(c[0] + " " + events, events.size() > 1);
            assertEquals("model " + c[1] + " at " + path + "/chat/completions heard: 你好 世界", joined(events, "GotText"));
        }
    }

    @Test
    public void wholeChatWithoutThinkingGivesOneAnswerAndNoReasoning() throws Exception {
        List<String> events = run(create("DeepSeek"), stub, "APIKey=k;StreamMode=false;ThinkingEnabled=false", "Chat", "hello there");
        assertEquals(List.of("GotText: model deepseek-flash at /chat/completions heard: hello there"), events);
    }

    @Test
    public void deepSeekThinkingSendsEffortAndReasoningComesFirst() throws Exception {
        String settings = "APIKey=k;ThinkingEnabled=true;ReasoningEffort=max;StreamMode=";
        List<String> streamed = run(create("DeepSeek"), stub, settings + "true", "Chat", "why");
        assertEquals("thinking with effort max about: why", joined(streamed, "GotReasoning"));
        assertTrue(streamed.get(0).startsWith("GotReasoning: ") && streamed.get(streamed.size() - 1).startsWith("GotText: "));
        assertEquals(List.of("GotReasoning: thinking with effort max about: why", "GotText: model deepseek-flash at /chat/completions heard: why"),
                run(create("DeepSeek"), stub, settings + "false", "Chat", "why"));
    }

    @Test
    public void chatWithLocalImageSendsItsTypeAndBytes() throws Exception {
        File image = File.createTempFile("photo", ".png");
        image.deleteOnExit();
        Files.write(image.toPath(), new byte[68]);
        List<String> events = run(create("Kimi"), stub + "/v1", "APIKey=k;StreamMode=false", "ChatWithImage", "描述|" + image);
        assertEquals(List.of("GotText: model moonshot-v1-8k at /v1/chat/completions heard: 描述; image image/png of 68 bytes"), events);
    }

    @Test
    public void chatWithImageAndVideoUrlsPassesTheUrls() throws Exception {
        assertEquals("model deepseek-flash at /chat/completions heard: what; image at https://img.example/cat.jpg",
                joined(run(create("DeepSeek"), stub, "APIKey=k;StreamMode=true", "ChatWithImageUrl", "what|https://img.example/cat.jpg"), "GotText"));
        for (String component : new String[] {"Doubao", "Kimi", "Qwen"}) {
            List<String> events = run(create(component), stub, "APIKey=k;StreamMode=false;ModelName=vl", "ChatWithVideoUrl", "what|https://v.example/a.mp4");
            assertEquals(component, List.of("GotText: model vl at /chat/completions heard: what; video at https://v.example/a.mp4"), events);
        }
    }

    @Test
    public void doubaoGeneratesImagesWithItsSettings() throws Exception {
        String url = joined(run(create("Doubao"), stub, "APIKey=k;ImageSize=1024x1024;ImageWatermark=true", "GenerateImage", "cat"), "GotImage");
        assertEquals(stub + "/generated.png?model=doubao-seedream-4-0-250828&prompt=cat&size=1024x1024&watermark=true", url);
        String reference = "https://img.example/ref.png";
        url = joined(run(create("Doubao"), stub, "APIKey=k", "GenerateImageFromUrl", "dog|" + reference), "GotImage");
        assertTrue(url, url.endsWith("&watermark=false&image=" + URLEncoder.encode(reference, StandardCharsets.UTF_8)));
    }

    @Test
    public void emptySettingsAndArgumentsFailBeforeAnyRequest() throws Exception {
        String nothing = "http://127.0.0.1:" + freePort();
        List<String> events = run(create("Doubao"), nothing, "APIKey=k", "Chat", "hi");
        assertEquals(1, events.size());
        assertTrue(events.get(0), events.get(0).startsWith("ErrorOccurred: Chat -100 "));
        assertTrue(run(create("Qwen"), nothing, "", "Chat", " ").get(0).startsWith("ErrorOccurred: Chat -100 "));
        assertTrue(run(create("Kimi"), nothing, "", "ChatWithImage", "what|").get(0).startsWith("ErrorOccurred: ChatWithImage -100 "));
        assertTrue(run(create("Doubao"), nothing, "", "GenerateImage", " ").get(0).startsWith("ErrorOccurred: GenerateImage -100 "));
    }

    @Test
    public void failuresReportStatusOrMinusOne() throws Exception {
        assertEquals(List.of("ErrorOccurred: Chat 401 HTTP Error 401: {\"error\":{\"message\":\"missing API key\"}}"),
                run(create("Qwen"), stub, "StreamMode=true", "Chat", "hi"));
        List<String> events = run(create("Qwen"), stub, "APIKey=k", "ChatWithImage", "what|/no/such/file.png");
        assertTrue(events.toString(), events.size() == 1 && events.get(0).startsWith("ErrorOccurred: ChatWithImage -1 "));
        events = run(create("DeepSeek"), "http://127.0.0.1:" + freePort(), "APIKey=k", "Chat", "hi");
        assertTrue(events.toString(), events.get(0).startsWith("ErrorOccurred: Chat -1 "));
    }

    @Test
    public void imageAnswerWithoutDataIsMinusFour() throws Exception {
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        empty.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 11);
            exchange.getResponseBody().write("{\"data\":[]}".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        empty.start();
        List<String> events = run(create("Doubao"), "http://127.0.0.1:" + empty.getAddress().getPort(), "APIKey=k", "GenerateImage", "cat");
        empty.stop(0);
        assertEquals(List.of("ErrorOccurred: GenerateImage -4 生图响应中未找到图片数据：{\"data\":[]}"), events);
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
