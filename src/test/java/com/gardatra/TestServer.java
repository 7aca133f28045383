package com.gardatra;

import com.gardatra.entity.UserRecord;
import com.gardatra.utils.DatabaseHelper;
import com.gardatra.view.BaseViewModel;
import com.gardatra.view.login.LoginViewModel;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;

import localserver.LocalServer;

/**
 * One local server for the whole test run, in a folder of its own, with the program pointed at it
 * through the gardatra.api setting; and a cloud-drive sign-in done the program's way.
 */
public class TestServer {
    private static LocalServer server;
    private static UserRecord signedIn;

    public static synchronized LocalServer get() throws Exception {
        if (server == null) {
            try {
                Platform.startup(() -> { });
            } catch (IllegalStateException alreadyStarted) {
            }
            Platform.setImplicitExit(false);
            server = LocalServer.start(0, Files.createTempDirectory("local-server"));
            System.setProperty("gardatra.api", server.base());
            DatabaseHelper.getInstance();
        }
        return server;
    }

    /**
     * QR sign-in through LoginViewModel: each QR it shows is scanned and its URL fetched. Once
     * signed in, the saved account signs in by itself (auto-login), as on the program's next start.
     */
    public static synchronized UserRecord signIn() throws Exception {
        get();
        UserRecord current = BaseViewModel.userRecord;
        if (signedIn != null && current != null && signedIn.getUser_id().equals(current.getUser_id())) {
            return current;
        }
        if (signedIn != null) {
            BaseViewModel.putSetting("login_user_id", signedIn.getUser_id());
        }
        LoginViewModel vm = new LoginViewModel();
        vm.initialize();
        vm.startTimer();
        Platform.runLater(() -> vm.getCodeCommand().execute());
        if (signedIn == null) {
            String web = scan(vm, null);
            scan(vm, web);
        }
        waitFor(() -> vm.successProperty().get() ? true : null);
        vm.stopTimer();
        signedIn = BaseViewModel.userRecord;
        return signedIn;
    }

    private static UserRecord signedIn115, before115;
    private static String loginBefore115;

    /**
     * 115 QR sign-in through LoginViewModel, as when an account is added (no auto-login): the
     * 115 QR is scanned and its URL fetched. leave115() goes back to the account used before.
     */
    public static synchronized UserRecord signIn115() throws Exception {
        get();
        if (signedIn115 != null && signedIn115 == BaseViewModel.userRecord) {
            return signedIn115;
        }
        before115 = BaseViewModel.userRecord;
        loginBefore115 = BaseViewModel.getSetting("login_user_id", "");
        boolean check = BaseViewModel.needCheckToken;
        BaseViewModel.needCheckToken = false;
        try {
            LoginViewModel vm = new LoginViewModel();
            vm.initialize();
            vm.setDiskType(2);
            vm.startTimer();
            Platform.runLater(() -> vm.getCodeCommand().execute());
            scan(vm, null);
            waitFor(() -> vm.successProperty().get() ? true : null);
            vm.stopTimer();
        } finally {
            BaseViewModel.needCheckToken = check;
        }
        signedIn115 = BaseViewModel.userRecord;
        return signedIn115;
    }

    /** Back to the account (and saved login) from before signIn115(). */
    public static synchronized void leave115() {
        if (signedIn115 != null && signedIn115 == BaseViewModel.userRecord) {
            BaseViewModel.userRecord = before115;
            BaseViewModel.putSetting("login_user_id", loginBefore115);
        }
    }

    /** Waits for a QR code other than the one already scanned, then scans it: fetches its URL. */
    static String scan(LoginViewModel vm, String scanned) throws Exception {
        String url = waitFor(() -> {
            Image qr = vm.codeImageProperty().get();
            if (qr == null || qr.getProgress() < 1 || qr.isError()) {
                return null;
            }
            try {
                String text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                        new BufferedImageLuminanceSource(SwingFXUtils.fromFXImage(qr, null)))),
                        Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
                return text.equals(scanned) ? null : text;
            } catch (ReaderException notAQrCode) {
                return null;
            }
        });
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.discarding());
        return url;
    }

    /** Polls until the callable gives a non-null value (20 s at most). */
    public static <T> T waitFor(Callable<T> value) throws Exception {
        for (int i = 0; i < 200; i++) {
            T v = value.call();
            if (v != null) {
                return v;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }
}
