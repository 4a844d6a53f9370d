// Stands in for the API Gateway client factory (aws-android-sdk-apigateway-core, not served): JSON over HttpURLConnection.
package com.amazonaws.mobileconnectors.apigateway;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.mobileconnectors.apigateway.annotation.Operation;
import com.amazonaws.mobileconnectors.apigateway.annotation.Parameter;
import com.amazonaws.mobileconnectors.apigateway.annotation.Service;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds a client for an interface annotated with @Service. The endpoint is the system property
 * "apigateway.endpoint" when set, else the @Service one.
 */
public class ApiClientFactory {

    public static final String ENDPOINT_PROPERTY = "apigateway.endpoint";

    private ClientConfiguration clientConfiguration = new ClientConfiguration();
    private final Gson gson = new Gson();

    public ApiClientFactory clientConfiguration(ClientConfiguration clientConfiguration) {
        this.clientConfiguration = clientConfiguration;
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T> T build(Class<T> apiClass) {
        final String base = System.getProperty(ENDPOINT_PROPERTY,
                apiClass.getAnnotation(Service.class).endpoint()).replaceAll("/+$", "");
        final ClientConfiguration config = clientConfiguration;
        return (T) Proxy.newProxyInstance(apiClass.getClassLoader(), new Class<?>[]{apiClass},
                (proxy, method, args) -> invoke(base, config, method, args == null ? new Object[0] : args));
    }

    private Object invoke(String base, ClientConfiguration config, Method method, Object[] args) {
        Operation operation = method.getAnnotation(Operation.class);
        String path = operation.path();
        StringBuilder query = new StringBuilder();
        String body = null;
        try {
            Annotation[][] annotations = method.getParameterAnnotations();
            Map<String, String> headers = new LinkedHashMap<>();
            for (int i = 0; i < args.length; i++) {
                Parameter parameter = null;
                for (Annotation annotation : annotations[i])
                    if (annotation instanceof Parameter)
                        parameter = (Parameter) annotation;
                if (parameter == null) {
                    body = gson.toJson(args[i]);
                } else if (args[i] != null) {
                    String value = String.valueOf(args[i]);
                    if (parameter.location().equals("path"))
                        path = path.replace("{" + parameter.name() + "}", encode(value));
                    else if (parameter.location().equals("header"))
                        headers.put(parameter.name(), value);
                    else
                        query.append(query.length() == 0 ? '?' : '&').append(encode(parameter.name())).append('=').append(encode(value));
                }
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(base + path + query).openConnection();
            connection.setConnectTimeout(config.getConnectionTimeout());
            connection.setReadTimeout(config.getSocketTimeout());
            connection.setRequestMethod(operation.method());
            connection.setRequestProperty("User-Agent", config.getUserAgent());
            connection.setRequestProperty("Accept", "application/json");
            for (Map.Entry<String, String> header : headers.entrySet())
                connection.setRequestProperty(header.getKey(), header.getValue());
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            boolean ok = status / 100 == 2;
            String reply = read(ok ? connection.getInputStream() : connection.getErrorStream());
            connection.disconnect();
            if (!ok) {
                ApiClientException e = new ApiClientException(reply.isEmpty() ? "HTTP " + status : reply);
                e.setStatusCode(status);
                e.setServiceName(method.getDeclaringClass().getSimpleName());
                throw e;
            }
            return method.getReturnType() == void.class ? null : gson.fromJson(reply, method.getGenericReturnType());
        } catch (IOException e) {
            ApiClientException ace = new ApiClientException(e.toString(), e);
            ace.setStatusCode(0);
            throw ace;
        }
    }

    private static String encode(String value) throws IOException {
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
    }

    private static String read(InputStream in) throws IOException {
        if (in == null)
            return "";
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; )
            buffer.write(chunk, 0, n);
        in.close();
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }
}
