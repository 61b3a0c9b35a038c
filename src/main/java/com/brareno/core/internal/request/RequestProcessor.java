/*
 * Sends API calls through one shared Apache HttpClient on a cached thread pool and reports each
 * result on the Handler given to the constructor. execute builds a key from the raw url, the
 * params and any composite id, and drops a duplicate while the first call is still in flight. It
 * then calls onPrepare, resolves the base url on the calling thread and starts an AsyncTask. In
 * the background, send builds the HTTP request, adds the token header and timeouts, runs it and
 * passes the reply through handleResponse. deliver then posts onSuccess or onError to the handler.
 */
package com.brareno.core.internal.request;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.brareno.core.ApiCallback;
import com.brareno.core.LogLevel;
import com.brareno.core.PPConfig.ApiServer;
import com.brareno.core.exception.TimeoutException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.request.dto.ApiAuthType;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

/**
 * Runs API requests off the UI thread and hands their results to the callbacks on the SDK's
 * handler. The host is chosen when a request is sent: the ApiHost of the target server, or the
 * base url in the system property brareno.api.url when it is set (for every scheme).
 */
public class RequestProcessor {
    /** system property naming a base url (e.g. http://127.0.0.1:8080) that every API request goes to */
    public static final String API_URL_PROPERTY = "brareno.api.url";

    /**
     * Each constant pairs a host name with a path prefix. All four prefixes are empty, so base
     * urls end at the host.
     */
    public enum ApiHost {
        REAL("api.service.example", ""),
        REAL_GLOBAL("api-global.service.example", ""),
        QA("qa.api.service.example", ""),
        TQ("tq.api.service.example", "");

        public final String host;
        public final String urlPrefix;

        ApiHost(String host, String urlPrefix) {
            this.host = host;
            this.urlPrefix = urlPrefix;
        }

        /**
         * DEV is served by the TQ host.
         */
        public static ApiHost getHostByApiServer(ApiServer server) {
            // A null server falls back to REAL, and so does any ApiServer value not named in the
            // switch.
            if (server == null)
                return REAL;
            switch (server) {
                case REAL_GLOBAL:
                    return REAL_GLOBAL;
                case QA:
                    return QA;
                case DEV:
                    return TQ;
                default:
                    return REAL;
            }
        }

        /**
         * The base url of this host for the scheme (with urlPrefix), or the url set in
         * brareno.api.url (with urlPrefix) when there is one.
         */
        public String getBaseUrl(RequestScheme scheme) {
            String override = System.getProperty(API_URL_PROPERTY);
            // An empty property counts as unset. Trailing slashes are stripped so that urlPrefix
            // joins with exactly one, and an override ending in "//" loses both. The override
            // keeps its own scheme, so the scheme argument is ignored in this case.
            if (override != null && override.length() > 0) {
                while (override.endsWith("/"))
                    override = override.substring(0, override.length() - 1);
                return override + urlPrefix;
            }
            return scheme.name().toLowerCase() + "://" + host + urlPrefix;
        }

        /**
         * The host name (with port, when brareno.api.url names one) that pages of the host are
         * addressed with.
         */
        public String getHost() {
            String override = System.getProperty(API_URL_PROPERTY);
            if (override != null && override.length() > 0) {
                String rest = override.substring(override.indexOf("://") + 3);
                int slash = rest.indexOf('/');
                return slash < 0 ? rest : rest.substring(0, slash);
            }
            return host;
        }
    }

    /**
     * Resolves the server to an ApiHost and asks it for the base url, so the system property
     * applies here as well.
     */
    public static String getBaseUrl(ApiServer server, RequestScheme scheme) {
        return ApiHost.getHostByApiServer(server).getBaseUrl(scheme);
    }

    /**
     * Shared by every RequestProcessor instance. Threads are created as needed and reused, so
     * requests run side by side instead of one after another.
     */
    private static final Executor EXECUTOR = Executors.newCachedThreadPool();
    /**
     * Created lazily by getClient under the class lock and then kept. Nothing in this class closes
     * it.
     */
    private static CloseableHttpClient client;

    /**
     * Callbacks run on this handler's thread, whatever thread the request ran on.
     */
    private final Handler handler;
    /** requests in flight, by path and params (a composite one by its own id): the same one is not sent twice at once */
    private final Set<String> running = Collections.synchronizedSet(new HashSet<String>());

    public RequestProcessor(Handler handler) {
        this.handler = handler;
    }

    /**
     * The client every API request is sent with. Its https sockets come from the platform's
     * SSLSocketFactory and hostname verifier.
     */
    public static synchronized CloseableHttpClient getClient() {
        // Because the method is synchronized, the first callers share one client, and later calls
        // only return it.
        if (client == null) {
            Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
                    .register("http", PlainConnectionSocketFactory.getSocketFactory())
                    .register("https", new TlsSocketFactory()).build();
            PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager(registry);
            // Allows at most 16 pooled connections overall and 8 to any one route. A ninth
            // concurrent request to the same host waits for a free connection, up to the
            // connection-request timeout that send sets.
            manager.setMaxTotal(16);
            manager.setDefaultMaxPerRoute(8);
            client = HttpClients.custom().setConnectionManager(manager).build();
        }
        return client;
    }

    /**
     * TLS over a plain socket, with the platform's socket factory and hostname verifier.
     */
    static final class TlsSocketFactory implements LayeredConnectionSocketFactory {
        @Override
        public Socket createSocket(HttpContext context) throws IOException {
            // Returns an unconnected plain socket; TLS is added only after connect, in
            // createLayeredSocket.
            return new Socket();
        }

        @Override
        public Socket connectSocket(int connectTimeout, Socket sock, HttpHost host, InetSocketAddress remoteAddress,
                InetSocketAddress localAddress, HttpContext context) throws IOException {
            // Reuses the socket the pool hands in, binds it when a local address is given and
            // connects with the pool's timeout. It then wraps the socket in TLS for host's name,
            // which is the name the certificate is checked against.
            Socket socket = sock != null ? sock : createSocket(context);
            if (localAddress != null)
                socket.bind(localAddress);
            socket.connect(remoteAddress, connectTimeout);
            return createLayeredSocket(socket, host.getHostName(), remoteAddress.getPort(), context);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
            // autoClose true makes closing the SSL socket also close the plain socket under it.
            SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, target, port,
                    true);
            // Handshakes first, so the session and peer certificates exist when the hostname is
            // checked.
            ssl.startHandshake();
            // On a mismatch the socket is closed before the throw, so an unverified connection is
            // never returned to the pool.
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(target, ssl.getSession())) {
                ssl.close();
                throw new SSLPeerUnverifiedException("certificate does not match " + target);
            }
            return ssl;
        }
    }

    /**
     * Sends the request with the params and hands its result to the callback (onPrepare first,
     * on this thread). Returns the task, or null when the same request is still running; the
     * callback then hears onAlreadyRunning.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public AsyncTask<?, Integer, ?> execute(final UrlRequest req, final Map<String, Object> params,
            final ApiCallback callback) {
        // Raw url "/x" with params {a=1} and no composite id gives the key "/x{a=1}". A
        // CompositeUrlRequest appends its getReqId, so two composites with the same url and params
        // but different ids can run together.
        final String key = req.getRawUrl() + params
                + (req instanceof CompositeUrlRequest ? ((CompositeUrlRequest) req).getReqId() : "");
        // add returns false when the key is already present, which makes check and insert one step
        // on the synchronized set. In that case the callback hears onAlreadyRunning instead of
        // onPrepare.
        if (!running.add(key)) {
            if (PPCore.isLoggable(LogLevel.INFO))
                Log.i("pplus", "request already running: " + req.getRawUrl());
            callback.onAlreadyRunning();
            return null;
        }
        // Runs on the calling thread before the task starts, so onPrepare always comes before
        // onSuccess or onError.
        callback.onPrepare();
        // External requests get an empty host. Others read the config now, so a change of
        // targetServer after this point does not affect this request.
        final String host = req.isExternalRequest() ? ""
                : ApiHost.getHostByApiServer(PPCore.getInstance().getConfig().targetServer).getBaseUrl(req.getScheme());
        AsyncTask<Void, Integer, Object> task = new AsyncTask<Void, Integer, Object>() {
            @Override
            protected Object doInBackground(Void... none) {
                Object result = null;
                Throwable error = null;
                try {
                    result = send(req, params, host);
                } catch (Throwable t) {
                    error = t;
                } finally {
                    // The key is removed in finally, before delivery, so it never stays stuck
                    // after a failure. The same request can be sent again once the reply is in,
                    // even from inside its own callback.
                    running.remove(key);
                }
                // A cancelled task still frees its key but reports nothing, so its callback never
                // hears onSuccess or onError.
                if (!isCancelled())
                    deliver(callback, result, error);
                return result;
            }
        };
        // Runs on the shared pool instead of AsyncTask's default executor, so requests run in
        // parallel.
        task.executeOnExecutor(EXECUTOR);
        return task;
    }

    /**
     * Sends the request and returns what its handleResponse made of the reply. A request that
     * does not complete within PPCore.HTTP_TIMEOUT throws TimeoutException.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    static Object send(UrlRequest req, Map<String, Object> params, String host) throws Exception {
        // generateReq builds the request from params and host. A null result becomes an
        // IllegalStateException, which execute delivers to onError.
        HttpUriRequest httpReq = req.generateReq(params, host);
        if (httpReq == null)
            throw new IllegalStateException("no http request for " + req.getRawUrl());
        // the token also travels as a header, for requests that send no form params (image upload)
        Object token = params.get("access_token");
        // Only TOKEN_AUTH requests get the header, and only when params hold a non-null token;
        // toString turns any token type into text.
        if (req.getAuthType() == ApiAuthType.TOKEN_AUTH && token != null)
            httpReq.setHeader("access_token", token.toString());
        // Applies PPCore.HTTP_TIMEOUT to connecting, to each socket read and to waiting for a
        // pooled connection. A request that is not an HttpRequestBase keeps the client defaults.
        if (httpReq instanceof HttpRequestBase) {
            ((HttpRequestBase) httpReq).setConfig(RequestConfig.custom().setConnectTimeout(PPCore.HTTP_TIMEOUT)
                    .setSocketTimeout(PPCore.HTTP_TIMEOUT).setConnectionRequestTimeout(PPCore.HTTP_TIMEOUT).build());
        }
        if (PPCore.isLoggable(LogLevel.DEBUG))
            Log.d("pplus", "request " + httpReq.getMethod() + " " + httpReq.getURI());
        Object raw;
        try {
            // The response handler turns the HTTP response into a raw object and lets the client
            // release the connection; handleResponse then builds the result from that object.
            raw = getClient().execute(httpReq, req.getResponseHandler());
        } catch (SocketTimeoutException e) {
            throw new TimeoutException(e);
        } catch (ConnectTimeoutException e) {
            throw new TimeoutException(e);
        }
        return req.handleResponse(raw);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private void deliver(final ApiCallback callback, final Object result, final Throwable error) {
        // Logs only the error's toString, not its stack trace.
        if (error != null && PPCore.isLoggable(LogLevel.WARN))
            Log.w("pplus", "request failed: " + error);
        // Posting moves the callback from the worker thread to the handler's thread; result and
        // error are final so the Runnable can read them.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (error == null)
                    callback.onSuccess(result);
                else
                    callback.onError(error);
            }
        });
    }
}
