/*
 * Opens one OkHttp web socket per connect() through a shared OkHttpClient and turns OkHttp's
 * callbacks into the simpler Listener calls: open, text or binary message, closed, and error. The
 * socket handle is stored as soon as newWebSocket returns and again in onOpen. send() writes
 * through that handle, so send() calls must follow connect().
 */
package com.lw.plsapidal.webSocket;

import java.net.URI;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

/**
 * A web socket to one URI, carried by OkHttp. The listener hears its events on OkHttp's own
 * threads, never on the UI thread.
 */
public class WebSocketClient {

    public interface Listener {
        void onConnect();
        void onMessage(String message);
        void onMessage(byte[] data);
        void onDisconnect(int code, String reason);
        void onError(Exception error);
    }

    /**
     * One client is shared by every instance, so all their sockets share its connection pool and
     * threads.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private final URI uri;
    private final Listener listener;
    private final List<?> extraHeaders;
    private WebSocket webSocket;

    /**
     * The app passes no extra headers (null).
     */
    public WebSocketClient(URI uri, Listener listener, List<?> extraHeaders) {
        this.uri = uri;
        this.listener = listener;
        this.extraHeaders = extraHeaders;
    }

    public void connect() {
        // OkHttp takes only http(s) URLs and upgrades them itself.
        String url = uri.toString().replaceFirst("^ws", "http");
        Request.Builder request = new Request.Builder().url(url);
        webSocket = CLIENT.newWebSocket(request.build(), new WebSocketListener() {
            @Override
            public void onOpen(WebSocket socket, Response response) {
                webSocket = socket;
                listener.onConnect();
            }

            @Override
            public void onMessage(WebSocket socket, String text) {
                listener.onMessage(text);
            }

            @Override
            public void onMessage(WebSocket socket, ByteString bytes) {
                // The ByteString is copied into a fresh byte array for the listener.
                listener.onMessage(bytes.toByteArray());
            }

            @Override
            public void onClosing(WebSocket socket, int code, String reason) {
                // Answering the peer's close with the same code completes the close handshake,
                // after which OkHttp calls onClosed.
                socket.close(code, reason);
            }

            @Override
            public void onClosed(WebSocket socket, int code, String reason) {
                // Reached only on a clean close; a failed connection goes to onFailure instead, so
                // the listener then hears onError but not onDisconnect.
                listener.onDisconnect(code, reason);
            }

            @Override
            public void onFailure(WebSocket socket, Throwable t, Response response) {
                // OkHttp can report an Error or another Throwable; it is wrapped so that the
                // listener always receives an Exception.
                listener.onError(t instanceof Exception ? (Exception) t : new Exception(t));
            }
        });
    }

    public void send(String message) {
        webSocket.send(message);
    }
}
