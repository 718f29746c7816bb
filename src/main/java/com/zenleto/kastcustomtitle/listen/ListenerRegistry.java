/*
 * Static holder for the most recently constructed ChatCaptureListener; getChatCapture returns null
 * before any is built.
 */
package com.zenleto.kastcustomtitle.listen;

public class ListenerRegistry {
    private static ChatCaptureListener chatCapture;

    public static void setChatCapture(ChatCaptureListener listener) {
        chatCapture = listener;
    }

    public static ChatCaptureListener getChatCapture() {
        return chatCapture;
    }
}
