/*
 * Builds the home screen in code: initialize assembles a vertical box of tag, link, group-link and
 * coupon rows, installs it as the scroll pane's content, then listens on the view model's product
 * list. Each time that property changes to a non-null list, the listener queues a UI-thread job
 * that appends a heading and product cards in rows of up to three. Each card's image and buy
 * button toggle between the product picture and a generated QR code, keeping the current mode in
 * the button's user data. The coupon QR popover is built on the first click and reused afterwards.
 */
package com.gardatra.view.home;

import atlantafx.base.controls.Card;
import atlantafx.base.controls.Popover;
import atlantafx.base.controls.Spacer;
import atlantafx.base.util.BBCodeParser;

import com.gardatra.utils.Animations;
import com.gardatra.utils.QrCodeUtils;
import com.gardatra.utils.StringUtils;
import javafx.embed.swing.SwingFXUtils;
import com.gardatra.view.BaseViewModel;
import com.gardatra.view.extend.CustomScrollPane;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;

import java.awt.Color;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextFlow;

import org.controlsfx.control.HyperlinkLabel;
import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

public class HomeView implements FxmlView<HomeViewModel>, Initializable {


    @FXML
    private CustomScrollPane scrollPane;

    @InjectViewModel
    private HomeViewModel homeViewModel;

    /**
     * Stays null until the first click on the QR link; showVipPopover then creates it once and
     * reuses it, so the coupon QR image is generated only once.
     */
    private Popover vipPopover;

    /**
     * Builds a styled tag hyperlink that opens the given address in the system browser through the
     * application's host services; consuming the click stops it from bubbling further up the scene
     * graph.
     */
    private Hyperlink createQQLabel(String qq, String url) {
        Hyperlink label = new Hyperlink(qq);
        label.getStyleClass().add("tag");
        label.setCursor(Cursor.HAND);
        label.getStyleClass().add("medium");
        label.getStyleClass().add("accent");
        label.setOnMouseClicked(event -> {
            BaseViewModel.application.getHostServices().showDocument(url);
            event.consume();
        });

        return label;
    }

    /**
     * Returns a clickable Hyperlink when url is non-empty and a plain Label otherwise, both with
     * the same tag styling; every call in initialize passes an empty url, so each of those becomes
     * a static label.
     */
    private Node createWebLabel(String name, String url) {
        Node node = null;
        if (StringUtils.isNotEmpty(url)) {
            node = new Hyperlink(name);
        } else {
            node = new Label(name);
        }
        node.getStyleClass().add("tag");
        node.getStyleClass().add("medium");
        node.getStyleClass().add("accent");

        // The hand cursor and click handler are installed only in the non-empty case, so a plain
        // label stays inert.
        if (StringUtils.isNotEmpty(url)) {
            node.setCursor(Cursor.HAND);
            node.setOnMouseClicked(event -> {
                BaseViewModel.application.getHostServices().showDocument(url);
                event.consume();
            });
        }

        return node;
    }


    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Rows are stacked 15 pixels apart; this same box is handed to the scroll pane and is also
        // captured by the product-list listener, which appends to it later.
        VBox contentBox = new VBox(15);

        contentBox.getChildren().clear();

        HBox labelBox = new HBox(10);
        labelBox.setAlignment(Pos.CENTER_RIGHT);

        // The comma-separated literal is split into one small accent tag per entry; placing them
        // after the Spacer pushes the tags to the right edge while the caption stays on the left.
        String[] tags = "官方授权,无封号风险,安卓TV,安卓手机,安卓平板,安卓车机,windows,macOS,Linux".split(",");
        Label titleLabel = new Label("    努力做最好用的阿里云盘第三方客户端");
        titleLabel.getStyleClass().add("text-caption");
        labelBox.getChildren().add(titleLabel);
        labelBox.getChildren().add(new Spacer());
        for (String tag : tags) {
            Label label = new Label(tag);
            label.getStyleClass().add("tag");
            label.getStyleClass().add("small");
            label.getStyleClass().add("accent");
            labelBox.getChildren().add(label);
        }

        contentBox.getChildren().add(labelBox);

        HBox infoBox = new HBox(10);
        infoBox.setAlignment(Pos.CENTER_RIGHT);

        // HyperlinkLabel turns the bracketed part of its text into a Hyperlink; the action handler
        // opens that link's own text as the address, falling back to an empty string if the source
        // is null.
        HyperlinkLabel webLabel2 = new HyperlinkLabel("    官网：[https://client-site.example/app] ");
        webLabel2.setOnAction(event -> {
            Hyperlink link = (Hyperlink) event.getSource();
            String str = link == null ? "" : link.getText();
            BaseViewModel.application.getHostServices().showDocument(str);
            event.consume();
        });

        infoBox.getChildren().add(webLabel2);

        infoBox.getChildren().add(new Spacer());


        // Group links share one right-aligned row after the Spacer; each entry passes its display
        // text and join address to createQQLabel.
        HBox qqBox = new HBox(10);
        qqBox.setAlignment(Pos.CENTER_RIGHT);

        Label qqLabel = new Label("QQ交流群：");
        qqLabel.getStyleClass().add("text-small");
        qqBox.getChildren().add(qqLabel);
        qqBox.getChildren().add(createQQLabel("100000001(已满)", "https://jq.qq.com/?_wv=1027&k=GROUP_KEY_1"));
        qqBox.getChildren().add(createQQLabel("100000002(已满)", "https://jq.qq.com/?_wv=1027&k=GROUP_KEY_2"));
        qqBox.getChildren().add(createQQLabel("100000003(已满)", "https://jq.qq.com/?_wv=1027&k=GROUP_KEY_3"));
        qqBox.getChildren().add(createQQLabel("100000004(已满)", "https://qm.qq.com/cgi-bin/qm/qr?_wv=1027&k=GROUP_KEY_4&authKey=GROUP_AUTH_KEY_4&noverify=0&group_code=100000004"));
        qqBox.getChildren().add(createQQLabel("100000005(已满)", "http://qm.qq.com/cgi-bin/qm/qr?_wv=1027&k=GROUP_KEY_5&authKey=GROUP_AUTH_KEY_5&noverify=0&group_code=100000005"));
        qqBox.getChildren().add(createQQLabel("100000006(已满)", "http://qm.qq.com/cgi-bin/qm/qr?_wv=1027&k=GROUP_KEY_6&authKey=GROUP_AUTH_KEY_6&noverify=0&group_code=100000006"));
        qqBox.getChildren().add(createQQLabel("100000007(已满)", "http://qm.qq.com/cgi-bin/qm/qr?_wv=1027&k=GROUP_KEY_7&authKey=GROUP_AUTH_KEY_7&noverify=0&group_code=100000007"));
        qqBox.getChildren().add(createQQLabel("100000008(已满)", "https://qm.qq.com/cgi-bin/qm/qr?_wv=1027&k=GROUP_KEY_8&authKey=GROUP_AUTH_KEY_8&noverify=0&group_code=100000008"));
        qqBox.getChildren().add(createQQLabel("100000009", "http://qm.qq.com/cgi-bin/qm/qr?_wv=1027&k=GROUP_KEY_9&authKey=GROUP_AUTH_KEY_9&noverify=0&group_code=100000009"));
        qqBox.getChildren().add(createQQLabel("100000010", "http://qm.qq.com/cgi-bin/qm/qr?_wv=1027&k=GROUP_KEY_10&authKey=GROUP_AUTH_KEY_10&noverify=0&group_code=100000010"));
        qqBox.getChildren().add(createQQLabel("100000011", "http://qm.qq.com/cgi-bin/qm/qr?_wv=1027&k=GROUP_KEY_11&authKey=GROUP_AUTH_KEY_11&noverify=0&group_code=100000011"));

        infoBox.getChildren().add(qqBox);

        contentBox.getChildren().add(infoBox);

        HBox webBox = new HBox(10);
        webBox.setAlignment(Pos.CENTER_RIGHT);

        Label webLabel = new Label("    友情链接：");
        webLabel.getStyleClass().add("text-caption");
        webBox.getChildren().add(webLabel);


        webBox.getChildren().add(new Spacer());

        Hyperlink webLabel1 = new Hyperlink("网盘小站");

        // The icon is loaded from the classpath and scaled to fit 16 by 16 while keeping its
        // aspect ratio.
        ImageView sousouImageView = new ImageView(new Image(getClass().getResourceAsStream("/images/sousou.png")));
        sousouImageView.setSmooth(true);
        sousouImageView.setPreserveRatio(true);
        sousouImageView.setCursor(Cursor.HAND);
        sousouImageView.setFitWidth(16);
        sousouImageView.setFitHeight(16);

        webLabel1.setGraphic(sousouImageView);
        webLabel1.setCursor(Cursor.HAND);

        // The click is consumed before the address is opened, so ancestors such as the scroll pane
        // do not handle it as well.
        webLabel1.setOnMouseClicked(event -> {
            event.consume();
            BaseViewModel.application.getHostServices().showDocument("https://disk-search.example");
        });

        webLabel1.setGraphicTextGap(10);

        webBox.getChildren().add(webLabel1);
        webBox.getChildren().add(createWebLabel("致力于为用户打造最好用的网盘资源共享网站，找资源更方便", ""));

        contentBox.getChildren().add(webBox);


        // Rows added after this point, including the later product cards, still appear because the
        // scroll pane displays this same box instance.
        scrollPane.setContent(contentBox);

        // Clicks that reach the scroll pane are consumed there and do not propagate to its
        // parents.
        scrollPane.setOnMouseClicked(event -> event.consume());

        contentBox.getChildren().add(new Separator());

        HBox alivipBox = new HBox(10);
        alivipBox.setPadding(new Insets(0, 0, 0, 10));
        alivipBox.setAlignment(Pos.CENTER_LEFT);

        // Only the height is fixed at 22; with the ratio preserved, the width follows the image's
        // proportions.
        ImageView aliImageView = new ImageView(new Image(getClass().getResourceAsStream("/images/ali_icon.png")));
        aliImageView.setSmooth(true);
        aliImageView.setPreserveRatio(true);
        aliImageView.setFitHeight(22);

        alivipBox.getChildren().add(aliImageView);

        Hyperlink vipLabel = new Hyperlink("阿里云官方特供超级会员优惠券，点击领取");

        ImageView vipImageView = new ImageView(new Image(getClass().getResourceAsStream("/images/SVIP.png")));
        vipImageView.setSmooth(true);
        vipImageView.setPreserveRatio(true);
        vipImageView.setCursor(Cursor.HAND);
        vipImageView.setFitHeight(22);

        vipLabel.setGraphic(vipImageView);
        vipLabel.setCursor(Cursor.HAND);

        vipLabel.setOnMouseClicked(event -> {
            event.consume();
            BaseViewModel.application.getHostServices().showDocument("https://www.aliyundrive.com/cpx/member?userCode=YOUR_USER_CODE&customExtra=YOUR_CUSTOM_EXTRA");
        });

        vipLabel.setGraphicTextGap(10);

        alivipBox.getChildren().add(vipLabel);

        Hyperlink qrcodeLabel = new Hyperlink("点击扫码额外获得专属优惠券");

        qrcodeLabel.setCursor(Cursor.HAND);
        // Opens the coupon QR popover anchored under this link instead of navigating anywhere.
        qrcodeLabel.setOnMouseClicked(event -> {
            event.consume();
            showVipPopover(qrcodeLabel);
        });

        qrcodeLabel.setGraphicTextGap(10);

        alivipBox.getChildren().add(qrcodeLabel);

        alivipBox.getChildren().add(createWebLabel("官方提供", ""));
        alivipBox.getChildren().add(createWebLabel("比直接在阿里云盘购买便宜", ""));
        alivipBox.getChildren().add(createWebLabel("24小时内有效", ""));

        contentBox.getChildren().add(alivipBox);


        contentBox.getChildren().add(new Separator());

        // Runs on every change of the product list property; each non-null value appends a new
        // heading and its cards below whatever is already there rather than replacing earlier
        // content.
        homeViewModel.vipListProperty().addListener((observable, oldValue, newValue) -> {
            if (null != newValue) {
                // The view model sets the property from a background command, so the scene changes
                // are deferred to the JavaFX application thread with Platform.runLater.
                Platform.runLater(() -> {
                    VBox vipBox = new VBox(10);
                    vipBox.getChildren().add(new Label("    会员优惠：感谢您的支持，蜗牛云盘才会越来越好！"));
                    vipBox.setAlignment(Pos.CENTER_LEFT);
                    contentBox.getChildren().add(vipBox);

                    // Buffers up to three cards before they are flushed as one centred row; for
                    // example, five products give a row of three inside the loop and a row of two
                    // after it.
                    List<Card> cards = new ArrayList<>();
                    for (VipProduct vipProduct : newValue) {
                        Card card = new Card();
                        card.setHeader(null);
                        card.setSubHeader(null);

                        // Minimum and maximum sizes are pinned to the same values, so each card is
                        // exactly 320 by 400 regardless of its content.
                        card.setMaxWidth(320);
                        card.setMinWidth(320);
                        card.setMinHeight(400);
                        card.setMaxHeight(400);

                        ImageView imageView = new ImageView();
                        imageView.setFitWidth(300);
                        imageView.setFitHeight(300);
                        // The true flag loads the image in the background, so the card appears
                        // before the picture has finished downloading.
                        Image image = new Image(vipProduct.getImage(), true);

                        imageView.setImage(image);

                        // Plays a flip animation whenever the view's image is swapped, as happens
                        // when toggling between the product picture and the QR code.
                        imageView.imageProperty().addListener((observable2, oldImage, newImage) -> {
                            try {
                                if (null != newImage) {
                                    Animations.FlipInY(imageView).playFromStart();
                                }
                            } catch (Exception e) {
                                // the flip animation is cosmetic only
                            }
                        });

                        card.setBody(imageView);

                        VBox nameBox = new VBox(10);
                        nameBox.setAlignment(Pos.CENTER);
                        Label name = new Label(vipProduct.getName());
                        name.setStyle("-fx-font-size: 14px");
                        name.getStyleClass().add("text-caption");
                        name.getStyleClass().add("accent");
                        name.setWrapText(true);
                        name.setMaxHeight(60);
                        nameBox.getChildren().add(name);

                        HBox priceBox = new HBox(40);
                        priceBox.setAlignment(Pos.CENTER_LEFT);

                        TextFlow priceText = new TextFlow();
                        // BBCodeParser turns the markup into text nodes, which are moved into the
                        // TextFlow: the current price in large type and the original price smaller
                        // and struck through, both in the same colour.
                        priceText.getChildren().setAll(
                                BBCodeParser.createFormattedText("[color=#bf3989][size=20px]￥" + vipProduct.getPrice() + "[/size]" +
                                        "       [s][size=14px]原价：￥" + vipProduct.getKprice() + "[/size][/s][/color]").getChildren()
                        );
                        priceBox.getChildren().add(priceText);
                        Button button = new Button("购买");
                        button.setStyle("-fx-font-size: 14px");
                        button.getStyleClass().add("small");
                        button.getStyleClass().add("flat");
                        // "pro" shows the product image, "qrcode" shows the purchase QR code
                        button.setUserData("pro");
                        button.setGraphic(new FontIcon(Feather.SHOPPING_CART));

                        // The image click and the button action run the same toggle and share
                        // state through the button's user data: "pro" switches to a 300 by 300 QR
                        // code built from this product's shop key, and any other value restores
                        // the original picture.
                        imageView.setOnMouseClicked(event -> {
                            if ("pro".equalsIgnoreCase((String) button.getUserData())) {
                                button.setUserData("qrcode");
                                // The QR code is generated each time QR mode is entered;
                                // SwingFXUtils converts the returned AWT image into a JavaFX
                                // Image.
                                Image qrcode = SwingFXUtils.toFXImage(QrCodeUtils.genBarcodeWithColor(
                                        "https://shop.example/gardatra/product/" + vipProduct.getShop_product_key(), 300, 300,
                                        0, 0, 0, null, Color.blue, Color.MAGENTA, Color.white), null);
                                imageView.setImage(qrcode);
                            } else {
                                button.setUserData("pro");
                                imageView.setImage(image);
                            }
                        });
                        // Identical toggle to the image click, so either control flips the card
                        // between its two views.
                        button.setOnAction(event -> {
                            if ("pro".equalsIgnoreCase((String) button.getUserData())) {
                                button.setUserData("qrcode");
                                Image qrcode = SwingFXUtils.toFXImage(QrCodeUtils.genBarcodeWithColor("https://shop.example/gardatra/product/" + vipProduct.getShop_product_key(),
                                        300, 300, 0, 0, 0, null, Color.blue, Color.MAGENTA, Color.white), null);

                                imageView.setImage(qrcode);
                            } else {
                                button.setUserData("pro");
                                imageView.setImage(image);
                            }
                        });
                        priceBox.getChildren().add(button);

                        nameBox.getChildren().add(priceBox);


                        card.setFooter(nameBox);

                        cards.add(card);

                        // Once three cards are buffered they are copied into a new centred row,
                        // and the buffer is cleared for the next row.
                        if (cards.size() >= 3) {
                            HBox hBox = new HBox(10);
                            hBox.setAlignment(Pos.CENTER);

                            hBox.getChildren().addAll(cards.stream().collect(Collectors.toList()));
                            vipBox.getChildren().add(hBox);
                            cards.clear();
                        }
                    }
                    // Flushes the remaining one or two cards as a shorter final row; when the
                    // product count is a multiple of three the buffer is already empty and nothing
                    // is added, and an empty list produces only the heading.
                    if (cards.size() >= 1) {
                        HBox hBox = new HBox(10);
                        hBox.setAlignment(Pos.CENTER);
                        hBox.getChildren().addAll(cards.stream().collect(Collectors.toList()));
                        vipBox.getChildren().add(hBox);
                        cards.clear();
                    }

                });
            }
        });
    }

    /**
     * Builds the popover only on the first call, then positions it below the given link on every
     * call.
     */
    private void showVipPopover(Hyperlink label) {
        if (null == vipPopover) {
            vipPopover = new Popover();
            vipPopover.setDetachable(false);
            vipPopover.setHeaderAlwaysVisible(false);
            vipPopover.setArrowLocation(Popover.ArrowLocation.TOP_CENTER);

            VBox vBox = new VBox(10);
            vBox.setAlignment(Pos.CENTER);

            vBox.getChildren().add(new Label("请使用阿里云盘APP扫码领取专属优惠券"));
            vBox.getChildren().add(new Label("优惠券24小时内有效，请及时使用"));

            ImageView imageView = new ImageView();
            imageView.setFitHeight(300);
            imageView.setFitHeight(300);
            imageView.setSmooth(true);
            imageView.setPreserveRatio(true);
            // The 280-pixel coupon QR code is generated here once and kept inside the reused
            // popover.
            imageView.setImage(SwingFXUtils.toFXImage(QrCodeUtils.genBarcodeWithColor(
                    "https://www.aliyundrive.com/cpx/member?userCode=YOUR_USER_CODE&customExtra=YOUR_CUSTOM_EXTRA", 280, 280,
                    0, 0, 0, null, Color.blue, Color.MAGENTA, Color.white), null));

            vBox.getChildren().add(imageView);
            vipPopover.setContentNode(vBox);
        }

        // The link's local bounds are converted to screen coordinates because show with x and y
        // expects screen positions; for example, a link spanning x 100 to 200 and y 50 to 70
        // anchors the popover at x 150, y 75.
        Bounds bounds = label.localToScreen(label.getBoundsInLocal());

        // Calculate the position to show the popover under the label
        vipPopover.show(label,
                (bounds.getMinX() + bounds.getMaxX()) / 2, // Center the popover horizontally
                bounds.getMinY() + bounds.getHeight() + 5); // 5 pixels below the label
    }

}
