/*
 * Part of the local server that stands in for the outside servers the program talks to: the URLs
 * they hand out, served at this server's own address. /content/{drive}/{file} is a stored file's
 * content (HTTP Range, as the drive's file servers do); /qr/confirm/{id} is what a sign-in QR
 * carries (fetching it stands for the phone's scan and confirmation); /qr/image/{id} is that QR
 * as a PNG (the open-platform QR image the program shows).
 */
package localserver;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class Content {
    private final Store store;
    private final String base;

    public Content(Store store, String base) {
        this.store = store;
        this.base = base;
    }

    public void register(Router r) {
        r.add("", "GET", "/content/{drive}/{file}", c -> {
            Store.Node n = store.find(c.param("drive"), c.param("file"));
            if (n == null || n.folder() || store.deleted(n)) {
                throw ApiError.notFound("file");
            }
            return Reply.file(store.blob(n.content_hash), Listing.mimeType(n.name), n.name, c.header("Range"));
        });
        r.add("", "GET", "/qr/confirm/{id}", c -> {
            boolean ok = store.confirm(c.param("id"));
            Reply page = Reply.bytes("text/html;charset=UTF-8", ("<html><body><h3>"
                    + (ok ? "已确认登录，请回到程序。" : "二维码无效或已过期。") + "</h3></body></html>").getBytes(StandardCharsets.UTF_8));
            page.status = ok ? 200 : 410;
            return page;
        });
        r.add("", "GET", "/qr/image/{id}", c -> {
            if (!store.qrs.containsKey(c.param("id"))) {
                throw ApiError.notFound("qrcode");
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            MatrixToImageWriter.writeToStream(new QRCodeWriter().encode(base + "/qr/confirm/" + c.param("id"), BarcodeFormat.QR_CODE, 250, 250), "PNG", out);
            return Reply.bytes("image/png", out.toByteArray());
        });
    }
}
