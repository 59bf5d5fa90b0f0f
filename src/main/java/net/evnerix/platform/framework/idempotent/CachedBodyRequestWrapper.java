/*
 * Request wrapper that reads the whole body into memory once, then serves it any number of times
 * through fresh streams and readers, so the body can be read before the controller and read again
 * by it.
 */
package net.evnerix.platform.framework.idempotent;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * 缓存请求体的 request 包装类，使请求体可以被多次读取（幂等校验计算请求体摘要后，Controller 仍可读取）
 */
public class CachedBodyRequestWrapper extends HttpServletRequestWrapper {

    private final byte[] cachedBody;

    public CachedBodyRequestWrapper(HttpServletRequest request) throws IOException {
        super(request);
        // A form body is parsed into the parameters first; once the stream is drained it cannot be.
        request.getParameterMap();
        // From here on the wrapped request's own stream is drained, so every body read must go
        // through this wrapper.
        this.cachedBody = request.getInputStream().readAllBytes();
    }

    @Override
    public BufferedReader getReader() {
        // Falls back to UTF-8 when the request declares no encoding.
        String encoding = getCharacterEncoding();
        return new BufferedReader(new InputStreamReader(getInputStream(),
            encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding)));
    }

    public byte[] getCachedBody() {
        return cachedBody;
    }

    @Override
    public ServletInputStream getInputStream() {
        // Each call starts a new stream at byte zero, so separate readers do not share a position.
        ByteArrayInputStream in = new ByteArrayInputStream(cachedBody);
        return new ServletInputStream() {
            @Override
            public boolean isFinished() {
                return in.available() == 0;
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setReadListener(ReadListener readListener) {
                // Non-blocking reads are not supported; registering a listener throws.
                throw new UnsupportedOperationException();
            }

            @Override
            public int read() {
                return in.read();
            }
        };
    }
}
