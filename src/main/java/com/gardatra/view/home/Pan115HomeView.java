/*
 * Builds a scrollable home page entirely in code once the FXML loader calls initialize: a title
 * row with category tags, a row with a site link and group links, a friendly-links row, then a
 * promotional notice and a grid of five images. All of these go into one VBox, which becomes the
 * content of the FXML-injected scroll pane. Clickable items open their address in the system
 * browser through the host services of the static application reference held by BaseViewModel.
 * Each click handler consumes its event so that the click does not bubble up to the parent nodes.
 */
package com.gardatra.view.home;

import atlantafx.base.controls.Spacer;

import com.gardatra.utils.StringUtils;
import com.gardatra.view.BaseViewModel;
import com.gardatra.view.extend.CustomScrollPane;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.controlsfx.control.HyperlinkLabel;

public class Pan115HomeView implements FxmlView<Pan115HomeViewModel>, Initializable {

    /**
     * Injected by the FXML loader before initialize runs; initialize then replaces its content
     * with the box it builds.
     */
    @FXML
    private CustomScrollPane scrollPane;

    @InjectViewModel
    private Pan115HomeViewModel pan115HomeViewModel;

    /**
     * 创建QQ群号标签
     */
    private Hyperlink createQQLabel(String qq,String url){
        // Each call creates a new link whose handler captures its own url, so links placed side by
        // side open different pages; consuming the click keeps it from reaching the enclosing
        // boxes.
        Hyperlink label=new Hyperlink(qq);
        //初始状态
        label.getStyleClass().add("tag");
        //鼠标手型
        label.setCursor(Cursor.HAND);
        label.getStyleClass().add("medium");
        label.getStyleClass().add("accent");
        //点击事件
        label.setOnMouseClicked(event -> {

            BaseViewModel.application.getHostServices().showDocument(url);
            event.consume();

        });
        return label;
    }

    /**
     * 创建标签，有链接时可点击
     */
    private Node createWebLabel(String name,String url){
        Node label;
        // An empty url produces a plain Label with the same tag styling but no hand cursor and no
        // handler, so it shows as a tag that cannot be clicked.
        if (StringUtils.isNotEmpty(url)) {
            label=new Hyperlink(name);
        }else
            label=new Label(name);
        //初始状态
        label.getStyleClass().add("tag");
        label.getStyleClass().add("medium");
        label.getStyleClass().add("accent");
        //可点击
        if (StringUtils.isNotEmpty(url)) {
            //鼠标手型
            label.setCursor(Cursor.HAND);
            label.setOnMouseClicked(event -> {

                BaseViewModel.application.getHostServices().showDocument(url);
                event.consume();

            });
        }
        return label;
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {

        // The spacing of 15 separates the stacked rows; every row below is appended here in order,
        // so the order of the add calls is the on-screen order from top to bottom.
        VBox contentBox=new VBox(15);
        contentBox.getChildren().clear();

        //分类
        HBox labelBox=new HBox(10);
        labelBox.setAlignment(Pos.CENTER_RIGHT);

        //标签
        String [] tags="官方授权,无封号风险,安卓TV,安卓手机,安卓平板,安卓车机,windows,macOS,Linux".split(",");

        Label titleLabel=new Label("    努力做最好用的115网盘第三方客户端");
        titleLabel.getStyleClass().add("text-caption");
        labelBox.getChildren().add(titleLabel);
        // The Spacer grows to take the free width, pushing the caption to the left edge and the
        // nine comma-split tags to the right end of the row.
        labelBox.getChildren().add(new Spacer());
        for (String tag : tags) {
            Label label = new Label(tag);
            //初始状态
            label.getStyleClass().add("tag");
            label.getStyleClass().add("small");
            label.getStyleClass().add("accent");
            labelBox.getChildren().add(label);
        }
        contentBox.getChildren().add(labelBox);

        HBox infoBox=new HBox(10);
        infoBox.setAlignment(Pos.CENTER_RIGHT);
        // HyperlinkLabel turns the square-bracketed text into a Hyperlink; the action handler
        // opens that link's own text as the address, or an empty string if the source is null.
        HyperlinkLabel webLabel2=new HyperlinkLabel("    官网：[https://project-site.example/app] ");
        webLabel2.setOnAction(event -> {
            Hyperlink link=(Hyperlink)event.getSource();
            String address=link==null?"":link.getText();
            BaseViewModel.application.getHostServices().showDocument(address);
            event.consume();
        });
        infoBox.getChildren().add(webLabel2);
        infoBox.getChildren().add(new Spacer());
        HBox qqBox=new HBox(10);
        qqBox.setAlignment(Pos.CENTER_RIGHT);
        Label qqLabel=new Label("QQ交流群：");
        qqLabel.getStyleClass().add("text-small");
        qqBox.getChildren().add(qqLabel);
        // Eleven group links are added, in this order from left to right, each opening its own
        // address when clicked.
        qqBox.getChildren().add(createQQLabel("100000001(已满)","https://jq.qq.com/?_wv=1027&k=GROUP_KEY_1"));
        qqBox.getChildren().add(createQQLabel("100000002(已满)","https://jq.qq.com/?_wv=1027&k=GROUP_KEY_2"));
        qqBox.getChildren().add(createQQLabel("100000003(已满)","https://jq.qq.com/?_wv=1027&k=GROUP_KEY_3"));
        qqBox.getChildren().add(createQQLabel("100000004(已满)","https://qm.qq.com/cgi-bin/qm/qr?_wv=1027&k=GROUP_KEY_4&authKey=AUTH_KEY_4&noverify=0&group_code=100000004"));
        qqBox.getChildren().add(createQQLabel("100000005(已满)","http://qm.qq.com/cgi-bin/qm/qr?_wv=1027&k=GROUP_KEY_5&authKey=AUTH_KEY_5&noverify=0&group_code=100000005"));
        qqBox.getChildren().add(createQQLabel("100000006(已满)","http://qm.qq.com/cgi-bin/qm/qr?_wv=1027&k=GROUP_KEY_6&authKey=AUTH_KEY_6&noverify=0&group_code=100000006"));
        qqBox.getChildren().add(createQQLabel("100000007(已满)","http://qm.qq.com/cgi-bin/qm/qr?_wv=1027&k=GROUP_KEY_7&authKey=AUTH_KEY_7&noverify=0&group_code=100000007"));
        qqBox.getChildren().add(createQQLabel("100000008(已满)","https://qm.qq.com/cgi-bin/qm/qr?_wv=1027&k=GROUP_KEY_8&authKey=AUTH_KEY_8&noverify=0&group_code=100000008"));
        qqBox.getChildren().add(createQQLabel("100000009","http://qm.qq.com/cgi-bin/qm/qr?_wv=1027&k=GROUP_KEY_9&authKey=AUTH_KEY_9&noverify=0&group_code=100000009"));
        qqBox.getChildren().add(createQQLabel("100000010","http://qm.qq.com/cgi-bin/qm/qr?_wv=1027&k=GROUP_KEY_10&authKey=AUTH_KEY_10&noverify=0&group_code=100000010"));
        qqBox.getChildren().add(createQQLabel("100000011","http://qm.qq.com/cgi-bin/qm/qr?_wv=1027&k=GROUP_KEY_11&authKey=AUTH_KEY_11&noverify=0&group_code=100000011"));

        infoBox.getChildren().add(qqBox);
        contentBox.getChildren().add(infoBox);

        HBox webBox=new HBox(10);
        webBox.setAlignment(Pos.CENTER_RIGHT);
        Label webLabel=new Label("    友情链接：");
        webLabel.getStyleClass().add("text-caption");
        webBox.getChildren().add(webLabel);
        webBox.getChildren().add(new Spacer());
        Hyperlink webLabel1=new Hyperlink("网盘小站");
        //搜搜图标
        ImageView sousouImageView=new ImageView(new Image(getClass().getResourceAsStream("/images/sousou.png")));
        sousouImageView.setSmooth(true);  //图形反锯齿，使用更多像素来平滑图片颜色，提高显示质量
        sousouImageView.setPreserveRatio(true);// 是否保留图像的纵横比
        sousouImageView.setCursor(Cursor.HAND);
        // With the ratio preserved, these two fit values scale the icon to fit inside a 16-pixel
        // square instead of stretching it.
        sousouImageView.setFitWidth(16);
        sousouImageView.setFitHeight(16);

        webLabel1.setGraphic(sousouImageView);

        webLabel1.setCursor(Cursor.HAND);
        webLabel1.setOnMouseClicked(event -> {
            event.consume();
            BaseViewModel.application.getHostServices().showDocument("https://disk-search.example");
        });
        webLabel1.setGraphicTextGap(10);    //文本和图标的间隔
        webBox.getChildren().add(webLabel1);
        // Passing an empty url makes createWebLabel return a plain Label, so this description text
        // is not clickable.
        webBox.getChildren().add(createWebLabel("致力于为用户打造最好用的网盘资源共享网站，找资源更方便",""));
        contentBox.getChildren().add(webBox);

        // The content is attached before the separator and the image section are added; those
        // later additions still appear because the box's child list is live.
        scrollPane.setContent(contentBox);
        //点击事件在此消费，不再向上传递
        scrollPane.setOnMouseClicked(event -> event.consume());

        //分割
        contentBox.getChildren().add(new Separator());

        VBox vipBox=new VBox(10);
        vipBox.getChildren().add(new Label("    会员优惠：感谢您的支持，蜗牛云盘才会越来越好！(价格非实时更新，请扫码后根据官方最新活动购买)"));
        vipBox.setAlignment(Pos.CENTER_LEFT);
        contentBox.getChildren().add(vipBox);
        //VIP会员
        FlowPane flowPane=new FlowPane();
        flowPane.setAlignment(Pos.CENTER);
        flowPane.setHgap(30);
        flowPane.setVgap(30);
        // Loads vip1.jpg through vip5.jpg from the classpath; since preserveRatio is not set, each
        // image is scaled to exactly 250 by 332 pixels, and the FlowPane wraps them into rows with
        // 30-pixel gaps as the width allows.
        for (int i=1;i<=5;i++){
            ImageView imageView=new ImageView();
            imageView.setFitWidth(250);
            imageView.setFitHeight(332);
            Image image = new Image(getClass().getResourceAsStream("/images/115/vip"+i+".jpg"));
            imageView.setImage(image);
            flowPane.getChildren().add(imageView);
        }

        contentBox.getChildren().add(flowPane);

    }
}
