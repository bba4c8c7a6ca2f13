/*
 * docs.example 서버 대역(stand-in): 127.0.0.1:443 의 HTTPS 서버가 주어진 폴더의 파일을 내준다
 * (쿼리 ?_=… 무시, 없는 파일은 404). 인증서는 빌드 때 keytool 이 만든 docs.example 자체서명 키로,
 * 테스트 JVM 이 javax.net.ssl.trustStore 로 믿는 그 파일이다. 포트 443 이라 root 로 돌린다.
 */
package kr.renvotia.docs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DocsServer {
    final HttpsServer server;

    DocsServer(File root) throws Exception {
        char[] pw = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");   // 샌드박스의 Conscrypt (SunJSSE 서버는 그 안에서 초기화 실패)
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", x -> serve(root, x));
        server.start();
    }

    static void serve(File root, HttpExchange x) throws java.io.IOException {
        File f = new File(root, x.getRequestURI().getPath());
        boolean found = f.isFile();
        byte[] body = found ? Files.readAllBytes(f.toPath()) : new byte[0];
        x.sendResponseHeaders(found ? 200 : 404, body.length > 0 ? body.length : -1);
        try (OutputStream o = x.getResponseBody()) { o.write(body); }
    }

    void stop() { server.stop(0); }
}
