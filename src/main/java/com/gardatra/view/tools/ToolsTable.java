/*
 * Shows one of four scan panels at a time and lays a spinner with a label over a separate
 * StackPane while the shown panel's command is running. changeTab swaps the single child and then
 * queues either showLoading or hideLoading. Both touch rootPane only inside Platform.runLater, so
 * they may be called from any thread, but they read rootPane when the FX thread runs them. The
 * overlay goes into rootPane, not into this box, so it stacks on top of what that pane holds.
 */
package com.gardatra.view.tools;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class ToolsTable extends VBox {
     private StackPane rootPane;
     /**
      * Created at progress 0; showLoading sets -1, which makes the indicator spin without showing
      * a fixed amount.
      */
     private ProgressIndicator indicator=new ProgressIndicator(0);
     private Label loadingLabel=new Label("正在扫描中......");
     private VBox loadingBox=new VBox(15,indicator,loadingLabel);
     //重复文件扫描界面
     private ScanDuplicateBox scanDuplicateBox=new ScanDuplicateBox();
     //违规文件扫描界面
     private ScanWeiGuiBox scanWeiGuiBox=new ScanWeiGuiBox(this);
     //空文件夹扫描界面
     private ScanEmptyFolderBox scanEmptyFolderBox=new ScanEmptyFolderBox(this);
     //大文件扫描
     private ScanBigFileBox scanBigFileBox=new ScanBigFileBox(this);

    public StackPane getRootPane() {
        return rootPane;
    }

    public void showLoading(){
         Platform.runLater(()->{
             loadingBox.setTranslateX(100);
             loadingBox.setPrefHeight(100);
             loadingBox.setMaxHeight(100);
             loadingBox.setMinHeight(100);
             loadingBox.setAlignment(Pos.CENTER);
             indicator.setPrefWidth(96);
             indicator.setPrefHeight(96);
             indicator.setProgress(-1);
             StackPane.setAlignment(loadingBox, Pos.CENTER);
             // The check keeps repeated calls from adding the same node twice, which a JavaFX
             // parent rejects.
             if(!rootPane.getChildren().contains(loadingBox))
                 rootPane.getChildren().add(loadingBox);
         });
    }
    public void hideLoading(){
        Platform.runLater(()->{
            if(rootPane.getChildren().contains(loadingBox)){
                rootPane.getChildren().remove(loadingBox);
            }
        });
    }

    public void setRootPane(StackPane rootPane) {
         this.rootPane=rootPane;
         // Only the duplicate-file panel receives the pane; the other three were given this table
         // when they were constructed.
         scanDuplicateBox.setRootPane(rootPane);
    }
    /**
     * A name matching none of the four tabs leaves the view as it is. The duplicate-file tab
     * always hides the overlay without checking any command.
     */
    public void changeTab(String tab){
         if("重复文件扫描".equalsIgnoreCase(tab)){
             this.getChildren().clear();
             this.getChildren().add(scanDuplicateBox);
             hideLoading();
         }else if("违规文件扫描".equalsIgnoreCase(tab)){
             this.getChildren().clear();
             this.getChildren().add(scanWeiGuiBox);
             if(scanWeiGuiBox.getCommand().isRunning()){
                 showLoading();
             }else{
                 hideLoading();
             }
         }else if("大文件扫描".equalsIgnoreCase(tab)){
             this.getChildren().clear();
             this.getChildren().add(scanBigFileBox);
             if(scanBigFileBox.getCommand().isRunning()){
                 showLoading();
             }else{
                 hideLoading();
             }
         }
        else if("空文件夹扫描".equalsIgnoreCase(tab)){
            this.getChildren().clear();
            this.getChildren().add(scanEmptyFolderBox);
            if(scanEmptyFolderBox.getCommand().isRunning()){
                showLoading();
            }else{
                hideLoading();
            }
        }
    }

    public ToolsTable(){
        this.setSpacing(15);
        createView();
    }
    private void createView(){
         changeTab("重复文件扫描");
    }
}
